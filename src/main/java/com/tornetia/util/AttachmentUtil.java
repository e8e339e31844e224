/*
 * Classifies attachment MIME types and turns the JSON data of a message into an attachment URL,
 * resolving relative keys against ATTACHMENTS_URL. The upload size limits here are read by
 * BitmapUtil.resizeBitmap when it shrinks images before upload.
 */
package com.tornetia.util;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentUtil {
	
	private static final String TAG = AttachmentUtil.class.getSimpleName();
	
	/**
	 * 300 * 1024 = 307200 bytes for low-resolution uploads, while FILE_UPLOAD_MAX_SIZE is 1048576
	 * bytes for full-resolution ones.
	 */
	public static final long THUMB_UPLOAD_MAX_SIZE = 300 * 1024;
	public static final long FILE_UPLOAD_MAX_SIZE = 1024 * 1024;
	
	public static final String MIME_TYPE_JPEG = "image/jpeg";
	public static final String MIME_TYPE_JPG = "image/jpg";
	public static final String MIME_TYPE_PNG = "image/png";
	public static final String MIME_TYPE_VIDEO = "video/mp4";

	/**
	 * Base URL of the attachment bucket; the system property tornetia.attachments.url points the
	 * app at another one.
	 */
	public static final String ATTACHMENTS_URL = System.getProperty("tornetia.attachments.url", "https://attachments.example/");
	
	
	public static boolean isVideoAttachment(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		// Audio types count as video too, and the prefix test ignores case, so "Video/MP4" and
		// "audio/aac" both return true.
		if (mimeType.toLowerCase(Locale.getDefault()).startsWith("video") || mimeType.toLowerCase(Locale.getDefault()).startsWith("audio")) {
			return true;
		}
                return false;
	}

	public static boolean isImageAttachment(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		if (mimeType.toLowerCase(Locale.getDefault()).startsWith("image")) {
			return true;
		}
		return false;
	}
	
	public static boolean isLocationAttachment(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		// Only the empty string counts as a location; any non-empty type, even an unknown one,
		// returns false.
		if (mimeType.equals("")) {
			return true;
		}
		return false;
	}

	
	public static String getAttachmentUrlFromDataString(String data) {
		String imgUrl = null;
		// Null or empty data, or JSON that fails to parse, leaves the result null; a parse failure
		// is logged first.
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject obj = new JSONObject(data);
				imgUrl = obj.optString("attach");
				// relative attachment keys are resolved against the attachment bucket
				if (!imgUrl.startsWith("http")) {
					imgUrl = ATTACHMENTS_URL + imgUrl;	
				}
				
			} catch (JSONException e) {
				android.util.Log.e (TAG + ".getAttachmentUrlFromDataString", e.toString());
			}
		}
		return imgUrl;
	}

	public static boolean isSupportedFormat(String mimeType) {
		boolean isSupported = false;
		
		// mimeType is dereferenced here, so a null argument throws NullPointerException rather
		// than returning false.
		mimeType = mimeType.toLowerCase(Locale.getDefault());
		
		isSupported = 	mimeType.equals(MIME_TYPE_JPEG) ||
						mimeType.equals(MIME_TYPE_PNG) ||
						mimeType.equals(MIME_TYPE_JPG) ||
						mimeType.equals(MIME_TYPE_VIDEO);
		
		return isSupported;
	}
	
}
