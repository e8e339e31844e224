/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's helper that builds call Uris.
 */
package com.normetix.api;

import android.net.Uri;

public final class SipUri {

	private SipUri() {
	}

	/** Builds scheme:address, e.g. csip:tel#123@host:5060; the address is encoded as needed. */
	public static Uri forgeSipUri(String scheme, String address) {
		return Uri.fromParts(scheme, address, null);
	}
}
