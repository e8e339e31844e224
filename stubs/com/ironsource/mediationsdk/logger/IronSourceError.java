/*
 * Stand-in (not ironSource's code): the ironSource mediation SDK's IronSourceError, an error code
 * with its message.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

	private final int errorCode;
	private final String errorMessage;

	public IronSourceError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "IronSourceError " + errorCode + ": " + errorMessage;
	}
}
