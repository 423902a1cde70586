package gfx;

/**
 * A colour with red, green, blue and alpha components in 0..1.
 */
public class RgbaColor
{
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public RgbaColor(float red, float green, float blue, float alpha)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
