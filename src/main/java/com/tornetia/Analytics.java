/*
 * Thin wrapper over the Flurry SDK plus the event names the app logs. App.onCreate calls onInit
 * once to configure and start the agent. After that, logEvent forwards any name straight to
 * Flurry, and the string constants below supply those names.
 */
package com.tornetia;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

public class Analytics {

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static void onInit(Context context) {
		// Turns on uncaught-exception capture, counts background sessions in metrics, sets the SDK
		// log level to warnings, collects every performance metric, and leaves the data-sale
		// opt-out off.
		new FlurryAgent.Builder()
				.withDataSaleOptOut(false)
				.withCaptureUncaughtExceptions(true)
				.withIncludeBackgroundSessionsInMetrics(true)
				.withLogLevel(Log.WARN)
				.withPerformanceMetrics(FlurryPerformance.ALL)
				.build(context, FLURRY_API_KEY);
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(final String name) {
		// The name is passed through unchanged, so callers use the constants below to keep event
		// names consistent across screens.
		FlurryAgent.logEvent(name);
	}

	public static final String CALLTHROUGH = "callthrough";
	public static final String CALLBACK = "callback";
	public static final String CALLBACK_OTHER = "callback_other";
	public static final String VOIP_CALL = "voip_call";
	public static final String SEND_SMS = "send_sms";
	public static final String INVITE_SMS = "invite_sms";
	public static final String SEND_MSG = "send_msg";

	/**
	 * These short codes are the names actually recorded; for example, showViewVContact in App logs
	 * TORNETIA_CONTACT as "vcontact".
	 */
	public static final String TORNETIA_CONTACT = "vcontact";
	public static final String PHONE_CONTACT = "pcontact";
	public static final String TORNETIA_CALL_HISTORY = "vlog";

	public static final String ADD_CREDIT = "add_credit";
	public static final String GET_VOIP_ADDON = "get_voip_addon";

	public static final String HELP = "help";

	public static final String SHARE = "share";
	public static final String SHARE_EMAIL = "share_email";
	public static final String SHARE_SMS = "share_sms";
	public static final String SHARE_FB = "share_fb";
	public static final String SHARE_TWITTER = "share_twitter";
}
