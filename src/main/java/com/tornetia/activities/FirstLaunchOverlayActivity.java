/*
 * Displays the first-launch overlay layout in a separate activity that finishes as soon as it
 * receives a touch event, returning to the screen beneath.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.tornetia.R;

/**
 * Shows the first launch overlay; any touch dismisses it.
 */
public class FirstLaunchOverlayActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_first_launch_overlay);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity finishes before the event is passed to the superclass, so the overlay
		// closes on the first event of the gesture.
		finish();
		
		return super.onTouchEvent(event);
	}
}
