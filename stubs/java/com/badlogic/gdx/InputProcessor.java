// Stand-in for libGDX's InputProcessor, with only the touch events; coordinates are in pixels from the top left.
package com.badlogic.gdx;

public interface InputProcessor
{
    boolean touchDown(int screenX, int screenY, int pointer, int button);

    boolean touchUp(int screenX, int screenY, int pointer, int button);

    boolean touchDragged(int screenX, int screenY, int pointer);
}
