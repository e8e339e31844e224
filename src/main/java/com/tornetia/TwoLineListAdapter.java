/*
 * Feeds a ListView with two-line rows built from parallel command and message arrays, keeping an
 * enabled flag per row and a running count of enabled rows. Changing a flag does not redraw the
 * list. run() calls notifyDataSetChanged, so the refresh can be posted wherever a Runnable is
 * accepted.
 */
package com.tornetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TwoLineListAdapter extends BaseAdapter implements Runnable {

	private boolean[] enabled;
	private int numEnabled;
	protected LayoutInflater inflater;
	protected CharSequence[] cmds;
	protected CharSequence[] msgs;
	
	public TwoLineListAdapter(Context context, CharSequence[] commands, CharSequence[] messages) {
		inflater = LayoutInflater.from(context);
		init(commands, messages);
	}

	protected void init(CharSequence[] commands, CharSequence[] messages) {
		if (commands != null || messages != null) {
			CharSequence[] m = messages;
			// Passing only commands gives an array of nulls of the same length, so getView's
			// msgs[position] stays in range.
			if (commands != null && messages == null) {
				m = new String[commands.length];
			}
			cmds = commands;
			msgs = m;
			enabled = new boolean[cmds.length];
			for (int i = 0; i < enabled.length; ++i) {
				enabled[i] = true;
			}
			numEnabled = enabled.length;
		}
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return cmds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled[position];
	}

	/**
	 * The count changes only when the flag actually flips; with numEnabled at 3, disabling row 1
	 * twice leaves it at 2.
	 */
	public void setEnabled(int position, boolean enable) {
		if (enabled[position] != enable) {
			numEnabled += (enable ? +1 : -1);
			enabled[position] = enable;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// Recycled rows have both text lines and enabled states overwritten, so nothing carries
		// over from an earlier position.
		TextView t1 = (TextView) convertView.findViewById(android.R.id.text1);
		t1.setText(cmds[position]);
		t1.setEnabled(enabled[position]);
		TextView t2 = (TextView) convertView.findViewById(android.R.id.text2);
		t2.setText(msgs[position]);
		t2.setEnabled(enabled[position]);
		return convertView;
	}
	
	public void run() {
		notifyDataSetChanged();
	}
}
