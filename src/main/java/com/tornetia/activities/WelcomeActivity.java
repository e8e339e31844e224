/*
 * Start screen with new and existing customer choices, each opening ThisMobileActivity with a
 * launch mode. The new customer button and the label both give mode 7, and existing customer gives
 * mode 6. Once login details exist, each resume skips straight to UserActivity.
 */
package com.tornetia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tornetia.R;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		findViewById(R.id.new_customer).setOnClickListener(this);
		findViewById(R.id.vox_label).setOnClickListener(this);
		findViewById(R.id.existing_customer).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning here after signing in moves on at once.
		if(getPrefs().hasLoginDetails()) {
			startActivity(new Intent(this, UserActivity.class));
			finish();
		}
	}
	
	protected void showThisMobileActivity(boolean welcome) {
		Intent intent = new Intent();
		intent.setClass(this, ThisMobileActivity.class);
		intent.putExtra("com.tornetia.IntentCmd", welcome ? 7 : 6);
		startActivity(intent);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.new_customer:
		case R.id.vox_label:
			showThisMobileActivity(true);
			break;
		case R.id.existing_customer:
			showThisMobileActivity(false);
			break;
		}
	}
}
