package com.tornetia.activities;

import com.tornetia.fragments.CallHistoryItemFragment;
import com.tornetia.fragments.ViewContactFragment;

/**
 * Hosts CallHistoryItemFragment, which reads the call's row id from this activity's intent
 * (App.showCallHistoryItem). The fragment extends the view-contact one, so this screen is the
 * view-contact screen with that fragment.
 */
public class CallHistoryItemActivity extends ViewContactActivity {

	@Override
	protected ViewContactFragment newFragment() {
		return new CallHistoryItemFragment();
	}
}
