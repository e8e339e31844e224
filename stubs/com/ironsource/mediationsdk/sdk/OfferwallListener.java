/*
 * Stand-in (not ironSource's code): the ironSource mediation SDK's OfferwallListener, told by
 * IronSource about the offerwall on the main thread.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener {

	void onOfferwallAvailable(boolean available);

	void onOfferwallOpened();

	void onOfferwallShowFailed(IronSourceError error);

	/** Return true when the credits were taken in. */
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	void onGetOfferwallCreditsFailed(IronSourceError error);

	void onOfferwallClosed();
}
