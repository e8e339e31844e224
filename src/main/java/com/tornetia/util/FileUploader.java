/*
 * Uploads a local file in the background in two steps, first to a bucket and then to an endpoint,
 * each described by a JSON object. It then reports the result to a listener and shows a toast on
 * failure. For videos the listener also gets a cache path built from the endpoint and key.
 */
package com.tornetia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tornetia.R;
import com.tornetia.listeners.AsyncTaskListener;

import org.json.JSONObject;

public	class FileUploader extends AsyncTask<JSONObject, Object, Boolean> {
		
	private Context mContext;
	private AsyncTaskListener mTaskListener;
    private String fileName;
    private String mSourceFilePath;
	
	public FileUploader(String sourceFilePath, AsyncTaskListener listener, Context context) {
		this.mSourceFilePath = sourceFilePath;
		this.mTaskListener = listener;
		this.mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(JSONObject... params) {
		// execute must get two objects: bucket info first, then endpoint info containing a
		// "params" object.
		JSONObject bucketInfo = params[0];
		JSONObject endPointInfo = params[1];
		fileName = endPointInfo.optString("endpoint") + endPointInfo.optJSONObject("params").optString("key");
		// The endpoint upload runs only after the bucket upload succeeds; either failure makes the
		// result false.
		boolean result = Utils.uploadFile(mSourceFilePath, bucketInfo, true);
		if (result) {
			result = Utils.uploadFile(mSourceFilePath, endPointInfo, false);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (FileUtil.isVideo(mSourceFilePath)) {			
			// The cache name comes from the hash of endpoint + key, giving a stable .mp4 path
			// under the video cache directory.
			fileName = Utils.mVideosCacheDir + fileName.hashCode() +".mp4";
			mTaskListener.onTaskFinished(result, fileName);
		} else {
			mTaskListener.onTaskFinished(result, null);
		}		
		if (!result && mContext != null) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.attachment_err_msg), Toast.LENGTH_LONG).show();
		}		
	}	
}
