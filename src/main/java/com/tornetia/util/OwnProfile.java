/*
 * Looks up the device owner's profile in the contacts provider and takes either its full photo URI
 * or its thumbnail URI. The image is then decoded through FileUtil and saved as the user photo in
 * the users cache directory, and the saved path is returned.
 */
package com.tornetia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Profile;

import androidx.core.content.ContextCompat;

/**
 * Gets user photo from Profile.
 */
public class OwnProfile {
    /**
     * In both projections the photo URI is the fourth column (index 3), so the cursor read below
     * works for either choice.
     */
    private static String [] mOwnPhotoProjection =
    {
        Profile._ID,
        Profile.DISPLAY_NAME_PRIMARY,
        Profile.LOOKUP_KEY,
        Profile.PHOTO_URI
    };

    private static String [] mOwnPhotoThumbProjection =
    {
        Profile._ID,
        Profile.DISPLAY_NAME_PRIMARY,
        Profile.LOOKUP_KEY,
        Profile.PHOTO_THUMBNAIL_URI
    };

    /**
     * @param original true - original photo, else - thumbnail photo
     * @return path of the photo in the users cache directory, "" if profile access is unavailable
     */
	public static String getOwnPhotoPath(Context context, boolean original) {
	    // Before API 14, and when READ_CONTACTS has not been granted, "" is returned rather than
	    // null.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        return "";
        }
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        Cursor cur = context.getContentResolver().query(Profile.CONTENT_URI,
                original ? mOwnPhotoProjection : mOwnPhotoThumbProjection,
				null, null, null);

        // photoPath stays null when there is no profile row, the row has no photo, or the image
        // cannot be opened or decoded.
        String photoPath = null;
		if (null != cur  &&  cur.moveToFirst()) {
            String photoUri = cur.getString(3);
            if (null != photoUri) {
                photoPath = FileUtil.getUserPhotoPathFromURI(context, Uri.parse(photoUri));
			}
		}
		if (null != cur)
			cur.close();
		
		return photoPath;
	}
}
