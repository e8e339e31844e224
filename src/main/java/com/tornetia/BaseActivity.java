/*
 * Base for activities that hand dialog building, activity results and server callbacks to an
 * ActivityHelper, and that open and close an analytics session on start and stop.
 */
package com.tornetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONObject;

public abstract class BaseActivity extends SherlockActivity implements CommCallback, Constants {
	private static final String TAG = "BAct";
	
	protected ActivityHelper helper;
	protected App app;

	protected void onCreate(Bundle savedInstanceState) {
		app = (App) getApplication();
		// Built before super.onCreate, because restoring managed dialogs from saved state calls
		// onCreateDialog, which needs the helper.
		helper = new ActivityHelper(this, app);
		super.onCreate(savedInstanceState);
	}
	
	protected void onStart() {
		super.onStart();
		Analytics.onStartSession(this);
	}
	
	protected void onStop() {
		Analytics.onEndSession(this);
		super.onStop();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		helper.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Every id goes to the helper; subclasses can override to build their own dialogs first.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		if (result == null) {
			result = helper.onCreateDialog(id);
		}
		
		return result;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		helper.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Notifies subclass that the user has approved a confirm dialogue.
	 */
	void onConfirmDialogApproved() {
		// Subclasses could implement as needed.
	}
	
    
	// ===========================================
	// Callbacks from Comm
	// ===========================================

	public Activity getUiThreadRunner() {
		return BaseActivity.this;
	}

	public void onCommFailure(String reqCode, String errmsg) {
		// Forwarded so the shared handling hides progress and shows the error.
		helper.onCommFailure(reqCode, errmsg);
	}

	public void onCommResponse(String reqCode, JSONObject jresp) {
		// Forwarded so progress is hidden and any status string is toasted.
		helper.onCommResponse(reqCode, jresp);
	}
	
	// *******************************************************************
	// Utility Methods
	// *******************************************************************
	
	protected Prefs getPrefs() {
		return app.getPrefs();
	}
	
	protected Comm getComm() {
		return app.getComm();
	}
}
