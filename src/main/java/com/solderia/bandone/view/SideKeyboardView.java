/*
 * Draws a vertical piano strip with the highest key at the top and a label on every key whose
 * index starts an octave. Its height is KEY_COUNT rows, each sideKeyHeight plus lineThin pixels,
 * taken from NoteEditor's static sizes and KeyboardView's key table. Touch down maps the y
 * position to a key index, reports it to the listener and highlights it. Up or cancel releases
 * that same key.
 */
package com.solderia.bandone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.NoteEditor;

public class SideKeyboardView extends View {
    public interface KeyListener {
        void onKeyReleased(int key);
        void onKeyPressed(int key);
    }

    private int pressedKey = -1;
    private Paint paint;
    private Rect keyRect;
    private KeyListener listener;

    public SideKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        keyRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed by the key count whatever the parent offers, so a parent that scrolls
        // can show every key.
        setMeasuredDimension(width, (NoteEditor.sideKeyHeight + NoteEditor.lineThin) * KeyboardView.KEY_COUNT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // keys are drawn from the highest at the top to the lowest at the bottom
        for(int i=0;i<KeyboardView.KEY_COUNT;i++) {
            // Reverses the row number so that row 0 holds the highest index; with a KEY_COUNT of
            // 48, row 0 draws key 47.
            int index = KeyboardView.KEY_COUNT-i-1;

            if(KeyboardView.IS_WHITE_KEY[index%KeyboardView.KEYS_PER_OCTAVE]) {
                // A pressed white key turns grey, and a pressed black key turns from dark grey to
                // pure black.
                paint.setColor(index==pressedKey ? 0xffbbbbbb : Color.WHITE);
            }
            else {
                paint.setColor(index==pressedKey ? Color.BLACK : 0xff3a3a3a);
            }

            // Each rectangle is sideKeyHeight tall, and the next one starts lineThin pixels lower,
            // so the gap between keys stays undrawn.
            keyRect.set(0,
                    (NoteEditor.sideKeyHeight + NoteEditor.lineThin)*i,
                    getWidth(),
                    NoteEditor.sideKeyHeight + (NoteEditor.sideKeyHeight + NoteEditor.lineThin)*i);
            canvas.drawRect(keyRect, paint);

            if(index%KeyboardView.KEYS_PER_OCTAVE==0) {
                paint.setColor(Color.GRAY);
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                int baseline = keyRect.top + ((keyRect.bottom - keyRect.top - fontMetrics.bottom + fontMetrics.top) / 2) - fontMetrics.top;
                // The octave number is the index divided by KEYS_PER_OCTAVE, so with 12 keys per
                // octave, key 24 is labelled C2, right-aligned 4 dp from the edge.
                canvas.drawText("C" + index/KeyboardView.KEYS_PER_OCTAVE, keyRect.right - 4 * getResources().getDisplayMetrics().density, baseline, paint);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifts the touch by the scroll offset so that y is measured in content coordinates when
        // the view is scrolled.
        event.offsetLocation(getScrollX(), getScrollY());

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: with a row pitch of 40 px, y = 95 falls in row 2, which is key KEY_COUNT-3.
            int k = KeyboardView.KEY_COUNT-1 - (int)((event.getY())/(NoteEditor.sideKeyHeight + NoteEditor.lineThin));
            listener.onKeyPressed(k);
            pressedKey = k;
            invalidate();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Releases the key stored at touch down, not the key now under the finger; moves are
            // ignored, so sliding does not change the key, and listener must be set beforehand.
            listener.onKeyReleased(pressedKey);
            pressedKey = -1;
            invalidate();
        }
        else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            listener.onKeyReleased(pressedKey);
            pressedKey = -1;
            invalidate();
        }

        // Returning true keeps the gesture's later events, up and cancel, coming to this view.
        return true;
    }

    public void setListener(KeyListener listener) {
        this.listener = listener;
    }
}
