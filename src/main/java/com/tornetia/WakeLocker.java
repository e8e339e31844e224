package com.tornetia;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on for an incoming call. It is acquired before the
 * incoming call screen starts and released when that screen stops.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	/** A lock still held from an earlier call is released first. */
	@SuppressWarnings("deprecation")
	public static void acquire(Context ctx) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "tornetia:WakeLock");
		wakeLock.acquire();
	}

	/** Does nothing when no lock is held. */
	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
