// Stand-in for libGDX's Pixmap decoded from PNG bytes: it keeps only the width and height from the PNG header.
package com.badlogic.gdx.graphics;

import java.nio.ByteBuffer;

public class Pixmap
{
    private final int width;
    private final int height;

    public Pixmap(byte[] encodedData, int offset, int len)
    {
        // The IHDR chunk follows the 8-byte signature and its 8-byte chunk head.
        ByteBuffer header = ByteBuffer.wrap(encodedData, offset, len);
        width = header.getInt(offset + 16);
        height = header.getInt(offset + 20);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void dispose()
    {
    }
}
