package com.tornetia;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on for an incoming call. It is acquired before the
 * incoming call screen starts and released when that screen stops. It also keeps the keyguard lock
 * a push disabled for that screen, until the screen is destroyed and re-enables it.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	private static KeyguardManager.KeyguardLock keyguardLock;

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

	/** Keeps a disabled keyguard lock; one still kept from an earlier call is re-enabled first. */
	public static void keepKeyguardLock(KeyguardManager.KeyguardLock lock) {
		reenableKeyguard();
		keyguardLock = lock;
	}

	/** Does nothing when no keyguard lock is kept. */
	public static void reenableKeyguard() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		keyguardLock = null;
	}
}
