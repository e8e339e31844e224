package com.tornetia.activities;

import com.tornetia.dialogs.CallModeDialogFragment;

/**
 * Base of the screens that host fragments and dialog fragments: BaseActivity plus the call-mode
 * dialog, which the dialpad, contacts and call-history fragments open through their host.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

	public void showCallModeDialog() {
		new CallModeDialogFragment().show(getSupportFragmentManager(), "callMode");
	}
}
