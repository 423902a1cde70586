// Stand-in for libGDX's ShapeRenderer: its drawing calls do nothing.
package com.badlogic.gdx.graphics.glutils;

import com.badlogic.gdx.math.Matrix4;

public class ShapeRenderer
{
    /**
     * libGDX also has Point and Line shape types.
     */
    public enum ShapeType
    {
        Filled
    }

    public void setProjectionMatrix(Matrix4 projection)
    {
    }

    public void begin(ShapeType type)
    {
    }

    public void setColor(float r, float g, float b, float a)
    {
    }

    public void rect(float x, float y, float width, float height)
    {
    }

    public void end()
    {
    }

    public void dispose()
    {
    }
}
