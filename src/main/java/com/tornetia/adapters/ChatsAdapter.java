/*
 * Shows one RecyclerView row per conversation with the contact's name, the time with a preview of
 * the last message, and the avatar. Each bind reads the cursor row, turns empty text into an
 * attachment label, resolves the name through the app data, and takes the avatar from an in-memory
 * LRU cache or starts a BitmapWorkerTask. The task reports back through onTaskFinished, which puts
 * the bitmap into the cache so later binds of the same number find it.
 */
package com.tornetia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.listeners.BitmapWorkerListener;
import com.tornetia.util.BitmapWorkerTask;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;
import com.tornetia.util.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsAdapter extends CursorRecyclerAdapter implements Constants, BitmapWorkerListener {

	private LayoutInflater mInflater;
	public LruCache<String, Bitmap> mMemoryCache;
	private App mApp;
	private Context mContext;

	public ChatsAdapter(Context ctx, Cursor c, App app) {
		super(c);
		mInflater = LayoutInflater.from(ctx);
		mApp = app;
		mContext = ctx;
		// Entries are weighed in kilobytes by sizeOf, so the limit from Utils.getCacheSize is
		// counted in kilobytes too.
		mMemoryCache = new LruCache<String, Bitmap>(Utils.getCacheSize()) {
			
			@Override  
		    protected int sizeOf(String key, Bitmap value) {  
		           return Utils.getByteCount(value) / 1024;  
		    }  
		}; 
	}

	@Override
	public void onBindViewHolderCursor(RecyclerView.ViewHolder holder,
	        Cursor cursor) {
			
			ChatListViewHolder tmpHolder = (ChatListViewHolder) holder;
			tmpHolder.createdTv.setText("");
			tmpHolder.displayNameTv.setText("");
			
			long created = cursor.getLong(cursor.getColumnIndex("created"));
			
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String attachment = cursor.getString(cursor.getColumnIndex("data"));
			// Messages with no text are previewed by their attachment kind, so the line reads as
			// the time, a dash and for example the photo label.
			if (TextUtils.isEmpty(content)) {
				content = getAttachmentMsg(attachment, mContext);
			}
			
			String buff = Utils.stampToString2(created);
			buff = buff + " - ";
			buff = buff+ content;
			tmpHolder.createdTv.setText(buff);
	
			String other = cursor.getString(cursor.getColumnIndex("other"));
			String displayName = "";
			// One fixed number gets a fixed display name instead of a lookup.
			if (!other.equals("15555550123")) {
				displayName = mApp.getData().findDisplayNameForDest(other);
				// Without a stored name the raw number is shown with a leading plus: 123 becomes
				// +123, while +123 is kept as is.
				if (displayName.length() <= 0) {
					displayName = other.startsWith("+") ? other : "+" + other;
				}
				tmpHolder.displayNameTv.setText(displayName);
			} else {
				tmpHolder.displayNameTv.setText("Tornetia");
			}
			
			// The avatar view is tagged with the number that the worker task also receives as its
			// key.
			tmpHolder.avatar.setTag(other);
			
			// The default avatar is set first so a recycled row does not show the previous
			// contact's picture while the task runs.
			tmpHolder.avatar.setImageResource(R.drawable.default_avatar);
			Bitmap avatar = getBitmapFromMemCache(other);
			if (avatar != null) {
				tmpHolder.avatar.setImageBitmap(avatar);
			} else {
				new BitmapWorkerTask(mApp, tmpHolder.avatar, mContext, this).execute(other);
			}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	        int viewType) {
	    // Inflate the custom layout
		Context context = parent.getContext();
	    LayoutInflater inflater = LayoutInflater.from(context);
	    // Every row uses the same layout, so viewType is not consulted.
	    View contactView = inflater.inflate(R.layout.list_item_4_avatar, parent, false);

	    // Return a new holder instance
	    ChatListViewHolder viewHolder = new ChatListViewHolder(contactView);
	    return viewHolder;
	}
	
	private String getAttachmentMsg(String attDataStr, Context ctx) {

    	JSONObject jsonData = null;
    	String mimeType = null;
    	
    	if (!TextUtils.isEmpty(attDataStr)) {
    		try {
    			jsonData = new JSONObject(attDataStr);
    			mimeType = jsonData.optString("type");
    		} catch (JSONException e) {
    			Log.e("getAttachmentMsg", e.getMessage());
    		}
    	}
    	
    	// Missing or unparsable data leaves mimeType null and gives an empty preview.
    	if (mimeType == null) return "";
    	
    	// Parsed JSON without a type is labelled as a location; video and image prefixes are
    	// compared lowercased, so VIDEO/MP4 also matches, and any other type such as audio/ogg is
    	// returned unchanged.
    	if (mimeType.equals("") && !TextUtils.isEmpty(attDataStr)) {
    		return ctx.getString(R.string.attachment_type_location);
    	} else if (mimeType.toLowerCase(Locale.getDefault()).startsWith("video")) {
    		return ctx.getString(R.string.attachment_type_video);
    	} else if (mimeType.toLowerCase(Locale.getDefault()).startsWith("image")) {
    		return ctx.getString(R.string.attachment_type_photo);
    	}
    	
    	return mimeType; 

    }
	
	/**
	 * Cache the views
	 */
	public static class ChatListViewHolder extends RecyclerView.ViewHolder {
		public TextView createdTv;
		public TextView displayNameTv;
	    public ImageView avatar;

	    public ChatListViewHolder(View itemView) {
	        // Stores the itemView in a public final member variable that can be used
	        // to access the context from any ViewHolder instance.
	        super(itemView);

	        createdTv = (TextView) itemView.findViewById(R.id.text2);
	        displayNameTv = (TextView) itemView.findViewById(R.id.text1);
	        avatar = (ImageView) itemView.findViewById(R.id.avatar);
	    }
	}


	@Override
	public void onTaskFinished(String dest, Bitmap result) {
		addBitmapToMemoryCache(dest, result);
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// Only the first bitmap for a key is kept; a later result for the same number does not
			// replace it.
			if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
	    }
	 
	    public Bitmap getBitmapFromMemCache(String key) {
	            return mMemoryCache.get(key);
	    }
	    
	    
		public int getCount() {
			return mCursor.getCount();
		}
}
