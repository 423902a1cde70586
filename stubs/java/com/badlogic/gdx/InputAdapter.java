// Stand-in for libGDX's InputAdapter: an InputProcessor that handles nothing.
package com.badlogic.gdx;

/**
 * libGDX's version also ignores key and scroll events.
 */
public class InputAdapter implements InputProcessor
{
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer)
    {
        return false;
    }
}
