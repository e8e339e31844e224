/*
 * Base for the app's tab screens. It sets up the App reference and an ActivityHelper when the
 * activity is created. Activity results, dialog creation and preparation, and network callbacks
 * are all forwarded to that helper. Analytics sessions are opened on start and closed on stop.
 */
package com.tornetia;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class BaseTabActivity extends TabActivity implements CommCallback, Constants {
	protected App app;
	protected ActivityHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate, so they are already set by the time it
		// runs.
		app = (App)getApplication();
		helper = new ActivityHelper(this, app);

		super.onCreate(savedInstanceState);
	}

    @Override 
    protected void onStart() {
    	super.onStart();
   		Analytics.onStartSession(this);
    }
 
    @Override 
    protected void onStop() {
   		Analytics.onEndSession(this);
   		super.onStop();
    }


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		helper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// d is always null at the check, so every dialog comes from the helper unless a subclass
		// overrides this method.
		Dialog d = null;

		if (d == null)
			d = helper.onCreateDialog(id);

		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		helper.onPrepareDialog(id, d);
	}

	@Override
	public Activity getUiThreadRunner() {
		return this;
	}

	@Override
	public void onCommFailure(String action, String msg) {
		helper.onCommFailure(action, msg);
	}

	@Override
	public void onCommResponse(String action, JSONObject jobj) {
		helper.onCommResponse(action, jobj);
	}

	/**
	 * An empty hook that subclasses can override.
	 */
	void onConfirmDialogApproved() { }

	protected Prefs getPrefs() { return app.getPrefs(); }
	protected Comm getComm() { return app.getComm(); }

}
