/*
 * Static helpers for the app: raw resource loading, sibling-view switching, timestamp formatting,
 * MD5 hex hashing, keyboard and orientation control, bitmap and memory-cache sizing, multipart
 * upload of media, and deletion of cache folders. The directory constants are built from the
 * external storage root when the class loads. Their trailing slash matters because callers append
 * file names directly.
 */
package com.tornetia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class Utils {
	private static final String TAG = "Utils";

	/**
	 * Indexed by each 4-bit half of a byte in toHexString.
	 */
	private static final String HEX_DIGITS = "0123456789abcdef";
	/**
	 * This path uses lowercase "tornetia" while the others use "Tornetia". Whether they name the
	 * same directory depends on the storage's case sensitivity.
	 */
	public static final String mAppCacheDir 	= Environment.getExternalStorageDirectory().getPath()+"/tornetia/";
	public static final String mThumbCacheDir = Environment.getExternalStorageDirectory().getPath()+"/Tornetia/.thumb/";
	public static final String mImagesCacheDir = Environment.getExternalStorageDirectory().getPath()+"/Tornetia/Tornetia Images/";
	public static final String mVideosCacheDir = Environment.getExternalStorageDirectory().getPath()+"/Tornetia/Tornetia Videos/";
	public static final String mUsersCacheDir = Environment.getExternalStorageDirectory().getPath()+"/Tornetia/.users/";

	public static final String EXTRA_URL = "extra_url";
	
	/**
	 * Milliseconds; DAY is 86,400,000, and YEAR ignores leap days.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	private static final long YEAR = 365 * DAY;
	private static final long WEEK = 7 * DAY;
	
	
	// parsing of file gotten from res dir
	public static String loadResourceAsString(Context context, int id) {
		// Reads into a 4096-char buffer that doubles whenever full. A 5000-char resource fills
		// 4096, grows to 8192, appends 904, then read returns -1 and 5000 chars are returned. Any
		// exception yields null, and the reader is closed in finally.
		InputStreamReader is = null;
		try {
			is = new InputStreamReader(
					context.getResources().openRawResource(id));
			char[] data = new char[4096];
			int charsRead = 0;
			int offset = 0;
			while ((charsRead = is.read(data, offset, data.length - offset)) > 0) {
				offset += charsRead;
				if (offset >= data.length) {
					char[] tmp = new char[data.length * 2];
					System.arraycopy(data, 0, tmp, 0, data.length);
					data = tmp;
				}
			}
			return new String(data, 0, offset);
		} catch (Exception e) {

			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Shows the view with the given id and sets each sibling in its parent to GONE, switching
	 * between screens held in one container; does nothing if the view or its parent is missing.
	 */
	public static void showScreen(Activity activity, int id) {
		View screen = activity.findViewById(id);
		if (screen == null) {
			return;
		}

		ViewGroup sv = (ViewGroup) screen.getParent();
		if (sv == null) {
			return;
		}

		int count = sv.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = sv.getChildAt(i);
			if (v.getId() == id) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Listview scrolled to given position
	 * if SDK_INT >= 8 use the smoothScrollToPosition with reflection 
	 * @param list
	 * @param position
	 */
	
	public static void listViewScrollTo(ListView list, int position) {
		// Jumps at once, so the list still reaches the position if the reflective smooth scroll
		// below fails; that failure is only logged.
		list.setSelection(position);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Method scroller = list.getClass().getMethod("smoothScrollToPosition", new Class[] { int.class });
				scroller.invoke(list, new Object[] { position });
			} catch (Exception e) {
				Log.e("Utils.listViewScrollTo()", e.toString());
			}
		}
	}

	/**
	 * call destination is voip if the destination 4th symbol is ':'
	 * @param destination
	 * @return
	 */
	public static boolean isVoipDestination(String destination) {
		if (destination == null) {
			return false;
		}

		// "abc:def" gives true; "ab:" is shorter than four characters and gives false.
		return (destination.length() >= 4) && (destination.charAt(3) == ':');
	}

	/**
	 * Any exception while reading ANDROID_ID gives an empty string.
	 */
	public static String getUniqDeviceId(Context ctx) {
		try {
			return Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// ignore
		}
		return "";
	}

	public static String stampToString(long stamp) {
		if (stamp <= 0) {
			return "";
		}

		// Short date and short time in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);

		return df.format(stamp);
	}

	public static String stampToString2(long stamp) {
		if (stamp <= 0) {
			return "";
		}

		SimpleDateFormat df;

		// A future stamp gives a negative age and takes the first branch. A stamp 3 days old uses
		// "EEE hh:mm a", a weekday plus 12-hour time, and one 2 years old uses "MM/dd/yy".
		long age = System.currentTimeMillis() - stamp;
		if (age <= DAY) {
			df = new SimpleDateFormat("hh:mm a",Locale.US);
		} else if (age <= WEEK) {
			df = new SimpleDateFormat("EEE hh:mm a",Locale.US);
		} else if (age <= YEAR) {
			df = new SimpleDateFormat("MMMM dd",Locale.US);
		} else {
			df = new SimpleDateFormat("MM/dd/yy",Locale.US);
		}

		return df.format(stamp);
	}

	public static String getDateFromStamp(long stamp) {
		if (stamp <= 0) {
			return "";
		}

		SimpleDateFormat df;

		long age = System.currentTimeMillis() - stamp;

		// Within the last day (or in the future) there is no date part, only an empty string.
		if (age <= DAY) {
			return "";
		} else if (age <= WEEK) {
			df = new SimpleDateFormat("EEE",Locale.US);
		} else if (age <= YEAR) {
			df = new SimpleDateFormat("MMMM dd",Locale.US);
		} else {
			df = new SimpleDateFormat("MM/dd/yy",Locale.US);
		}

		return df.format(stamp);
	}

	public static String getTimeFromStamp(long stamp) {
		if (stamp <= 0) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a",Locale.US);
		return df.format(stamp);
	}

	/**
	 * getBytes uses the platform default charset, so non-ASCII text hashes per that charset. A
	 * null text throws inside the try and gives null.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = createDigest();
			return toHexString(digest.digest(text.getBytes()));
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	private static MessageDigest createDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	private static String toHexString(byte[] bytes) {
		StringBuffer result = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; ++i) {
			// Masking undoes sign extension: byte -1 becomes 255, written "ff"; byte 10 becomes
			// "0a".
			int value = 0xFF & bytes[i];
			result.append(HEX_DIGITS.charAt(value >>> 4)).append(
					HEX_DIGITS.charAt(value & 0xF));
		}
		return result.toString();
	}

	public static void hideVirtualKeyboard(View v, Activity a) {
		InputMethodManager imm = (InputMethodManager) a
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// Hides the keyboard now and sets the window mode so it stays hidden when the window
		// regains focus.
		a.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Relies on the size constants rising from small to xlarge, so both large and xlarge count
		// as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void lockScreenOrientation(Activity activity) {
		if (activity == null) {
			return;
		}

		int currentOrientation = activity.getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, is locked as landscape.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static void unlockScreenOrientation(Activity activity) {
		if (activity == null) {
			return;
		}

		// Sensor mode lets the screen follow device rotation again after lockScreenOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public static boolean isLandscapeMode(Context context) {
		int orientation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		// Uses the display rotation, not the configuration: 90 or 270 degrees from the natural
		// orientation counts as landscape.
		return orientation == Surface.ROTATION_90
				|| orientation == Surface.ROTATION_270;
	}
	
	@SuppressLint("NewApi")
	public static int getByteCount(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Before API 12 the size is row bytes times height; a 100x50 ARGB_8888 bitmap gives
			// 400 × 50 = 20,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		} else {
			return bitmap.getByteCount();
		}
	}
	
	public static int getCacheSize() {
		// In kilobytes: a 64 MB heap limit gives 65,536, so 8,192 is returned.
		final int memClass = (int) (Runtime.getRuntime().maxMemory()/1024);

		// 1/8th of the available memory for this memory cache.
		return memClass / 8;
	}
	
	public static boolean uploadFile(String mediaPath,JSONObject r, boolean showPhoto) {

		// A video is replaced by a processed thumbnail only when showPhoto is set; otherwise the
		// video path itself is uploaded. Other media always goes through processBitmap.
		if(FileUtil.isVideo(mediaPath)){
			if(showPhoto){
				String tmpPath = FileUtil.createThumbnailInFileSystem(mediaPath);
				if(tmpPath == null ){
					return false;
				}
				mediaPath = BitmapUtil.processBitmap(tmpPath,showPhoto);
			}
		}else{
			mediaPath = BitmapUtil.processBitmap(mediaPath,showPhoto);
		}
		

		// The "endpoint" string is the upload URL; each entry of the "params" object is copied as
		// a string into the form fields sent with the file under field name "file".
		String url = r.optString("endpoint");
		Map<String, String> params = new HashMap<String, String>();
		JSONObject parameters =  r.optJSONObject("params");
		Iterator<String> keys = parameters.keys();
		   while( keys.hasNext() ){
		       String key = keys.next();
		       params.put(key, parameters.optString(key));
		   }
		try {
			return HttpRequest.multipartUpload(url, params, "file",mediaPath,showPhoto);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// Reached when the upload throws; the exception message is logged.
		return false;
	}

	public static void deleteAppCacheDir() {
		// Removes the app cache tree and a TMPFOLDER directory at the storage root.
		deleteRecursive(new File(mAppCacheDir));	
		File tmpDir = new File(Environment.getExternalStorageDirectory().toString() + "/TMPFOLDER");
		deleteRecursive(tmpDir);
	}
	
	/**
	 * Children are removed first because File.delete cannot remove a non-empty directory; delete
	 * results are ignored, so failures go unreported.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
}
