/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's settings store. The settings live in
 * a SharedPreferences file of their own (PREFS_NAME); an update on RAZ_URI resets them to the
 * defaults below and marks the service as set up.
 */
package com.normetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public final class SipConfigManager {

	/** The SharedPreferences file holding the SIP settings. */
	public static final String PREFS_NAME = "normetix_sip_config";

	/** Updating this Uri (with any values) resets all settings to the defaults. */
	public static final Uri RAZ_URI = Uri.parse("content://" + SipAccountsProvider.AUTHORITY + "/raz");

	public static final String HAS_BEEN_QUIT = "has_been_quit";
	public static final String HAS_ALREADY_SETUP_SERVICE = "has_already_setup_service";
	public static final String ENABLE_TLS = "enable_tls";
	/** Integer setting: 0 is off. */
	public static final String USE_SRTP = "use_srtp";
	/** Integer setting: 0 is off. */
	public static final String USE_ZRTP = "use_zrtp";
	public static final String INTEGRATE_WITH_NATIVE_DIALER = "integrate_with_native_dialer";
	public static final String INTEGRATE_WITH_NATIVE_CALLLOGS = "integrate_with_native_calllogs";
	public static final String USE_WIFI_OUT = "use_wifi_out";
	public static final String USE_WIFI_IN = "use_wifi_in";
	public static final String USE_3G_OUT = "use_3g_out";
	public static final String USE_3G_IN = "use_3g_in";
	public static final String USE_EDGE_OUT = "use_edge_out";
	public static final String USE_EDGE_IN = "use_edge_in";
	public static final String USE_GPRS_OUT = "use_gprs_out";
	public static final String USE_GPRS_IN = "use_gprs_in";
	public static final String USE_OTHER_OUT = "use_other_out";
	public static final String USE_OTHER_IN = "use_other_in";

	private SipConfigManager() {
	}

	public static boolean getPreferenceBooleanValue(Context ctx, String key, boolean defaultValue) {
		return prefs(ctx).getBoolean(key, defaultValue);
	}

	public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).apply();
	}

	public static void setPreferenceIntegerValue(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).apply();
	}

	/** Replaces every setting by the engine's default and marks the service as set up. */
	static void resetToDefaults(Context ctx) {
		prefs(ctx).edit().clear()
				.putBoolean(HAS_BEEN_QUIT, false)
				.putBoolean(ENABLE_TLS, false)
				.putInt(USE_SRTP, 0)
				.putInt(USE_ZRTP, 1)
				.putBoolean(INTEGRATE_WITH_NATIVE_DIALER, true)
				.putBoolean(INTEGRATE_WITH_NATIVE_CALLLOGS, true)
				.putBoolean(USE_WIFI_OUT, true)
				.putBoolean(USE_WIFI_IN, true)
				.putBoolean(USE_3G_OUT, false)
				.putBoolean(USE_3G_IN, false)
				.putBoolean(USE_EDGE_OUT, false)
				.putBoolean(USE_EDGE_IN, false)
				.putBoolean(USE_GPRS_OUT, false)
				.putBoolean(USE_GPRS_IN, false)
				.putBoolean(USE_OTHER_OUT, false)
				.putBoolean(USE_OTHER_IN, false)
				.putBoolean(HAS_ALREADY_SETUP_SERVICE, true)
				.apply();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
