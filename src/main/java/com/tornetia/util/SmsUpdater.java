/*
 * Lazily created singleton holding the chats adapter and fragment given to setAdapter; update()
 * requeries the adapter's cursor and notifies the adapter on the fragment activity's UI thread.
 * update() does nothing until both are set and the fragment has an activity.
 */
package com.tornetia.util;

import com.tornetia.adapters.ChatsAdapter;
import com.tornetia.fragments.ChatsFragment;

/**
 * Singleton that refreshes the chats list on SMS updates.
 */
public class SmsUpdater {
	private static SmsUpdater INSTANCE = null;
	private ChatsAdapter adapter;
	private ChatsFragment fragment;
	
	public static SmsUpdater getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SmsUpdater();
		}
		return INSTANCE;
	}
	
	public void update() {
		if (adapter != null && fragment != null && fragment.getActivity() != null) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The cursor is re-read inside the runnable, as it may have changed between
					// posting and running.
					if(adapter.getCursor() != null) {
						adapter.getCursor().requery();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	public void setAdapter(ChatsAdapter adapter, ChatsFragment frag) {
		// Writes go to the shared instance, so a later call replaces the earlier adapter and
		// fragment.
		this.INSTANCE.adapter = adapter;
		this.INSTANCE.fragment = frag;
	}
	
}
