/*
 * Stand-in (not ironSource's code): the ironSource mediation SDK's IronSource, offerwall part. The
 * offerwall becomes available once init has "loaded" it (on the main thread, after init returns).
 * Showing it records the showing (getOfferwallShownCount) and reports opened, then closed, to the
 * listener on the main thread; it grants no credits.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public final class IronSource {

	/** Error code of showOfferwall while no offerwall is available. */
	public static final int ERROR_OFFERWALL_NOT_AVAILABLE = 1;

	private static OfferwallListener listener;
	private static boolean offerwallAvailable;
	private static int offerwallShownCount;

	private IronSource() {
	}

	/** The user to credit; the stand-in credits nothing, so it needs none. */
	public static void setUserId(String userId) {
	}

	public static void init(Activity activity, String appKey) {
		post(() -> {
			offerwallAvailable = true;
			if (listener != null)
				listener.onOfferwallAvailable(true);
		});
	}

	public static void setOfferwallListener(OfferwallListener offerwallListener) {
		listener = offerwallListener;
	}

	public static boolean isOfferwallAvailable() {
		return offerwallAvailable;
	}

	public static void showOfferwall() {
		if (!offerwallAvailable) {
			post(() -> listener.onOfferwallShowFailed(
					new IronSourceError(ERROR_OFFERWALL_NOT_AVAILABLE, "Offerwall is not available")));
			return;
		}
		offerwallShownCount++;
		post(() -> {
			listener.onOfferwallOpened();
			listener.onOfferwallClosed();
		});
	}

	/** How many times the offerwall was shown in this process (for tests). */
	public static int getOfferwallShownCount() {
		return offerwallShownCount;
	}

	/** The SDK follows the activity's life; the stand-in shows nothing, so it has nothing to do. */
	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
