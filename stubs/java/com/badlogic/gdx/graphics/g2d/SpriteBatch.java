// Stand-in for libGDX's SpriteBatch: its drawing calls do nothing.
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;

public class SpriteBatch
{
    public void setProjectionMatrix(Matrix4 projection)
    {
    }

    public void begin()
    {
    }

    public void draw(Texture texture, float x, float y)
    {
    }

    public void end()
    {
    }

    public void dispose()
    {
    }
}
