/*
 * Loads a whole file into memory and reads it as a big-endian cursor. It offers byte, 16-bit,
 * 32-bit, four-character chunk id and variable-length reads, and each one advances position past
 * what it read. Every read first checks that enough bytes remain and throws MidiFileException with
 * the current offset when they do not.
 */
package com.solderia.bandone.midi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MidiFileReader {
    public byte[] data;
    int position;

    /**
     * An IOException is printed and swallowed. The reader still gets built, with data null or only
     * partly filled.
     */
    MidiFileReader(String filePath) {
        // Read whole file data
        try {
            File file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(filePath);
            data = new byte[(int)file.length()];
            int size = (int)file.length();
            int offset = 0;
            // read may return fewer bytes than were asked for, so it loops. A return of 0 or -1
            // ends the loop and leaves any unread tail as zeros.
            while (offset != size) {
                int count = fileInputStream.read(data,offset,size-offset);
                if (count <= 0) {
                    break;
                }
                offset += count;
            }
            fileInputStream.close();
            position = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void ensureAvailable(int count) {
        // Called before every read, so position never moves past data.length.
        if (position + count > data.length) {
            throw new MidiFileException("File is truncated", position);
        }
    }

    byte peekByte() {
        ensureAvailable(1);
        return data[position];
    }

    byte readByte() {
        ensureAvailable(1);
        byte returnValue = data[position];
        position++;

        return returnValue;
    }

    byte[] readBytes(int count) {
        ensureAvailable(count);
        byte[] returnValue = new byte[count];
        System.arraycopy(data,position,returnValue,0,count);
        position += count;

        return returnValue;
    }

    int readShort() {
        ensureAvailable(2);
        // Masking with 0xff stops sign extension: bytes 0x01 0xE0 give 256 + 224 = 480.
        int returnValue =  (((int)data[position]&0xff)<<8) + ((int)data[position+1]&0xff);
        position += 2;

        return returnValue;
    }

    int readInt() {
        ensureAvailable(4);
        int returnValue =  (((int)data[position]&0xff)<<24) +
                (((int)data[position+1]&0xff)<<16) +
                (((int)data[position+2]&0xff)<<8) +
                ((int)data[position+3]&0xff);
        position += 4;

        return returnValue;
    }

    String readChunkId() {
        ensureAvailable(4);
        String returnValue = new String(data,position,4, StandardCharsets.US_ASCII);
        position += 4;

        return returnValue;
    }

    /**
     * Each byte adds its low 7 bits, and a set high bit means another byte follows. At most four
     * bytes are read. Example: 0x81 0x00 gives (1 << 7) + 0 = 128.
     */
    int readVarLength() {
        byte value = readByte();
        int returnValue = (int)value&0x7f;
        int count = 0;
        while ((count < 3) && (value&0x80)!= 0) {
            value = readByte();
            returnValue = (returnValue<<7) + ((int)value&0x7f);
            count++;
        }

        return returnValue;
    }
}
