/*
 * Loads pictures from local files and turns them into rounded-corner images. Both static methods
 * return null instead of throwing when the file or source image is missing.
 */
package com.weldebex.community.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 本地图片的读取和处理
 */
public class Bimp {

	/**
	 * 读取本地图片，读不到时返回 null
	 */
	public static Bitmap getLoacalBitmap(String url) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			// decodeStream returns null for content it cannot decode, so callers get null for
			// non-image files too.
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 把图片缩放到 x*y 并切成圆角，outerRadiusRat 为圆角半径；image 为 null 时返回 null
	 */
	public static Bitmap createFramedPhoto(int x, int y, Bitmap image, int outerRadiusRat) {
		if (image == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF outerRect = new RectF(0, 0, x, y);
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps image pixels only
		// where that mask is opaque.
		canvas.drawRoundRect(outerRect, outerRadiusRat, outerRadiusRat, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is stretched to x by y without keeping its aspect ratio, so a 200x100
		// image drawn at 100x100 is squeezed horizontally.
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
				new Rect(0, 0, x, y), paint);
		return output;
	}
}
