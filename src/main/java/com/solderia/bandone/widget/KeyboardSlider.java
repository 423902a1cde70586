/*
 * Draws a window over the whole keyboard width, whiteKeyWidth times WHITE_KEYS_TOTAL, and shades
 * everything outside a span of rangePx pixels. The span's left edge is posRatio times the travel,
 * which is the width minus rangePx. Dragging moves the span, clamps the ratio to 0..1 and reports
 * it to the listener. setWhiteKeyWidth must come before setRangeRatio, because rangePx is computed
 * from the width at that moment.
 */
package com.solderia.bandone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.view.KeyboardView;

public class KeyboardSlider extends View {
    public interface SliderListener {
        void onPositionChanged(KeyboardSlider slider, float value);
    }

    private Paint paint;
    private int whiteKeyWidth;
    private int rangePx;
    private int thumbX;
    private float posRatio;
    private float dragOffset;
    private boolean dragging;
    private SliderListener listener;


    public KeyboardSlider(Context context) {
        this(context, null);
    }

    public KeyboardSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(0x55000000);
    }

    public void setWhiteKeyWidth(int w) {
        this.whiteKeyWidth = w;
        requestLayout();
    }

    public void setRangeRatio(float fv) {
        // Example: with a whiteKeyWidth of 40, 28 white keys and fv = 0.25, rangePx is 280.
        this.rangePx = (int)(whiteKeyWidth*KeyboardView.WHITE_KEYS_TOTAL*fv);
        invalidate();
    }

    public void setPosRatio(float fv) {
        this.posRatio = fv;
        invalidate();
    }

    public float getPosRatio() {
        return posRatio;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(whiteKeyWidth*KeyboardView.WHITE_KEYS_TOTAL, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // thumbX works out to posRatio*(width-rangePx); for example, a width of 1120, a range of
        // 280 and a ratio of 0.5 give 420. onTouchEvent hit-tests against this last drawn value.
        float mul = 100f/(getWidth()-rangePx);
        thumbX = (int)(posRatio/mul*100f);

        // shade everything outside the visible range
        canvas.drawRect(0, 0, thumbX, getHeight(), paint);
        canvas.drawRect(thumbX+rangePx, 0, getWidth(), getHeight(), paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.round(event.getX());

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // The grab offset is reset only when the press lands inside the span; a press outside
            // keeps the previous offset, which starts at 0.
            if(x>thumbX && x<thumbX+rangePx) {
                dragOffset = thumbX-x;
            }
            dragging = true;
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            // The left edge becomes the finger position plus the grab offset, and posRatio is that
            // edge divided by the travel; with the numbers above, an edge of 210 gives 210/840 =
            // 0.25.
            x += dragOffset;

            if(x>-rangePx && x<(getWidth())) {
                float d = 100f/(getWidth()-rangePx);
                posRatio = x*d/100f;

                // Clamped so that the span never starts before 0 or ends past the right edge.
                if(posRatio<0) posRatio = 0;
                if(posRatio>1) posRatio = 1f;

                if(listener!=null) listener.onPositionChanged(this, posRatio);
            }

            invalidate();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }

        return true;
    }

    public void setListener(SliderListener l) {
        this.listener = l;
    }
}
