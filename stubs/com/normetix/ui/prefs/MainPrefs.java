/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's global settings screen, opened from
 * Settings by the action com.normetix.ui.action.PREFS_GLOBAL. It shows the SipConfigManager
 * settings the app writes: the on/off ones as switches on the engine's own settings file, the SRTP
 * and ZRTP modes as their value.
 */
package com.normetix.ui.prefs;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.normetix.api.SipConfigManager;

public class MainPrefs extends PreferenceActivity {

	/** The on/off settings with their labels. */
	private static final String[][] SWITCHES = {
			{ SipConfigManager.ENABLE_TLS, "Use TLS" },
			{ SipConfigManager.INTEGRATE_WITH_NATIVE_DIALER, "Integrate with the phone's dialer" },
			{ SipConfigManager.INTEGRATE_WITH_NATIVE_CALLLOGS, "Add calls to the phone's call log" },
			{ SipConfigManager.USE_WIFI_OUT, "Outgoing calls over Wi-Fi" },
			{ SipConfigManager.USE_WIFI_IN, "Incoming calls over Wi-Fi" },
			{ SipConfigManager.USE_3G_OUT, "Outgoing calls over 3G/4G" },
			{ SipConfigManager.USE_3G_IN, "Incoming calls over 3G/4G" },
			{ SipConfigManager.USE_EDGE_OUT, "Outgoing calls over EDGE" },
			{ SipConfigManager.USE_EDGE_IN, "Incoming calls over EDGE" },
			{ SipConfigManager.USE_GPRS_OUT, "Outgoing calls over GPRS" },
			{ SipConfigManager.USE_GPRS_IN, "Incoming calls over GPRS" },
			{ SipConfigManager.USE_OTHER_OUT, "Outgoing calls over other networks" },
			{ SipConfigManager.USE_OTHER_IN, "Incoming calls over other networks" } };

	/** The integer settings (0 is off) with their labels. */
	private static final String[][] MODES = {
			{ SipConfigManager.USE_SRTP, "SRTP encryption" },
			{ SipConfigManager.USE_ZRTP, "ZRTP encryption" } };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(SipConfigManager.PREFS_NAME);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		for (String[] s : SWITCHES) {
			CheckBoxPreference p = new CheckBoxPreference(this);
			p.setKey(s[0]);
			p.setTitle(s[1]);
			screen.addPreference(p);
		}
		for (String[] s : MODES) {
			Preference p = new Preference(this);
			p.setTitle(s[1]);
			p.setSummary(getPreferenceManager().getSharedPreferences().getInt(s[0], 0) == 0 ? "Off" : "On");
			screen.addPreference(p);
		}
		setPreferenceScreen(screen);
	}
}
