/*
 * Stand-in for the Android-Bootstrap library's ImageUtils, which no registry here serves. Written
 * from this app's one call: a bitmap scaled to a size and cropped to a circle.
 */
package com.beardedhen.androidbootstrap.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class ImageUtils {

	/**
	 * Returns a new width x height bitmap: the source scaled to fill it, with everything outside
	 * the inscribed circle transparent. The source is left as it is.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, src, new Rect(0, 0, width, height), paint);
		return output;
	}
}
