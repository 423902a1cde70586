// Stand-in for libGDX's Gdx, with only the input of the running application.
package com.badlogic.gdx;

public class Gdx
{
    public static Input input;
}
