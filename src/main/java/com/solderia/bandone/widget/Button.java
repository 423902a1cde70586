/*
 * Draws a custom button: a filled shape (rounded rectangle, circle, pill, or none), then either
 * centered text or a tinted icon. Its colors depend on whether it is a checked toggle. Mode,
 * shape, text, icon, sizes and colors come from XML attributes with resource defaults, and setters
 * can change them later. Touch handling keeps a pressed flag that dims the drawing, and on release
 * it either flips checked and reports onToggle or reports onButtonClick. When the button is
 * disabled or not interactable, touches go to the base View handling instead.
 */
package com.solderia.bandone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;

public class Button extends View {
    public static final int MODE_PUSH = 0;
    public static final int MODE_TOGGLE = 1;

    public static final int SHAPE_NONE = 0;
    public static final int SHAPE_ROUNDED = 1;
    public static final int SHAPE_CIRCLE = 2;
    public static final int SHAPE_PILL = 3;

    public interface ButtonListener {
        void onButtonClick(Button b);
        void onToggle(Button b, boolean status);
    }


    /**
     * The on colors are used only when mode is toggle and checked is true; in push mode, the off
     * colors are always drawn.
     */
    private int offColor, onColor;
    private int offTextColor, onTextColor;
    private Paint paint;
    private int iconPadding;
    private Drawable icon;
    private String text;
    private Rect textBounds;
    private RectF shapeBounds;
    private int mode;
    private int shape;
    private ButtonListener listener;
    private boolean checked;
    private boolean pressed;
    /**
     * Kept separately from View's own enabled state; it gates onTouchEvent and sets the 0.4 alpha
     * in setEnabled.
     */
    private boolean enabled = true;
    /**
     * Blocks touches without the dimming that setEnabled applies.
     */
    private boolean interactable = true;

    public Button(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AppConfig.dpToPx(12));
        textBounds = new Rect();
        shapeBounds = new RectF();

        offColor = ResourcesCompat.getColor(getResources(), R.color.dark_1, null);
        onColor = ResourcesCompat.getColor(getResources(), R.color.dark_blue, null);
        offTextColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
        onTextColor = ResourcesCompat.getColor(getResources(), R.color.dark_blue, null);
        iconPadding = AppConfig.dpToPx(10);
        // Defaults are set before the attributes are read so that each read can fall back on them;
        // mode stays 0, which is MODE_PUSH, when there are no attributes.
        shape = SHAPE_ROUNDED;

        if(attrs!=null) {
            TypedArray s = context.obtainStyledAttributes(attrs, R.styleable.Button);
            mode = s.getInt(R.styleable.Button_buttonMode, MODE_PUSH);
            shape = s.getInt(R.styleable.Button_buttonShape, SHAPE_ROUNDED);
            text = s.getString(R.styleable.Button_text);
            paint.setTextSize(s.getDimensionPixelSize(R.styleable.Button_textSize, AppConfig.dpToPx(12)));
            icon = s.getDrawable(R.styleable.Button_icon);
            iconPadding = s.getDimensionPixelSize(R.styleable.Button_paddingIcon, iconPadding);
            offColor = s.getColor(R.styleable.Button_colorIdle, offColor);
            onColor = s.getColor(R.styleable.Button_colorActive, onColor);
            offTextColor = s.getColor(R.styleable.Button_colorText, offTextColor);
            onTextColor = s.getColor(R.styleable.Button_colorTextActive, onTextColor);
            // A TypedArray must be recycled after reading.
            s.recycle();
        }
    }

    public Button(Context context) {
        this(context, null);
    }

    /**
     * Does not invalidate, so the change shows at the next redraw.
     */
    public void setStyle(int mode, int shape) {
        this.mode = mode;
        this.shape = shape;
    }

    public void setChecked(boolean checked) {
       this.checked = checked;
       invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setInteractable(boolean e) {
        interactable = e;
    }

    /**
     * Also does not invalidate, unlike setText.
     */
    public void setTextSize(float v) {
        paint.setTextSize(v);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setText(int label) {
        setText(getResources().getString(label));
    }

    public void setIcon(int res, int iconPadding) {
        this.icon = ResourcesCompat.getDrawable(getResources(), res, null);
        this.iconPadding = iconPadding;
        invalidate();
    }

    public void setBackgroundColors(int off, int on) {
        this.offColor = ResourcesCompat.getColor(getResources(), off, null);
        this.onColor = ResourcesCompat.getColor(getResources(), on, null);
        invalidate();
    }

    public void setTextColors(int off, int on) {
        this.offTextColor = ResourcesCompat.getColor(getResources(), off, null);
        this.onTextColor = ResourcesCompat.getColor(getResources(), on, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(shape!= Button.SHAPE_NONE) {
            if(mode==Button.MODE_TOGGLE && checked) {
                paint.setColor(onColor);
            }
            else {
                paint.setColor(offColor);
            }
            // Alpha is set after setColor because setColor replaces the alpha with the color's
            // own; a pressed shape is drawn at 180 out of 255.
            paint.setAlpha(pressed ? 180 : 255);

            if (this.shape == SHAPE_CIRCLE) {
                // The radius comes from the width only, so the circle is centered at (w/2, w/2)
                // and fits only a square view.
                float radius = getWidth() / 2f;
                canvas.drawCircle(radius, radius, radius, paint);
            } else {
                shapeBounds.set(0, 0, getWidth(), getHeight());
                // A pill uses the full height as its corner radius, which gives fully rounded
                // ends; other shapes use a 3 dp radius.
                int d = this.shape == SHAPE_PILL ? getHeight() : AppConfig.dpToPx(3);
                canvas.drawRoundRect(shapeBounds, d, d, paint);
            }
        }

        if(text!=null) {
            if(mode==Button.MODE_TOGGLE && checked) {
                paint.setColor(onTextColor);
            }
            else {
                paint.setColor(offTextColor);
            }
            // Text dims on press only when no shape is drawn, since otherwise the shape's alpha
            // already shows the press.
            paint.setAlpha(pressed && shape==SHAPE_NONE ? 150 : 255);

            paint.setTextAlign(Paint.Align.CENTER);
            textBounds.set(0, 0, getWidth(), getHeight());

            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int baseline = textBounds.top + ((textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2) - fontMetrics.top;

            canvas.drawText(text, textBounds.centerX(), baseline, paint);
        }
        else if(icon!=null) {
            if(mode==Button.MODE_TOGGLE && checked) {
                // SRC_ATOP tints only the icon's opaque pixels with the text color.
                icon.setColorFilter(onTextColor, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                icon.setColorFilter(offTextColor, PorterDuff.Mode.SRC_ATOP);
            }
            icon.setAlpha(pressed && shape==SHAPE_NONE ? 150 : 255);

            // The icon is a square sized by the height minus padding on both sides, centered
            // horizontally; for example, at 120x48 with a padding of 10, the side is 28 and x is
            // 46, giving bounds 46,10,74,38.
            int actualIconSize = getHeight()-iconPadding*2;
            int x = (getWidth() - actualIconSize)/2;
            icon.setBounds(
                    x, iconPadding, x + actualIconSize, iconPadding + actualIconSize);
            icon.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(enabled && interactable) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Fires on any ACTION_UP, wherever the finger was lifted; a toggle flips checked
                // first, so the listener receives the new value.
                pressed = false;

                if(mode==Button.MODE_TOGGLE) {
                    checked = !checked;
                    if(listener!=null) listener.onToggle(this, checked);
                }
                else {
                    if(listener!=null) listener.onButtonClick(this);
                }

                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
        }
        else {
            return super.onTouchEvent(event);
        }

        // Consuming ACTION_DOWN is what makes the later up and cancel events arrive here.
        return true;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }
}
