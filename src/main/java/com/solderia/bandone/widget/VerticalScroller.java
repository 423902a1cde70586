package com.solderia.bandone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView with no scroll bar, fading edge or overscroll effect, which can be switched to
 * ignore drags and which reports each change of its vertical scroll offset to one callback.
 */
public class VerticalScroller extends ScrollView {
	
	private ScrollCallback callback = null;
	private boolean scrollEnabled = true;

	public VerticalScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
	}
	
	public void setScrollEnabled(boolean p) {
		scrollEnabled = p;
	}
	
	public void setCallback(ScrollCallback cb) {
		callback = cb;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false when disabled leaves touches with the child views instead of letting the
		// scroller take the drag.
		if (scrollEnabled) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the scroller's own drag handling is skipped too, so it does not scroll.
		return scrollEnabled && super.onTouchEvent(ev);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// t is the new top scroll offset and oldt the previous one; horizontal offsets are not
		// passed on.
		if (callback != null) callback.onScrolled(t, oldt);
	}
	
	public interface ScrollCallback {
		void onScrolled(int t, int oldt);
	}

}
