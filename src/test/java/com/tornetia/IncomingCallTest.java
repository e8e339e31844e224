/*
 * Tests the incoming call prompt. ring() registers a length for the default ringtone, so the
 * prompt's media player can prepare it, then opens IncomingCallActivity with a caller name and a
 * SIP address, and checks that the phone vibrates. The test signs in, fetches changes and starts
 * the main screen so that a SIP account exists. It then answers one ring and rejects a second one.
 * Answering has to finish the screen, stop the vibration and start a SIP call on that account to
 * the same address; rejecting has to finish the screen without starting anything.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.normetix.api.SipCallActivity;
import com.normetix.api.SipProfile;
import com.tornetia.activities.IncomingCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The ringing prompt of an incoming call: answering calls back over SIP, rejecting stops the ringing. */
public class IncomingCallTest extends AppTestBase {

	/** The ringing call screen, as a push of an incoming call opens it (PushTest). */
	IncomingCallActivity ring() {
		// the phone's ringtone, as the media player finds it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The caller's name and the address to call back travel as these two extras; the answered
		// call's csip uri must carry this address unchanged.
		Intent prompt = new Intent(app, IncomingCallActivity.class).putExtra("com.tornetia.IntentCmdParam", "Bob")
				.putExtra("com.tornetia.IntentDest", "sip:4711@127.0.0.1");
		// setup() runs create through resume, so the ringing has already started when the vibrator
		// is checked.
		IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class, prompt).setup().get();
		assertTrue(vibrator().isVibrating());
		return call;
	}

	/**
	 * Each call looks up the same system service, so isVibrating shows whether the screen has
	 * since stopped it.
	 */
	ShadowVibrator vibrator() {
		return shadowOf(app.getSystemService(Vibrator.class));
	}

	@Test
	public void answerCallsBackWithTheSipAccountAndRejectStopsRinging() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		signIn("ida@example.com", "442071234567");
		app.getComm().queryGetChanges(CommCallback.EMPTY);
		waitUntil(() -> app.getData().getProfile() != null);
		// Starting the main screen creates the SIP account read on the next line; it is read
		// before ringing so the answered call's account id can be compared with it.
		startMain();
		SipProfile account = SipProfile.getAllProfiles(app, false).get(0);

		IncomingCallActivity call = ring();
		// CALLS is static and outlives earlier calls, so it is cleared to make get(0) the call
		// this answer starts.
		SipCallActivity.CALLS.clear();
		call.findViewById(R.id.call_answer).performClick();
		assertTrue(call.isFinishing());
		assertFalse(vibrator().isVibrating());
		// Robolectric only records the started intent; building SipCallActivity from it is what
		// adds the entry to CALLS.
		Robolectric.buildActivity(SipCallActivity.class, shadowOf(call).getNextStartedActivity()).create();
		assertEquals("csip", SipCallActivity.CALLS.get(0).uri.getScheme());
		assertEquals("sip:4711@127.0.0.1", SipCallActivity.CALLS.get(0).uri.getSchemeSpecificPart());
		assertEquals(account.id, SipCallActivity.CALLS.get(0).accId);

		call = ring();
		call.findViewById(R.id.call_reject).performClick();
		assertTrue(call.isFinishing());
		assertFalse(vibrator().isVibrating());
		// Null means the reject button started no activity at all.
		assertNull(shadowOf(call).getNextStartedActivity());
	}
}
