package com.tornetia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tornetia.R;
import com.tornetia.fragments.BaseFragment;

import java.util.List;

/**
 * The main screen's pages, in the order of UserActivity's tabs: dialpad, chats, contacts, call
 * history. Pages get setUserVisibleHint as they come into and out of view.
 */
public class FragmentsPagerAdapter extends FragmentPagerAdapter {

	private static final int[] TAB_ICONS = {
			R.drawable.ic_tab_call, R.drawable.ic_tab_msg, R.drawable.ic_tab_contacts, R.drawable.ic_tab_log2 };
	private static final int[] TAB_LABELS = {
			R.string.user_tab_dialer, R.string.user_tab_chats, R.string.user_tab_contacts, R.string.user_tab_call_history };

	private Context mContext;
	private List<BaseFragment> mFragments;

	@SuppressWarnings("deprecation")
	public FragmentsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	public void setFragments(List<BaseFragment> fragments) {
		mFragments = fragments;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}

	/** The custom view of tab i: its icon above its label. */
	public View getTabView(int i) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.tab_fragments_pager, null);
		((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(TAB_ICONS[i]);
		((TextView) view.findViewById(R.id.tab_label)).setText(TAB_LABELS[i]);
		return view;
	}
}
