package com.tornetia.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.tornetia.R;
import com.tornetia.Ringer;
import com.tornetia.WakeLocker;
import com.tornetia.util.Log;

import java.util.List;

/**
 * Incoming-call prompt launched from a push. Answering passes the reply SIP URI to a call intent
 * for the "Tornetia" SIP profile.
 */
public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "IncCall";

	private Button answer;
	private Button reject;
	private TextView info;
	private Ringer ringer;
	private String uri;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags let the window appear over the lock screen and turn the screen on.
		int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setFlags(flags,	flags);
		// Full width, height wraps the content
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		setContentView(R.layout.incoming_call);

		answer = (Button)findViewById(R.id.call_answer);
		reject = (Button)findViewById(R.id.call_reject);
		info = (TextView)findViewById(R.id.call_info);
		answer.setOnClickListener(this);
		reject.setOnClickListener(this);
		ringer = new Ringer(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		Intent i = getIntent();
		String senderName = i.getStringExtra("com.tornetia.IntentCmdParam");
		uri = i.getStringExtra("com.tornetia.IntentDest");
		Log.v(TAG, "Show Incoming call from " + senderName + ". Reply SIP URI: " + uri);
		info.setText(String.format(getString(R.string.is_calling), senderName));
		ringer.playRinging();
		
        // The prompt closes itself after 30000 ms. onStop then stops the ringer and releases the
        // wake lock.
        info.postDelayed(new Runnable () {
        		public void run() {
        			try {
	    				finish();	// Programmatically finish() activity after the timeout
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
        		}
        }, 30000);	// Timeout 30 sec
	}

	@Override
	public void onStop() {
		super.onStop();
		ringer.stop();
		// Releases the wake lock GCMIntentService acquires before starting this activity.
		WakeLocker.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Re-enables the keyguard the push disabled before starting this activity.
		WakeLocker.reenableKeyguard();
	}

	@Override
	public void onClick(View v) {
		// Both buttons stop the ringer and close the prompt. Only answer may start a call.
		ringer.stop();
		if (v == answer) {
			SipProfile acc = findTornetiaSipAccount();
			// A call starts only if a profile named "Tornetia" exists with a positive id. Otherwise
			// answering just closes the prompt.
			if (acc != null && acc.id > 0) {
				Intent it = new Intent(Intent.ACTION_CALL);
				// setPackage limits the call intent to the com.tornetia package.
				it.setPackage("com.tornetia");
				Uri callUri = SipUri.forgeSipUri("csip", uri);
				Log.v(TAG, "NormeTix UriToCall: "+callUri);
				it.setData(callUri);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("acc_id", acc.id);
				it.putExtra("fallback_behavior", 1);
				startActivity(it);
			}
		}
		finish();
	}

	/**
	 * Find and return Tornetia SipProfile
	 */
	private SipProfile findTornetiaSipAccount() {
		// Profiles are matched by display name, and the first match wins.
		List<SipProfile> list = SipProfile.getAllProfiles(this, false);
		for (int i = 0; i < list.size(); i++) {
			SipProfile acc = list.get(i);
			Log.v(TAG, "ExistSipProfile dn='" + acc.display_name + "' wizard='" + acc.wizard + "' id='" + acc.id + "'");
			if ("Tornetia".equals(acc.display_name)) {
				return acc;
			}
		}
		return null;
	}

}
