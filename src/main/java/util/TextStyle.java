package util;

import gfx.RgbaColor;

/**
 * How a text is rendered: size in pixels, fill colour, and an optional outline (strokeColor null
 * for none) or decorations.
 */
public class TextStyle
{
    public int size;
    public RgbaColor color;
    public RgbaColor strokeColor;
    public float strokeWidth;
    public boolean underline;
    public boolean strikethrough;
    public boolean bold;
}
