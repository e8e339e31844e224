/*
 * Base for the app's activities: it ties each one to the application object and an ActivityHelper,
 * keeps it in ActivityStack between create and destroy, and opens and closes an Analytics session
 * on start and stop. Server callbacks, activity results and dialog creation are handed to the
 * helper. A JSON reply for "callthrough" whose action carries a non-empty call_local_did also
 * places a phone call.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.Comm;
import com.tornetia.CommCallback;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.ActivityStack;
import com.tornetia.util.Constants;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements CommCallback, Constants {

	protected App app;
	protected ActivityHelper helper;

	protected JSONObject mRates;

	protected void onCreate(Bundle savedInstanceState) {
		// app and helper are set before super.onCreate, so code run from within it already sees
		// them.
		app = (App)getApplication();
		helper = new ActivityHelper(this, app);
		super.onCreate(savedInstanceState);
		// The last one added counts as the running activity (ChatFragment reads it).
		ActivityStack.addToStack(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStack.removeFromStack(this);
		super.onDestroy();
	}

	@Override
	protected void onStart(){
		super.onStart();
		Analytics.onStartSession(this);
	}

	@Override
	protected void onStop(){
		Analytics.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the helper; super.onActivityResult is not called.
		helper.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        return helper.onCreateDialog(id);
    }

	public void onCommFailure(String src, String error) {
		helper.onCommFailure(src, error);
	}

	public void onCommResponse(String src, JSONObject response) {
		helper.onCommResponse(src, response);

        JSONObject action = response.optJSONObject("action");
        if (action != null) {
            if ("callthrough".equals(src)) {
                // With a null fallback, optString returns null when the field is absent, hence
                // both the null and the length check.
                String number = action.optString("call_local_did", null);
                if (number != null && number.length() > 0) {
                    helper.makePhoneCall(number);
                }
            }
        }
	}

	void onConfirmDialogApproved() {
		// default action is to do nothing
		// some activities may override this, as appropriate
	}

	public Prefs getPrefs() {
		return app.getPrefs();
	}

	public Comm getComm() {
		return app.getComm();
	}

	public ActivityHelper getHelper() {
		return helper;
	}

	public App getApp() {
		return app;
	}

    // workaround: store a dummy value in the saved state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed entry means the Bundle handed to super is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
        super.onSaveInstanceState(outState);
    }

	@Override
	public Activity getUiThreadRunner() {
		// The activity itself is handed back as the runner for this CommCallback.
		return this;
	}

}
