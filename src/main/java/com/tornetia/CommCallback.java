/*
 * Declares the callbacks Comm uses to report each reply or error message for an action, and which
 * Activity they run on. EMPTY ignores both and returns no Activity, so it runs on the worker
 * thread.
 */
package com.tornetia;

import android.app.Activity;

import org.json.JSONObject;

public interface CommCallback
{
    public static CommCallback EMPTY = new CommCallback() {
        @Override
        public void onCommResponse(String action, JSONObject json)
        {}
        @Override
        public void onCommFailure(String action, String errorMsg)
        {}
		@Override
		public Activity getUiThreadRunner()
		{
			return null;
		}
    };
    
    public void onCommResponse(String action, JSONObject json);
    public Activity getUiThreadRunner();
    public void onCommFailure(String action, String errorMsg);
}
