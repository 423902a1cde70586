package util;

import gfx.EncodedImage;

/**
 * Holds the type of the host that renders texts into images for the engine view, which has no
 * text drawing of its own.
 */
public class TextRenderHost
{
    public interface TextRenderListener
    {
        EncodedImage renderText(String text, TextStyle style);
    }
}
