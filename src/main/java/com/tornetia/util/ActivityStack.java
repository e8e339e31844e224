/*
 * Keeps a shared, static list of activities that callers add and remove themselves, and reads the
 * last added one as the current activity.
 */
package com.tornetia.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
	public static List<Activity> mActivityStack = new ArrayList<Activity>();

	public static void addToStack(Activity activity) {
		mActivityStack.add(activity); 
	}
	
	public static void removeFromStack(Activity activity) {
		mActivityStack.remove(activity);
	}
	
	public static Activity getCurrentRunningActivity() {
		// The last element is the most recently added activity; an empty list makes get throw
		// IndexOutOfBoundsException.
		return mActivityStack.get(mActivityStack.size() - 1);
	}
}
