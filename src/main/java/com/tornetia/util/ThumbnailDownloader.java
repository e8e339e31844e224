/*
 * Resolves a message's thumbnail on a background thread and publishes it on the UI thread. If a
 * cached file for the caching key loads from the thumbnail directory, its path is reused;
 * otherwise the image is downloaded there. A null path marks the message as a failed download.
 * Otherwise the file is decoded. The local path is stored in Data only if decoding succeeds, but
 * the bitmap, even null, is handed to CachingManager.
 */
package com.tornetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tornetia.Data;
import com.tornetia.caching.CachingManager;

public class ThumbnailDownloader extends AsyncTask<String, Object, String> {

	private String mCachingKey;
	private Data data;
	private String messageId;
	
	public ThumbnailDownloader(String cachingKey,Data data,String messageId){
		super();
		mCachingKey = cachingKey;
		this.data = data; 
		this.messageId = messageId;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String url = params[0];

		if(BitmapUtil.loadBitmapFromFileSystem(mCachingKey,Utils.mThumbCacheDir) != null){			
			// Same path that BitmapUtil reads from: directory plus key plus ".jpg".
			return Utils.mThumbCacheDir+mCachingKey+".jpg";
		}else{			
			return BitmapUtil.downloadBitmap(url,mCachingKey,Utils.mThumbCacheDir,true);	
		}
	}

	@Override
	protected void onPostExecute(String path) {
		if(path == null){
			CachingManager.addToFailedDownloads(messageId);
			return;
		}
		// Get the bitmap
		Bitmap bitmap = BitmapFactory.decodeFile(path);

		if(bitmap != null){
			data.updateThumbLocalPath(messageId, path);
		}

		// Runs even when decoding failed, so the cache entry may be set to null.
		CachingManager.setAttachmentThumbnail(String.valueOf(mCachingKey), bitmap);
		super.onPostExecute(path);
	}
}
