/*
 * Shows the dialer's first-launch overlay layout as its own activity and closes it on the first
 * touch event that reaches the activity.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.tornetia.R;

/**
 * Shows the dialer first launch overlay; any touch dismisses it.
 */
public class DialerOverlayActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dialer_first_launch_overlay);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finishing happens on the first event of the gesture, usually the down event, so later
		// events of that gesture reach whatever lies underneath.
		finish();
		
		return super.onTouchEvent(event);
	}
}
