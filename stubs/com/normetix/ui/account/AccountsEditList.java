/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's account list screen, opened from
 * Settings. It lists the stored SIP accounts (display name and account id).
 */
package com.normetix.ui.account;

import android.app.ListActivity;
import android.widget.ArrayAdapter;

import com.normetix.api.SipProfile;

import java.util.ArrayList;
import java.util.List;

public class AccountsEditList extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();
		List<String> rows = new ArrayList<String>();
		for (SipProfile p : SipProfile.getAllProfiles(this, false))
			rows.add(p.display_name + "  " + p.acc_id);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
