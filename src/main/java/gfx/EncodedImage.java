package gfx;

/**
 * An encoded image (PNG bytes) held as a slice of a byte array.
 */
public class EncodedImage
{
    public final byte[] data;
    public final int offset;
    public final int length;

    public EncodedImage(byte[] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
