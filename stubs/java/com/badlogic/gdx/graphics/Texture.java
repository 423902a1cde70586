// Stand-in for libGDX's Texture: it keeps only the size of its Pixmap.
package com.badlogic.gdx.graphics;

public class Texture
{
    private final int width;
    private final int height;

    public Texture(Pixmap pixmap)
    {
        width = pixmap.getWidth();
        height = pixmap.getHeight();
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
