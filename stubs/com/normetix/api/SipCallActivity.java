/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's outgoing-call screen, which takes
 * Intent.ACTION_CALL on csip: Uris. It places no call: it records the Uri and the acc_id extra in
 * CALLS and finishes.
 */
package com.normetix.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SipCallActivity extends Activity {

	/** One call asked for: the csip: Uri and the SIP account id (-1 when none was given). */
	public static final class Call {
		public final Uri uri;
		public final long accId;

		Call(Uri uri, long accId) {
			this.uri = uri;
			this.accId = accId;
		}
	}

	/** Calls asked for in this process, oldest first (for tests to read and clear). */
	public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		CALLS.add(new Call(intent.getData(), intent.getLongExtra("acc_id", -1)));
		finish();
	}
}
