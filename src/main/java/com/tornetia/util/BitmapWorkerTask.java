/*
 * Loads a contact photo for one destination off the UI thread, rounds its corners and puts it in
 * an ImageView. The view is held weakly, and the bitmap is shown only if the view's tag still
 * equals the destination. The listener is told about every finish.
 */
package com.tornetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.listeners.BitmapWorkerListener;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;
	private Context mContext;
	public String dest = null;
	private BitmapWorkerListener mListener;
	private App mApp;

	public BitmapWorkerTask(App app, ImageView imageView, Context context, BitmapWorkerListener listener) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		mContext = context;
		mListener = listener;
	    mApp = app;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// params[0] is the destination; it is kept in a field because onPostExecute compares it
		// with the view's tag.
		dest = params[0];
		String contactPhotoPath;
        contactPhotoPath = FileUtil.getUserPhotoPathFromURI(mContext,	Uri.parse(mApp.getContactsHelper().getContactPhotoUriForDest(mContext,
                 dest, false)));
		if (TextUtils.isEmpty(contactPhotoPath)) {
			return null;
		}
		// Loads the 160 px thumbnail and rounds it with a 50 px corner radius.
		return BitmapUtil.getRoundedCornerBitmap(BitmapUtil.loadBitmapFromFileSystem(contactPhotoPath, false),50);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageResource(R.drawable.default_avatar);
			// A view reused for another destination keeps the default avatar; the tag must be set,
			// because getTag() is dereferenced.
			if (dest.equals(imageView.getTag().toString())) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.default_avatar);
			}
		} 
		// Called even when the view is gone or the bitmap is null, so the listener sees failures
		// as a null bitmap.
		mListener.onTaskFinished(dest, bitmap);

	}
}
