// Stand-in for libGDX's Input, with only the choice of the processor that receives the touches.
package com.badlogic.gdx;

public interface Input
{
    void setInputProcessor(InputProcessor processor);
}
