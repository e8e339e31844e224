/*
 * Builds rate-request batches for contacts and calls, converts credits and a rate into minutes,
 * and decodes contact photos from the contacts provider. Photos are read in two passes over the
 * same URI: first the size, then a decode with a power-of-two sample size.
 */
package com.tornetia.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tornetia.db.Call;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtil {

	private static final String TAG = ContactUtil.class.getSimpleName();
	
	public static int getMinutesForRate(double credits, String rate){
		int minutes = 0;
		try {
			// With credits above zero this is 100 * rate / credits, so credits 50 and rate "0.5"
			// give 1; credits of zero or less give 120, and an unparseable rate leaves 0.
			minutes = (int) (credits > 0 ? 100 * Double.parseDouble(rate) / credits : 120);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return minutes;
	}
	
	public static JSONArray getContactsBatchArray(Contact contact, String origin) {
		JSONArray batchArray = new JSONArray();
		
		for (ContactItem ci : contact.items) {
			//ignore ims
			if (!ci.isPhone() && !ci.isVoip()) {
				continue;
			}
			JSONObject rec = new JSONObject();
			try {
				rec.put("m", "get_rates");
				rec.put("orig", origin);
				rec.put("dest", ci.value);
				batchArray.put(rec);
			} catch (JSONException ex) {
				Log.e(TAG, ex.toString());
			}			
		}
		return batchArray;
	}
	

	/**
	 * Builds the same get_rates record as getContactsBatchArray, always exactly one, for the
	 * call's destination.
	 */
	public static JSONArray getCallsBatchArray(Call call, String origin) {
		JSONArray batchArray = new JSONArray();
		JSONObject rec = new JSONObject();
		try {
			rec.put("m", "get_rates");
			rec.put("orig", origin);
			rec.put("dest", call.dest);
			batchArray.put(rec);
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}			
		return batchArray;
	}
	
    public static Bitmap loadContactPhoto(ContentResolver cr, long id, boolean hiRes) {
        return loadAndDecode(cr, id, hiRes);
    }
   

    private static Bitmap loadAndDecode(ContentResolver contentResolver, long contactId, boolean hiRes) {

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, hiRes);
        if (stream == null) {
            return null;
        }
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, and it consumes the stream, so a second
			// stream is opened below for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			int maxPreferredSize = hiRes ? 320 : 70;
			int scale = 1;
			// power-of-two sample size that brings the larger side close to the preferred size
			if (options.outHeight > maxPreferredSize || options.outWidth > maxPreferredSize) {
				// Rounds log2(largest side / preferred size) to an integer; for a 640 x 480
				// thumbnail with the 70 px target, log2(640 / 70) is about 3.19, which rounds to 3
				// and gives scale 8, so it decodes as 80 x 60.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(maxPreferredSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, hiRes);
			if (stream == null) {
			    return null;
			}
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG +" decodeFile", e.getMessage());
		}
		
		return bitmap;
    }
}
