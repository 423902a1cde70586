// Stand-in for libGDX's Android backend: initializeForView gives a plain view (no GLES) that calls create, resize and render on the listener and hands its touches to Gdx.input's processor.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

public class AndroidApplication extends Activity
{
    /**
     * The configuration is ignored, unlike libGDX, which applies its flags.
     */
    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config)
    {
        return new EngineView(this, listener);
    }

    private static class EngineView extends View implements Input
    {
        private final ApplicationListener listener;
        private InputProcessor processor;
        private boolean created;

        EngineView(Context context, ApplicationListener listener)
        {
            super(context);
            this.listener = listener;
            Gdx.input = this;
        }

        @Override
        public void setInputProcessor(InputProcessor processor)
        {
            this.processor = processor;
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            if (!created)
            {
                created = true;
                listener.create();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            listener.resize(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            listener.render();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (processor != null)
            {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    // Pointer is always 0 and extra fingers are ignored, while libGDX reports each
                    // finger's own pointer index.
                    processor.touchDown(x, y, 0, 0);
                }
                else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                {
                    processor.touchDragged(x, y, 0);
                }
                else if (event.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    processor.touchUp(x, y, 0, 0);
                }
            }
            // Renders only after a touch, while libGDX renders continuously by default.
            invalidate();
            return true;
        }
    }
}
