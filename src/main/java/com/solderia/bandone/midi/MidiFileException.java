/*
 * Unchecked parse error whose message ends with the byte offset where reading failed.
 */
package com.solderia.bandone.midi;

public class MidiFileException extends RuntimeException{
    MidiFileException(String message, int position) {
        super(message+" at offset "+position);
    }
}
