/*
 * Stand-in (not Google's code): Google Play in-app billing helper classes (IabHelper and friends),
 * the
 * result of one billing operation: the store's response code and a message.
 */
package com.tornetia.billing.google;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
