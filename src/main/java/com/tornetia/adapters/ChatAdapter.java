/*
 * Binds chat message rows from a cursor into incoming or outgoing bubble layouts. Each row gets
 * the sender avatar, a delivery icon on outgoing rows, and an attachment thumbnail. The
 * constructor caches column indexes from the first cursor, and newView and getItemViewType pick
 * the layout from the incoming flag. bindView then fills every widget of the row, taking
 * thumbnails from a local file path first and otherwise from the attachment JSON, through the
 * cache or an async download. A static map of attachment URLs is filled during binding and read by
 * the click listener to open a video, an image or a map.
 */
package com.tornetia.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.tornetia.Data;
import com.tornetia.R;
import com.tornetia.activities.ImageViewActivity;
import com.tornetia.activities.VideoViewActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Message;
import com.tornetia.util.AttachmentUtil;
import com.tornetia.util.BitmapUtil;
import com.tornetia.util.FileUtil;
import com.tornetia.util.ThumbnailDownloader;
import com.tornetia.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends CursorAdapter{

	private static final String TAG = "ChatAdapter";

	/**
	 * Maps message id to attachment URL, written in bindView and read on thumbnail click; being
	 * static, it is shared by every instance of this adapter.
	 */
	private static Map<Long, String> mAttachmentUrls = new HashMap<Long, String>();
	
	private LayoutInflater mInflater;

	/**
	 * Set from outside through setOwnBitmap and setDestBitmap; while one is null, bindView leaves
	 * that avatar view as it is.
	 */
	private Bitmap mOwnPhoto;
	private Bitmap destPhoto;
	
	final int idCol, stampCol, contentCol, stateCol, incomingCol, dataCol, thumbCol;

	private Context mContext;

	private Data data;

	public ChatAdapter(Context context, Cursor c, boolean autoRequery, Data data) {
		super(context, c, autoRequery);
		this.mContext = context;
		if (context != null)
			mInflater = LayoutInflater.from(context);

		// Indexes are read once from the cursor given here, so the constructor needs a non-null
		// cursor and any cursor swapped in later must have the same columns; a missing column
		// yields -1.
		idCol = c.getColumnIndex("_id");
		stampCol = c.getColumnIndex("created");
		contentCol = c.getColumnIndex("content");
		stateCol = c.getColumnIndex("state");
		incomingCol = c.getColumnIndex("incoming");
		dataCol = c.getColumnIndex("data");
		thumbCol = c.getColumnIndex("thumb_path");
		this.data = data;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		final TextView textView = (TextView) view.findViewById(R.id.item_text);
		final TextView statusView = (TextView) view.findViewById(R.id.item_status);

		textView.setText("");
		statusView.setText("");

		final ImageView iconView = (ImageView) view.findViewById(R.id.thumbnail);
		final ImageView playIconView = (ImageView) view.findViewById(R.id.play_button);
		final ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
		final ImageView statusIcon = (ImageView) view.findViewById(R.id.status_icon);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		final boolean incoming = c.getInt(incomingCol) != 0;
		final long messageId = c.getLong(idCol);


		if (incoming) {
			if (destPhoto != null) {
				avatarView.setImageBitmap(destPhoto);
			}
		} else {
            if (mOwnPhoto != null) {
                avatarView.setImageBitmap(mOwnPhoto);
            }
        }

		final String text = c.getString(contentCol);
		textView.setText(text);
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE
				: View.VISIBLE);

		final long created = c.getLong(stampCol);
		final String status = Utils.stampToString2(created);

		// Check outgoing message state and change icon (2 = delivered, 3 = failed)
		final int messageState = c.getInt(stateCol);
		// Only outgoing rows have the icon. Other states, such as a message still being sent,
		// show none.
		if (!incoming) {
			if (messageState == Message.STATE_SUCCESS) {
				statusIcon.setImageResource(R.drawable.delivered);
			} else if (messageState == Message.STATE_FAILURE) {
				statusIcon.setImageResource(R.drawable.not_delivered);
			} else {
				statusIcon.setImageDrawable(null);
			}
		}


		statusView.setText(status);

		String thumbPath = c.getString(thumbCol);

		// Thumbnail and play overlay start hidden on every bind and the branches below reveal them
		// only when a bitmap is found, so a recycled row does not keep another message's image.
		iconView.setImageBitmap(null);
		iconView.setVisibility(View.GONE);

		playIconView.setImageBitmap(null);
		playIconView.setVisibility(View.GONE);

		String attDataStr = c.getString(dataCol);

		progressBar.setVisibility(View.GONE);

		JSONObject jsonData = null;
		String mimeType = null;
		// The data column holds attachment JSON; unparsable JSON is logged and treated like no
		// attachment, leaving jsonData and mimeType null.
		if (!TextUtils.isEmpty(attDataStr)) {
			try {
				jsonData = new JSONObject(attDataStr);
				mimeType = jsonData.optString("type");
			} catch (JSONException e) {
				Log.e(TAG, ""+e.getMessage());
			}
		}
		

		// Stays true until a local thumbnail is shown; only then is the remote thumbnail lookup
		// below skipped.
		boolean directBitmap = true;
		iconView.setTag(thumbPath);
		if (!TextUtils.isEmpty(thumbPath)) {
			
			Bitmap bitm;
			boolean video = false;
			// A video path is thumbnailed by BitmapUtil.createVideoThumbnail, and the video flag
			// adds the play overlay even when the JSON type is not a video.
			if (FileUtil.isVideo(thumbPath)) {
				bitm = BitmapUtil.createVideoThumbnail(thumbPath);
				video = true;
			} else {
				bitm = BitmapUtil.loadBitmapFromFileSystem(thumbPath, false);
			}

			if (bitm != null) {
				if (thumbPath.equals(iconView.getTag().toString())) {
					iconView.setImageBitmap(bitm);
					iconView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
	
					directBitmap = false;
					if (AttachmentUtil.isVideoAttachment(mimeType) || video) {
						playIconView.setImageResource(R.drawable.play_over_video);
						playIconView.setVisibility(View.VISIBLE);
						playIconView.bringToFront();
					}
				}
			}
			
		}

		// A row with a thumbnail path but no attachment JSON shows the spinner.
		if (jsonData == null && thumbPath != null)
			progressBar.setVisibility(View.VISIBLE);


		if (jsonData != null && directBitmap) {
			final String attUrl = jsonData.optString("thumb");
			// On a cache miss this starts a download and returns null, so the first bind shows the
			// spinner and a later bind, after the download filled the cache, shows the image.
			Bitmap attThumbBitm = getThumbnailBitmap(attUrl, messageId + "");
			// For message ids that CachingManager reports as failed downloads, the spinner is not
			// shown and the thumbnail view stays hidden.
			if (!CachingManager.containsFailedDownload(messageId+"")) {
				// don't show progress if cant download thumb  
				progressBar.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.INVISIBLE);
			}

			if (attThumbBitm != null) {
				iconView.setImageBitmap(attThumbBitm);
				iconView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				if (AttachmentUtil.isVideoAttachment(mimeType)) {
					playIconView.setImageResource(R.drawable.play_over_video);
					playIconView.setVisibility(View.VISIBLE);
					playIconView.bringToFront();
				}
			}

		}
		
		
		if (jsonData != null) {
			// The URL is stored on every bind because the listener keeps only the message id and
			// looks the URL up on click.
			mAttachmentUrls.put(messageId, AttachmentUtil.getAttachmentUrlFromDataString(attDataStr));
			// Only location attachments pass the JSON to the listener, since their coordinates are
			// read on click; video and image clicks need just the stored URL.
			if (AttachmentUtil.isLocationAttachment(mimeType))
				iconView.setOnClickListener(new onImageClickListener(messageId, mimeType, jsonData));
			else
				iconView.setOnClickListener(new onImageClickListener(messageId, mimeType));
		} else {
			// Rows without attachment JSON turn off clicks on the thumbnail, so a listener left
			// from an earlier bind of this recycled view does not fire.
			iconView.setClickable(false);
		}
	}

	/**
	 * Opens one message's attachment: a video or image goes to its viewer activity with the stored
	 * URL as extra_url, and anything else is opened as a geo URI when JSON data was given.
	 */
	private class onImageClickListener implements View.OnClickListener {

		private final long id;
		private String type;
		private JSONObject data;

		public onImageClickListener(long id, String type, JSONObject data) {
			this.id = id;
			this.type = type;
			this.data = data;
		}

		public onImageClickListener(long id, String type) {
			this.id = id;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (AttachmentUtil.isVideoAttachment(type)) {
				Intent videoIntent = new Intent(mContext, VideoViewActivity.class);
				videoIntent.putExtra("extra_url", mAttachmentUrls.get(id));
				mContext.startActivity(videoIntent);
			} else if (AttachmentUtil.isImageAttachment(type)){
				Intent imageIntent = new Intent(mContext, ImageViewActivity.class);
				imageIntent.putExtra("extra_url", mAttachmentUrls.get(id));
				mContext.startActivity(imageIntent);
			} else {
				if (data != null) {
					// Example: lat 1.5 and lng 2.5 give geo:1.5,2.5?q=1.5%2C2.5&z=16, a map query
					// at zoom 16 sent as ACTION_VIEW.
					double lat = Double.parseDouble(data.optString("lat"));
					double lng = Double.parseDouble(data.optString("lng"));
					String geoUri = "geo:" + lat + "," + lng;
				    Uri uri = Uri.parse(geoUri + "?q=" + Uri.encode(lat + "," + lng) + "&z=16");
				    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					mContext.startActivity(intent);
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Choosing the layout from the incoming flag matches getItemViewType, so the list only
		// hands back recycled views of the same bubble kind.
		final boolean isIncoming = cursor.getInt(incomingCol) != 0;
		View view = null;
		if(isIncoming){
			view = mInflater.inflate(R.layout.chat_list_item_incoming,
					parent, false);
		}else{
			view = mInflater.inflate(R.layout.chat_list_item_outgoing,
					parent, false);
		}
		
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
	    return cursor.getInt(incomingCol) != 0 ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
	private Bitmap getThumbnailBitmap(String url, String messageId) {
		Bitmap returnable = null;
		// The cache key is the decimal string of the URL's hashCode, and the downloader is given
		// the same key together with the message id.
		returnable = CachingManager.getAttachmentThumbnail(String.valueOf(url.hashCode()));
		if (returnable != null) {
			return returnable;
		}
		ThumbnailDownloader thumbDownloader = new ThumbnailDownloader(String.valueOf(url.hashCode()), data, messageId);
		thumbDownloader.execute(url);
		return returnable;
	}
	
	public void setOwnBitmap(Bitmap ownPhoto) {
		this.mOwnPhoto = ownPhoto;
	}
	
	public void setDestBitmap(Bitmap destPhoto) {
		this.destPhoto = destPhoto;
	}
}
