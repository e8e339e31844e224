/*
 * Shows the settings screen built from an XML resource and points several entries at other
 * activities. It keeps the own-number entry's summary in step with the stored value and the SIM.
 * onCreate builds the screen and registers the activity as a change listener on the screen's
 * shared preferences, and onDestroy removes it. Every preference change reloads the application's
 * prefs object, and some keys also refresh the summary or start the service. onStart and onStop
 * open and close an analytics session.
 */
package com.tornetia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.normetix.ui.account.AccountsEditList;
import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.services.TornetiaService;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;

/** Settings screen */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Constants {
	private static final String TAG = "Set";

	/**
	 * Set in onCreate; onDestroy and updateThisMobileInfo read it, so they depend on onCreate
	 * having run first.
	 */
	private PreferenceScreen preferenceScreen;
	private Preference generalThisMobile;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferencesFromXml();

		preferenceScreen = getPreferenceScreen();
		App app = (App)getApplication();
		
		// This key is the same one Prefs reads as the manual own number.
		generalThisMobile = preferenceScreen.findPreference("general_this_mobile");
		// The XML must define this key, or findPreference returns null and this line throws.
		generalThisMobile.setIntent(new Intent().setClass(this, ThisMobileActivity.class));
		updateThisMobileInfo();
		
		// The push toggle stays visible but cannot be changed when the app reports no push
		// support.
		if (!app.isPushMessagingSupported()) {
			preferenceScreen.findPreference("push_enabled").setEnabled(false);
		}

		preferenceScreen.findPreference("voip_sip_account").setIntent(new Intent().setClass(this, AccountsEditList.class));
		// Setting the package limits which components can resolve this action.
		preferenceScreen.findPreference("voip_sip_settings").setIntent(new Intent("com.normetix.ui.action.PREFS_GLOBAL").setPackage("com.tornetia"));

		// Registered here and removed in onDestroy. Both must stay paired so that no listener
		// outlives the activity.
		preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	private void loadPreferencesFromXml() {
		// Keeping the call in its own method limits the deprecation suppression to this single
		// call.
		addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
	public void onDestroy() {
		final SharedPreferences prefs = preferenceScreen
				.getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	
	@Override
	protected void onStart() {
		super.onStart();

		Analytics.onStartSession(this);
	}

	@Override
	protected void onStop() {
		// The session is ended before super.onStop, mirroring onStart.
		Analytics.onEndSession(this);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// Item id 12 must match the case in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case MENU_HELP:
			showHelp();
			break;
		}
		// The help item also goes on to super, and super's return value is the one reported.
		return super.onOptionsItemSelected(item);
	}
	
	protected void showHelp() {
		final Intent toStart = new Intent().setClass(this, HelpActivity.class);
	    startActivityForResult(toStart, ACT_REQ_HELP);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sprefs, String key) {
		if (key.equals("general_this_mobile")) {
			Log.v(TAG, "Prefs: This Mobile Changed");
			updateThisMobileInfo();
		} else if (key.equals("showNotifications") && sprefs.getBoolean(key, false)) {
			TornetiaService.actionStart(this);
		}
		((App)getApplication()).getPrefs().reload();
	}

	/**
	 * A manual number longer than 5 characters takes precedence over the SIM line number. The SIM
	 * number is shown with a "+" prefix.
	 */
	private void updateThisMobileInfo() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String deviceNumber = tm.getLine1Number();
    	String manualNumber = preferenceScreen.getSharedPreferences().getString("general_this_mobile", "");
    	String s;
    	// The stored value defaults to an empty string. "12345" has five characters and falls
    	// through to the SIM branch, while "0123456789" is shown.
    	if (manualNumber != null && manualNumber.length() > 5) {
    		s = getResources().getString(R.string.prefs_g_mobile_info_manual) + ' ' + manualNumber;
    	} else if (deviceNumber != null && deviceNumber.length() > 5) {
    		// For example, a SIM number of "15551234567" is shown as the SIM label followed by
    		// "+15551234567".
    		s = getResources().getString(R.string.prefs_g_mobile_info_sim) + ' ' + '+' + deviceNumber;
    	} else {
    		s = getResources().getString(R.string.prefs_g_mobile_info_unknown);
    	}
    	generalThisMobile.setSummary(s);
	}

}
