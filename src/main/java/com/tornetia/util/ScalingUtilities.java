package com.tornetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales images to a target size without loading the full-size image first.
 */
public final class ScalingUtilities {

	/**
	 * How the image is brought to the target's aspect. CROP fills the whole target and cuts off
	 * what sticks out on either side of the middle.
	 */
	public enum ScalingLogic {
		CROP
	}

	private ScalingUtilities() {
	}

	/**
	 * Decodes the file with the largest sample size that still leaves the shorter side (relative
	 * to the target) at least as long as the target's, so the result can come back larger than
	 * dstWidth x dstHeight. E.g. 4000x3000 to 320x320 samples by 3000 / 320 = 9. Returns null
	 * when the file can't be decoded.
	 */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float srcAspect = (float) options.outWidth / options.outHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, srcAspect > dstAspect
				? options.outHeight / dstHeight
				: options.outWidth / dstWidth);
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns a new dstWidth x dstHeight bitmap drawn from the centred part of the source that
	 * has the target's aspect.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		float dstAspect = (float) dstWidth / dstHeight;
		Rect srcRect;
		if ((float) srcWidth / srcHeight > dstAspect) {
			int width = (int) (srcHeight * dstAspect);
			int left = (srcWidth - width) / 2;
			srcRect = new Rect(left, 0, left + width, srcHeight);
		} else {
			int height = (int) (srcWidth / dstAspect);
			int top = (srcHeight - height) / 2;
			srcRect = new Rect(0, top, srcWidth, top + height);
		}
		Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}
}
