/*
 * Draws a round dial with a filled disc, an inner ring and a progress arc whose sweep encodes a
 * value from 0 to 1. It can also draw a centered label and a small triangle marking where the
 * sweep starts. Vertical drags through a GestureDetector change the value, and a double tap resets
 * it to defValue. The listener hears press, change and release events. Appearance comes from XML
 * attributes with resource defaults, and setters change the value and flags in code.
 */
package com.solderia.bandone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;

public class Knob extends View {
    public static final int EVENT_PRESS = 0;
    public static final int EVENT_CHANGE = 1;
    public static final int EVENT_RELEASE = 2;
    public interface KnobListener {
        void onValueChanged(Knob knob, int event, float value);
    }
    /**
     * Value change per pixel of vertical scroll, so 1000 px of drag spans the whole range.
     */
    private static final float SCROLL_SCALE = 0.001f;

    private int progressColor;
    private int backgroundColor;
    private int ringColor;
    private int strokeWidth;
    private int inset;
    private int labelColor;
    private float value = 0.5f;
    /**
     * A negative defValue turns off the double-tap reset.
     */
    private float defValue = 0.5f;
    private boolean balanced;
    private boolean showIndicator;
    /**
     * When false, drags and double taps are ignored, but the listener still gets press and release
     * events.
     */
    private boolean interactable = true;
    private GestureDetector gestureDetector;
    private KnobListener listener;
    private String labelText;
    private Paint paint;
    private Rect textBounds = new Rect();
    private RectF arcBounds = new RectF();
    private Path indicatorPath = new Path();

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);

        int labelSize = AppConfig.dpToPx(8);
        progressColor = ResourcesCompat.getColor(getResources(), R.color.light_blue, null);
        backgroundColor = ResourcesCompat.getColor(getResources(), R.color.dark_2, null);
        ringColor = ResourcesCompat.getColor(getResources(), R.color.dark_4, null);
        labelColor = ResourcesCompat.getColor(getResources(), R.color.grey_darker, null);
        strokeWidth = AppConfig.dpToPx(4);
        inset = AppConfig.dpToPx(5);
        showIndicator = true;

        if(attrs!=null) {
            TypedArray s = context.obtainStyledAttributes(attrs, R.styleable.Knob);
            balanced = s.getBoolean(R.styleable.Knob_balanced, false);
            showIndicator = s.getBoolean(R.styleable.Knob_showIndicator, true);
            progressColor = s.getColor(R.styleable.Knob_colorProgress, progressColor);
            backgroundColor = s.getColor(R.styleable.Knob_colorBackground, backgroundColor);
            ringColor = s.getColor(R.styleable.Knob_colorRing, ringColor);
            strokeWidth = s.getDimensionPixelSize(R.styleable.Knob_strokeWidth, strokeWidth);
            inset = s.getDimensionPixelSize(R.styleable.Knob_inset, inset);
            labelText = s.getString(R.styleable.Knob_labelText);
            labelSize = s.getDimensionPixelSize(R.styleable.Knob_labelSize, labelSize);
            labelColor = s.getColor(R.styleable.Knob_colorLabel, labelColor);
            s.recycle();
        }

        // The paint is made after the attributes are read because labelSize may come from them.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelSize);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives distanceY as the previous y minus the current y, so
                // dragging up raises the value; it is clamped after each step.
                value += SCROLL_SCALE *distanceY;
                value = Math.max(0f, Math.min(1f, value));
                invalidate();

                if(listener!=null) listener.onValueChanged(Knob.this, EVENT_CHANGE, value);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(defValue>=0) {
                    value = defValue;
                    invalidate();

                    if (listener != null) listener.onValueChanged(Knob.this, EVENT_CHANGE, defValue);
                }
                return super.onDoubleTap(e);
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (interactable) gestureDetector.onTouchEvent(event);

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(listener!=null) listener.onValueChanged(Knob.this, EVENT_PRESS, value);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(listener!=null) listener.onValueChanged(Knob.this, EVENT_RELEASE, value);
                }
                // Always consumes the touch so the detector keeps receiving the whole gesture.
                return true;
            }
        });
    }

    public Knob(Context context) {
        this(context, null);
    }

    /**
     * Clamps to 0..1 but does not notify the listener.
     */
    public void setValue(float v) {
        this.value = v;
        if(this.value<0) this.value = 0f;
        if(this.value>1) this.value = 1f;
        invalidate();
    }

    public void setDefValue(float v) {
        this.defValue = v;
    }

    /**
     * Neither this setter nor setShowIndicator invalidates, so the change shows at the next
     * redraw.
     */
    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public void setInteractable(boolean e) {
        this.interactable = e;
    }

    public float getValue() {
        return value;
    }

    public void setLabelText(int l) {
        setLabelText(getResources().getString(l));
    }

    public void setLabelText(String s) {
        labelText = s;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int halfStroke = Math.round(strokeWidth/2);
        arcBounds.set(halfStroke, halfStroke, getWidth()-halfStroke, getHeight()-halfStroke);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // A full 360-degree arc with FILL style draws the whole disc, inset by half a stroke.
        canvas.drawArc(arcBounds, 0f, 360f, false, paint);

        // The ring is inset further so it sits inside the disc, and the progress arc reuses these
        // bounds.
        arcBounds.set(inset + halfStroke, inset + halfStroke, getWidth()-inset-halfStroke, getHeight()-inset-halfStroke);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ringColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawArc(arcBounds, 0f, 360f, false, paint);

        // balanced knobs sweep from the top, others from the bottom
        float start, sweep;
        if(balanced) {
            // Angles are in degrees clockwise from 3 o'clock. A balanced knob starts at the top:
            // 0.5 sweeps 0, 0.75 sweeps +90 to the right, and 0.25 sweeps -90 to the left.
            sweep = (value-0.5f)*360f;
            start = -90f;
        }
        else {
            sweep = value * 360f;
            // -270 is the bottom, so 0.5 sweeps 180 degrees through the left side to the top.
            start = -270f;
        }

        paint.setColor(progressColor);
        // A thinner stroke lets the ring show around the progress arc.
        paint.setStrokeWidth(strokeWidth*0.8f);
        canvas.drawArc(arcBounds, start, sweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(labelColor);

        if(labelText!=null) {
            textBounds.set(0, 0, getWidth(), getHeight());

            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int baseline = textBounds.top + ((textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2) - fontMetrics.top;

            canvas.drawText(labelText, textBounds.centerX(), baseline, paint);
        }

        if(!showIndicator) return;

        float mid = getWidth()/2f;
        indicatorPath.reset();
        if (balanced) {
            // The triangle's tip is 2 dp inside the ring and its 4 dp base is 5 dp inside, so it
            // points outward at the zero mark: the top when balanced, the bottom otherwise.
            indicatorPath.moveTo(mid, inset + strokeWidth + AppConfig.dpToPx(2));
            indicatorPath.lineTo(mid-AppConfig.dpToPx(2), inset + strokeWidth + AppConfig.dpToPx(5));
            indicatorPath.lineTo(mid+AppConfig.dpToPx(2), inset + strokeWidth + AppConfig.dpToPx(5));
        }
        else {
            indicatorPath.moveTo(mid, getHeight() - inset - strokeWidth - AppConfig.dpToPx(2));
            indicatorPath.lineTo(mid-AppConfig.dpToPx(2), getHeight() - inset - strokeWidth - AppConfig.dpToPx(5));
            indicatorPath.lineTo(mid+AppConfig.dpToPx(2), getHeight() - inset - strokeWidth - AppConfig.dpToPx(5));
        }

        indicatorPath.close();
        canvas.drawPath(indicatorPath, paint);
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }
}
