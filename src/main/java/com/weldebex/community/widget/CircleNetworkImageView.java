/*
 * Draws the loaded image clipped to a circle, then strokes an optional ring around it. The clip
 * path is rebuilt on every draw, so size changes need no extra handling.
 */
package com.weldebex.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;

/**
 * 圆形的网络图片，可带一圈边框（属性 border_width、border_color）。
 */
public class CircleNetworkImageView extends NetworkImageView {

	private final int borderWidth;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleNetworkImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleNetworkImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		clip.reset();
		// The clip circle is shrunk by the full border width, so a 100 px view with a 4 px border
		// clips to radius 46.
		clip.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// A stroke is centred on its path, so radius minus half the width puts the ring from
			// 46 to 50 in that example, meeting the clip edge.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
