/*
 * Draws a horizontal or vertical slider whose value runs from 0 to 1, with a ring-shaped thumb the
 * user can drag. onDraw turns value into a thumb offset of value*(L-W) pixels, and onTouchEvent
 * inverts that formula to turn the finger position back into value. thumbPosition is written by
 * onDraw and read by the next ACTION_DOWN to test whether the press hit the thumb. A vertical
 * slider is drawn on a rotated canvas with 0 at the bottom, so one horizontal drawing path serves
 * both orientations.
 */
package com.solderia.bandone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.R;
import com.solderia.bandone.AppConfig;

public class Slider extends View {
	
	private boolean vertical;
	private boolean balance;
	/**
	 * A fraction of the track from 0 to 1; setValue stores it as given, so callers keep it in that
	 * range.
	 */
	private float value = 0.5f;
	/**
	 * In balance mode, the fraction of the track where the highlight starts, so 0.5 fills outward
	 * from the middle.
	 */
	private float balanceRatio = 0.5f;
	private int trackColor;
	private int highlightColor;
	private boolean touching;
	private int thumbPosition;
	private float touchOffset;
	private Paint paint;
	private RectF rect;
	private SliderListener listener;

	public Slider(Context context) {
		this(context, null);
	}
	
	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		listener = null;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
		trackColor = ResourcesCompat.getColor(getResources(), R.color.dark_1, null);
		highlightColor = ResourcesCompat.getColor(getResources(), R.color.light_blue, null);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);
			balance = a.getBoolean(R.styleable.Slider_sliderBalance, false);
			// Any nonzero orientation value selects vertical.
			vertical = a.getInt(R.styleable.Slider_sliderOrientation, 0) != 0;
			trackColor = a.getColor(R.styleable.Slider_sliderTrackColor, trackColor);
			highlightColor = a.getColor(R.styleable.Slider_sliderTrackHighlightColor, highlightColor);
			a.recycle();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int radius = AppConfig.dpToPx(2);
		int insets = AppConfig.dpToPx(2);
		// L is the length along the slide direction, and W is the thickness, which is also the
		// thumb's diameter.
		int L = vertical ? getHeight() : getWidth();
		int W = vertical ? getWidth() : getHeight();
		// Centers a track about radius pixels thick; with W 40 and radius 4, delta is 18 and the
		// track spans 18 to 22.
		int delta = (W - radius) / 2;
		
		// Reduces to value*(L-W), which keeps the thumb inside the view; with L 300, W 40 and
		// value 0.5 it sits at 130.
		thumbPosition = (int) (value / (100.0f / (L - W)) * 100);
		
		if (vertical) {
			canvas.save();
			// Together with the translate, this maps drawing x 0 to the view's bottom and x L to
			// its top.
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		}
		
		rect.set(insets, delta, L - insets, W - delta);
		paint.setColor(trackColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		
		if (balance) {
			// The highlight runs from the balance point to the thumb's center rather than from the
			// track start.
			rect.set(rect.left + rect.width() * balanceRatio, rect.top, thumbPosition + W / 2, rect.bottom);
		} else {
			rect.set(rect.left, rect.top, thumbPosition + W / 2, rect.bottom);
		}
		paint.setColor(highlightColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		
		// An outer circle in the highlight color and an inner one inset by radius in the track
		// color leave a ring radius wide.
		rect.set(thumbPosition, 0, thumbPosition + W, W);
		canvas.drawOval(rect, paint);
		rect.set(rect.left + radius, rect.top + radius, rect.right - radius, rect.bottom - radius);
		paint.setColor(trackColor);
		canvas.drawOval(rect, paint);
		
		if (vertical) canvas.restore();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = Math.round(vertical ? e.getY() : e.getX());
		int W = vertical ? getWidth() : getHeight();
		int L = vertical ? getHeight() : getWidth();
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// The vertical thumb is drawn up from the bottom, so in touch y its top edge lies at
			// L - W - thumbPosition.
			int thumbStart = vertical ? L - W - thumbPosition : thumbPosition;
			if (x > thumbStart && x < thumbStart + W) {
				// Keeps where the finger grabbed relative to the thumb's left (or top) edge, so the
				// thumb doesn't jump under the finger.
				touchOffset = thumbStart - x;
			}
			// A press anywhere sets touching; a press off the thumb leaves touchOffset at its last
			// value, which is 0 before any grab.
			touching = true;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && touching) {
			x = x + touchOffset;
			if (x > -W && x < L) {
				// Reduces to x/(L-W); with L 300 and W 40, an x of 130 gives 0.5.
				value = 100.0f / (L - W) * x / 100.0f;
				// Touch y grows downward while the vertical slider grows upward, so the fraction
				// is flipped.
				if (vertical) value = 1.0f - value;
				if (value < 0.0f) value = 0.0f;
				if (value > 1.0f) value = 1.0f;
				if (listener != null) {
					listener.onValueChanged(this, value);
				}
			}
			invalidate();
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			touching = false;
			if (listener != null) {
				listener.onTouchReleased(this, value);
			}
		}
		// Returning true claims the whole gesture, so the MOVE and UP events keep arriving.
		return true;
	}
	
	public void setValue(float value) {
		this.value = value;
		invalidate();
	}
	
	public float getValue() {
		return value;
	}
	
	public void setBalance(boolean b) {
		balance = b;
		invalidate();
	}
	
	public void setBalanceRatio(float r) {
		balanceRatio = r;
		invalidate();
	}
	
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
		invalidate();
	}
	
	/**
	 * Takes a color resource id, which is resolved here, rather than a color value.
	 */
	public void setHighlightColor(int id) {
		highlightColor = ResourcesCompat.getColor(getResources(), id, null);
		invalidate();
	}
	
	public void setListener(SliderListener listener) {
		this.listener = listener;
	}
	
	public interface SliderListener {
		void onValueChanged(Slider view, float value);
		void onTouchReleased(Slider view, float value);
	}
	
}
