/*
 * Binds call history rows from a cursor into recycled view holders, showing contact name, date,
 * time, status, minutes, cost and an avatar. Formatted dates and times are kept in maps keyed by
 * stamp, so repeated stamps are formatted once. Avatars come from a memory cache keyed by
 * destination number; on a miss a BitmapWorkerTask loads one and reports back through
 * onTaskFinished, which stores it for later binds.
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
import com.tornetia.db.Call;
import com.tornetia.listeners.BitmapWorkerListener;
import com.tornetia.util.BitmapWorkerTask;
import com.tornetia.util.Utils;

import java.util.HashMap;

public class CallHistoryAdapter extends CursorRecyclerAdapter implements BitmapWorkerListener {

	private HashMap<Long, String> dateToString = new HashMap<Long, String>();
	private HashMap<Long, String> timeToString = new HashMap<Long, String>();
	private App mApp;
	private Context mContext;
	public LruCache<String, Bitmap> mMemoryCache;

	public CallHistoryAdapter(Context context, Cursor c, boolean autoRequery, App app) {
		super(c);
		mApp = app;
		mContext = context;
		// Entries are sized in kilobytes, so the limit from Utils.getCacheSize is counted in
		// kilobytes too.
		mMemoryCache = new LruCache<String, Bitmap>(Utils.getCacheSize()) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
					return Utils.getByteCount(bitmap) / 1024;
				}
		};
	}

	@Override
	public void onBindViewHolderCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
			// Holders are reused, so every text is cleared first so that fields a status leaves
			// unset don't keep the previous row's values.
			HistoryListViewHolder holder = (HistoryListViewHolder) viewHolder;
			holder.nameTv.setText(getDestContactName(cursor));
			holder.dateTv.setText("");
			holder.timeTv.setText("");
			long stamp = cursor.getLong(cursor.getColumnIndex("stamp"));
			String date = getStampDate(stamp);
			String time = getStampTime(stamp);
			// When no time text is made, the date goes in the time view and the date view stays
			// empty.
			if (TextUtils.isEmpty(time) == false) {
				holder.timeTv.setText(time);
				holder.dateTv.setText(date);
			} else {
				holder.timeTv.setText(date);
			}

			holder.minsTv.setText("");
			holder.costTv.setText("");
			holder.statusTv.setText("");

			int status = cursor.getInt(cursor.getColumnIndex("status"));
			// Only status 1 shows minutes and cost; 2, 3 and 4 have their own labels, and any
			// other value shows as failed.
			switch (status) {
			case 1:
				holder.statusTv.setText(R.string.call_status_answer);
				holder.minsTv.setText(String.format(mContext.getResources().getString(R.string.min),
						cursor.getString(cursor.getColumnIndex("mins"))));
				holder.costTv.setText(String.format(mContext.getResources().getString(R.string.cost),
						cursor.getString(cursor.getColumnIndex("cost"))));
				break;
			case 2:
				holder.statusTv.setText(R.string.call_status_no_answer);
				break;
			case 3:
				holder.statusTv.setText(R.string.call_status_failed);
				break;
			case 4:
				holder.statusTv.setText(R.string.call_status_canceled);
				break;
			default:
				holder.statusTv.setText(R.string.call_status_failed);
				break;
			}

			String number = cursor.getString(cursor.getColumnIndex("dest"));
			holder.avatar.setTag(number);
			// The default avatar shows until a cached or loaded bitmap replaces it.
			holder.avatar.setImageResource(R.drawable.default_avatar);
			Bitmap avatarBitmap = getBitmapFromMemCache(number);
			if (avatarBitmap != null) {
				holder.avatar.setImageBitmap(avatarBitmap);
			} else {
				// Runs only on a cache miss; its result is cached through onTaskFinished.
				BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(mApp, holder.avatar, mContext, this);
				bitmapWorkerTask.execute(number);
			}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_call_history, parent, false);
		return new HistoryListViewHolder(view);
	}

	private static class HistoryListViewHolder extends RecyclerView.ViewHolder {

		public TextView nameTv;
		public TextView statusTv;
		public TextView dateTv;
		public TextView minsTv;
		public TextView costTv;
		public TextView timeTv;
		public ImageView avatar;

		public HistoryListViewHolder(View itemView) {
			super(itemView);
			nameTv = (TextView) itemView.findViewById(R.id.name);
			statusTv = (TextView) itemView.findViewById(R.id.status);
			dateTv = (TextView) itemView.findViewById(R.id.date);
			minsTv = (TextView) itemView.findViewById(R.id.duration);
			costTv = (TextView) itemView.findViewById(R.id.cost);
			timeTv = (TextView) itemView.findViewById(R.id.time);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
		}
	}

	/**
	 * Prefers a known display name for the destination and otherwise falls back to the destination
	 * string built by Call.
	 */
	private String getDestContactName(Cursor cursor) {
		String destinationNumber = cursor.getString(cursor.getColumnIndex("dest"));
		String displayName = mApp.getData().findDisplayNameForDest(destinationNumber);
		return (TextUtils.isEmpty(displayName) == false) ? displayName : Call.getDestString(destinationNumber);
	}

	private String getStampDate(long stamp) {
		String date = dateToString.get(stamp);
		if (date == null) {
			date = Utils.getDateFromStamp(stamp);
			dateToString.put(stamp, date);
		}
		return date;
	}

	private String getStampTime(long stamp) {
		String time = timeToString.get(stamp);
		if (time == null) {
			time = Utils.getTimeFromStamp(stamp);
			timeToString.put(stamp, time);
		}
		return time;
	}

	@Override
	public void onTaskFinished(String number, Bitmap bitmap) {
		addBitmapToMemoryCache(number, bitmap);
	}

	/**
	 * Null keys or bitmaps are ignored, and an existing entry is kept rather than replaced.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
