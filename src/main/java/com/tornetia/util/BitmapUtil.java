/*
 * Loads, rotates, shrinks, downloads and caches bitmaps on the file system. Cached images live
 * under a directory as key + ".jpg": downloadBitmap writes them through saveBitmapInFileSystem,
 * and the two-argument loadBitmapFromFileSystem reads them back. Before upload, processBitmap
 * picks a target size and resizeBitmap keeps shrinking the image until its file fits the limits in
 * AttachmentUtil.
 */
package com.tornetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapUtil {

	public static final String TAG = BitmapUtil.class.getSimpleName();

	public static Bitmap loadBitmapFromFileSystem(String thumbFilePath, boolean hr) {
		if (thumbFilePath == null) {
			return null;
		}
		File thumbFile = new File(thumbFilePath);
		if (!thumbFile.exists()) {
			return null;
		}
		// hr selects a 320 px square target instead of 160 px; decodeFile uses it as a hint and
		// the bitmap is cropped down only when it still comes back larger.
		int preferredSize = hr ? 320 : 160;
		Bitmap b = null;
		try {
			Bitmap decoded = ScalingUtilities.decodeFile(thumbFilePath, preferredSize, preferredSize, ScalingUtilities.ScalingLogic.CROP);
			if (decoded.getWidth() > preferredSize || decoded.getHeight() > preferredSize) {
				b = ScalingUtilities.createScaledBitmap(decoded, preferredSize, preferredSize, ScalingUtilities.ScalingLogic.CROP);
			} else {
				b = decoded;
			}
			b = rotateBitmapIfNeeded(b, thumbFilePath);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
		} catch (Exception ex){
			android.util.Log.e("BitmapUtil: loadBitmapFromFileSystem", "loadBitmapFromFileSystem" + ex.getMessage()+ " -" + thumbFilePath);
		}
		return b;
	}

	private static Bitmap rotateBitmapIfNeeded(Bitmap src, String file)
			throws IOException {
		ExifInterface exif = new ExifInterface(file);
		// A missing orientation tag reads as -1, and flipped orientations match no branch, so both
		// keep the identity matrix.
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		Matrix matrix = new Matrix();
		if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90f);
		} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180f);
		} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270f);
		}
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	public static String processBitmap(String imgPath, boolean lowRes) {
		final Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
		int maxWidth = 0;
		int maxHeight = 0;
		if (bitmap != null) {
			// Targets are half of these numbers: low resolution asks for 240 x 240, otherwise a
			// 4000 x 3000 image asks for 2000 x 1500. If decoding fails the target is 0 x 0.
			if (lowRes) {
				maxWidth = 480;
				maxHeight = 480;
			} else {
				maxWidth = bitmap.getWidth();
				maxHeight = bitmap.getHeight();
			}
		}
		return resizeBitmap(imgPath, maxWidth / 2, maxHeight / 2, lowRes);

	}

	public static String resizeBitmap(String path, int w, int h, boolean lowRes) {

		Bitmap bm = ScalingUtilities.decodeFile(path, w, h, ScalingUtilities.ScalingLogic.CROP);
		if (bm == null) {
			return null;
		}
		// An image already smaller than the target on both sides is not rewritten, and the caller
		// gets its own path back.
		if (bm.getWidth() < w && bm.getHeight() < h) {
			bm.recycle();
			return path;
		}
		Bitmap resizedBitmap = ScalingUtilities.createScaledBitmap(bm, w, h, ScalingUtilities.ScalingLogic.CROP);
		android.util.Log.d(TAG, "Width:" + resizedBitmap.getWidth() + "  Height:"+ resizedBitmap.getHeight());	
		String dest = FileUtil.createTempFileFromBitmap(path, resizedBitmap);
		File resizedFile = new File(dest);
		long len = resizedFile.length();
		// Each pass writes a new temp file and checks its size. Low resolution halves the target
		// (240, 120, 60 ...) until the file is at most 300 KB; full resolution takes 250 px off
		// each side (2000 x 1500, then 1750 x 1250 ...) until it is at most 1 MB.
		if (lowRes) {	
			if (len <= AttachmentUtil.THUMB_UPLOAD_MAX_SIZE) {
				return resizedFile.getAbsolutePath();
			} else {
				return resizeBitmap(resizedFile.getAbsolutePath(), w / 2, h / 2, lowRes);
			}
		} else {
			if (len <= AttachmentUtil.FILE_UPLOAD_MAX_SIZE) { 
				return resizedFile.getAbsolutePath();
			} else {
				return resizeBitmap(resizedFile.getAbsolutePath(), w - 250, h - 250, lowRes);
			}
		}
	}

	public static String downloadBitmap(String url, String key, String dir, boolean high) {
		DefaultHttpClient client = new DefaultHttpClient();
		
		// Relative keys are resolved against the attachment bucket, as in
		// AttachmentUtil.getAttachmentUrlFromDataString.
		if (!url.startsWith("http")) {
			url = AttachmentUtil.ATTACHMENTS_URL + url;
		}
		final HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 logs a warning and returns null without reading the body.
			if (statusCode != HttpStatus.SC_OK) {
				android.util.Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					if (bitmap == null) {
						return null;
					}
					return saveBitmapInFileSystem(bitmap, key, dir);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting the request drops the connection; every failure ends in a null return.
			request.abort();
			android.util.Log.e("ImageDownloader", "Something went wrong while retrieving bitmap from " + url + e.toString());
		}

		return null;
	}

	/**
	 * The match compares absolute paths against defDir + key + ".jpg" built by plain
	 * concatenation. defDir must therefore be absolute and end with a separator, or nothing is
	 * ever found.
	 */
	public static Bitmap loadBitmapFromFileSystem(String key, String defDir) {
		File defDirectory = new File(defDir);
		String thumbFilePath = defDir + key + ".jpg";
		if (defDirectory.exists() && defDirectory.canRead()) {
			// Scans the directory listing for an exact absolute-path match instead of opening the
			// file directly.
			List<File> files = Arrays.asList(defDirectory.listFiles());
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).getAbsolutePath().equals(thumbFilePath)) {
					return BitmapFactory.decodeFile(files.get(i).getAbsolutePath());
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * A null key returns null. The directory is created when missing, and the file is named
	 * key + ".jpg".
	 */
	public static String saveBitmapInFileSystem(Bitmap bitmap, String key, String defDir) {
		if (key == null) {
			return null;
		}
		File defDirectory = new File(defDir);
		if (!defDirectory.exists()) {
			defDirectory.mkdirs();
		}
		final String thumbName = key + ".jpg";
		final File thumbFile = new File(defDir, thumbName);
		FileUtil.writeFileBitmapIntoFile(bitmap, thumbFile);
		return thumbFile.getAbsolutePath();
	}

	public static Bitmap createVideoThumbnail(String filePath) {
		// MINI_KIND asks the platform for its smaller thumbnail size.
		return ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Video.Thumbnails.MINI_KIND);
	}

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		// The output is the same size as the source but uses ARGB_4444, which keeps an alpha
		// channel for the transparent corners.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);

		// Only the alpha of this colour matters: the rounded rectangle serves as an opaque mask.
		final int color = 0xff424242;
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the mask is opaque, so the bitmap shows inside the
		// rounded rectangle and the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
