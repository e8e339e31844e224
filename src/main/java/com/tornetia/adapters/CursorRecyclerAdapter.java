package com.tornetia.adapters;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor, one row per cursor row, in the way CursorAdapter works for
 * lists. A requery of the cursor refreshes the list. Filtering runs the FilterQueryProvider on a
 * background thread and swaps in the cursor it returns.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

	protected Cursor mCursor;
	/** False once the cursor was deactivated or closed; the list is then empty. */
	private boolean mDataValid;
	private FilterQueryProvider mFilterQueryProvider;
	private Filter mFilter;
	private boolean mAutoRequery;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mDataValid = false;
			notifyDataSetChanged();
		}
	};

	private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mAutoRequery && mCursor != null && !mCursor.isClosed()) {
				mCursor.requery();
			}
		}
	};

	public CursorRecyclerAdapter(Cursor c) {
		this(c, false);
	}

	/**
	 * The cursor may be null, e.g. until a loader delivers one. With autoRequery, a change the
	 * cursor's provider notifies requeries the cursor, as in CursorAdapter.
	 */
	public CursorRecyclerAdapter(Cursor c, boolean autoRequery) {
		mCursor = c;
		mDataValid = c != null;
		mAutoRequery = autoRequery;
		if (c != null) {
			c.registerDataSetObserver(mDataSetObserver);
			c.registerContentObserver(mChangeObserver);
		}
	}

	/** Binds the row the cursor has been moved to. */
	public abstract void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		onBindViewHolderCursor(holder, mCursor);
	}

	@Override
	public int getItemCount() {
		return mDataValid ? mCursor.getCount() : 0;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Puts in a new cursor and returns the old one, which is not closed. Returns null when the
	 * cursor is the same.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		if (oldCursor != null) {
			oldCursor.unregisterDataSetObserver(mDataSetObserver);
			oldCursor.unregisterContentObserver(mChangeObserver);
		}
		mCursor = newCursor;
		mDataValid = newCursor != null;
		if (newCursor != null) {
			newCursor.registerDataSetObserver(mDataSetObserver);
			newCursor.registerContentObserver(mChangeObserver);
		}
		notifyDataSetChanged();
		return oldCursor;
	}

	/** Puts in a new cursor and closes the old one. */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
		mFilterQueryProvider = filterQueryProvider;
	}

	/** Without a FilterQueryProvider the current cursor is kept. */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (mFilterQueryProvider != null) {
			return mFilterQueryProvider.runQuery(constraint);
		}
		return mCursor;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					Cursor cursor = runQueryOnBackgroundThread(constraint);
					FilterResults results = new FilterResults();
					if (cursor != null) {
						results.count = cursor.getCount();
						results.values = cursor;
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					Cursor cursor = (Cursor) results.values;
					if (cursor != null && cursor != mCursor) {
						changeCursor(cursor);
					}
				}
			};
		}
		return mFilter;
	}
}
