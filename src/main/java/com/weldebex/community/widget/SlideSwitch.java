/*
 * A custom-drawn two-state switch. Each finger lift toggles it through performClick, which redraws
 * it and reports the new state.
 */
package com.weldebex.community.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关：点一下在开、关之间切换，并通知 OnSwitchChangedListener（status 1 为开，0 为关）。
 */
public class SlideSwitch extends View {

	private static final int SWITCH_OFF = 0;
	private static final int SWITCH_ON = 1;

	private boolean on;
	private OnSwitchChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setStatus(boolean on) {
		// Changes the state without calling the listener, so a stored value can be shown without
		// reporting a change.
		this.on = on;
		invalidate();
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		on = !on;
		invalidate();
		if (listener != null) {
			listener.onSwitchChanged(this, on ? SWITCH_ON : SWITCH_OFF);
		}
		// The super call still plays the click sound and runs any OnClickListener.
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Returning true claims the whole gesture, so the UP event arrives here.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52 by 28 dp, and resolveSize gives it up when the parent sets an
		// exact size or a smaller limit.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		float r = h / 2;
		track.set(0, 0, w, h);
		paint.setColor(on ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xCC, 0xCC, 0xCC));
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob sits at the left end when off and at the right end when on, inset 2 dp from the
		// track edge.
		canvas.drawCircle(on ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
	}

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch slideSwitch, int status);
	}
}
