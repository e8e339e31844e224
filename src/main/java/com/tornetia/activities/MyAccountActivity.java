/*
 * Shows the signed-in user's account screen in four tabs: credit, email, this phone's status,
 * caller-id numbers, privacy options and caller-id display mode. onCreate builds the tabs and
 * wires listeners once, and onResume refills every field from the app's cached JSON data. Privacy
 * is a bitmask kept in the privacy field as the last loaded or saved value. The checkboxes are
 * compared against it to enable the save button, and it is updated only after an error-free server
 * reply. Logout goes through a confirm dialog and then notifies the enclosing UserActivity.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tornetia.PhoneCodeInfo;
import com.tornetia.R;
import com.tornetia.util.Log;
import com.tornetia.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountActivity extends BaseFragmentActivity implements View.OnClickListener, 
CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener 
{
	private static final String TAG = "Account";
	
	private TabHost tabHost;
    private Spinner calleridMode;
    private Button privacySaveButton;
    private int[] privacyCheckBoxes;
    private int[] privacyMasks;
    /**
     * Baseline privacy bitmask, set when prefs load or a save is acknowledged; the save button is
     * enabled only while the checkboxes encode a different value.
     */
    private int privacy = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.account2);
	    
	    tabHost = (TabHost)findViewById(R.id.tabhost);
	    tabHost.setup();
	    
	    setupTab(R.id.tab1, getString(R.string.account_tab_account));
	    setupTab(R.id.tab2, getString(R.string.account_tab_phones));
	    setupTab(R.id.tab3, getString(R.string.account_tab_device));
	    setupTab(R.id.tab4, getString(R.string.account_tab_updates));
	    
	    findViewById(R.id.account_settings).setOnClickListener(this);
	    findViewById(R.id.account_add_credits).setOnClickListener(this);
	    findViewById(R.id.account_tell_friends).setOnClickListener(this);
	    findViewById(R.id.account_this_mobile_status).setOnClickListener(this);
	    calleridMode = (Spinner)findViewById(R.id.account_callerid);
	    calleridMode.setOnItemSelectedListener(this);

	    privacySaveButton = (Button) findViewById(R.id.account_privacy_save);
	    privacySaveButton.setOnClickListener(this);
	    
	    // Index i of this array pairs with index i of privacyMasks, so both must keep the same
	    // order and length.
	    privacyCheckBoxes = new int[] { R.id.privacy_account_updates,
	    								R.id.privacy_referrals,
	    								R.id.privacy_surveys,
	    								R.id.privacy_promos};
	    
	    privacyMasks = new int[] { 1,2,4,8};
	    
	    for (int i = 0 ; i < privacyCheckBoxes.length ; i++) {
		    CheckBox cb = (CheckBox)findViewById(privacyCheckBoxes[i]);
		    cb.setOnCheckedChangeListener(this);
	    }
	    
		helper.setTextViewText(R.id.account_app_version, getString(R.string.app_version)+" "+app.appVersionName);
	}

	@Override
	public void onResume() {
		super.onResume();

		String p = getPrefs().getMyNumber();
		
		helper.setTextViewText(R.id.account_this_mobile, ""+'+'+p, tabHost);

        PhoneCodeInfo phoneInfo = new PhoneCodeInfo();
        String destName = getString( R.string.unknown_country );
        // The country lookup fills phoneInfo only on success; otherwise the unknown-country text
        // stays.
        if (app.getPrefs().getCodes2().findInfoFromPhone(p, phoneInfo)) {
            destName = phoneInfo.getDestNameWithCode();
        }
        helper.setTextViewText(R.id.account_this_mobile_country, destName, tabHost);
        
        // Three outcomes: no caller-id entry for this number means another account uses it, an
        // entry with verified 0 asks for a tap to verify, and anything else counts as verified.
        String thisMobileStatus = getString( R.string.verified );
        JSONObject cid = app.getData().findCallerIdForDest( p );
		if (cid != null) {
			int verified = cid.optInt("verified", 0);

			if(verified == 0) {
	        	thisMobileStatus = getString( R.string.tap_to_verify );
	        }
		} else {
        	thisMobileStatus = getString( R.string.used_by_another_account );
		}
        ((TextView)findViewById(R.id.account_this_mobile_status)).setText(thisMobileStatus);

        JSONObject profile = app.getData().getProfile();
        JSONObject prefs = app.getData().getProfilePrefs();
        JSONObject account = app.getData().jsonAccount;
        
        // Credit, email and the privacy and caller-id controls are filled only when a non-empty
        // profile is cached; otherwise they keep their earlier contents.
        if (profile != null && profile.length()!=0) {

            String c = account.optString("currency");
            String credits = c + " " + account.optString("credit");

            helper.setTextViewText(R.id.account_credit, credits, tabHost);
            helper.setTextViewText(R.id.account_email, profile.optString("email", null), tabHost);

            if (prefs != null) {
                setPrivacyValueIntoUi(prefs.optInt("privacy"));
                // The stored showcli number is used directly as the spinner position.
                // onItemSelected sends no update when the two already match.
                calleridMode.setSelection(prefs.optInt("showcli"));
            }
        }

        populateMyPhoneNumbers();
	}
	
	/**
	 * Builds an in-memory cursor with one row per caller-id entry and binds it to the list. The
	 * from and to arrays map the label to text3, the number to text1, the status to text4 and the
	 * area to text2.
	 */
	private void populateMyPhoneNumbers() {
		JSONArray cids = app.getData().jsonData.optJSONArray("callerids");

		ListView myphones = (ListView) findViewById(R.id.account_my_phones);

		final String LABEL = "textlabel";
		final String NUMBER = "callerid";
		final String STATUS = "verified";
		final String AREA = "area";
		
	    String[] from = new String[] {LABEL, NUMBER, STATUS, AREA};
	    int[] to = new int[] { R.id.text3, R.id.text1, R.id.text4, R.id.text2 };
		MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID,LABEL,NUMBER,AREA,STATUS});
		
		if (cids != null) {
			for (int i=0 ; i < cids.length() ; i++) {
				JSONObject c = cids.optJSONObject(i);
				if (c == null) {
					continue;
				}
				String label = c.optString("textlabel");
				String callerid = c.optString("callerid");
				
				// Non-VoIP numbers default to the tap-to-verify text and VoIP ones to an empty
				// status; a positive verified value overrides both with the verified text.
				String status = getString(R.string.tap_to_verify);
				
				if(Utils.isVoipDestination(callerid)){
					if(TextUtils.isEmpty(label)) {
						// derive the service label from the three-letter prefix
						label = callerid.substring(0, 3);
						if(label.equals("sky")) label = getString(R.string.skype);
						if(label.equals("sip")) label = getString(R.string.sip);
						if(label.equals("gtk")) label = getString(R.string.gtalk);
					}
					// Drops the first four characters, the three-letter prefix and one separator,
					// so only the account part is shown.
					callerid = callerid.substring(4);
					status = "";
				}else {
					// A literal "null" label string is treated the same as an empty one.
					if(TextUtils.isEmpty(label) || "null".equals(label)) {
						label = "";
					}
					callerid = '+'+callerid;
				}
				
				int verified = c.optInt("verified");
				
				if (verified > 0) {
					status = getString(R.string.verified);
				}
				
				String area = "";
				JSONObject a = c.optJSONObject("area");
				if (a != null) {
					String cname = a.optString("countryname");
					String lname = a.optString("locname");
					area = cname+" - "+lname;
				}

				// The row _ID is the JSON array index, so it stays unique even when null entries
				// are skipped.
				cursor.addRow(new Object[]{Integer.valueOf(i), label, callerid, area, status});
			}
		}
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,  R.layout.list_item_4, cursor, from, to);		
	
		myphones.setAdapter(adapter);
	
		myphones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView av, View v, int position, long id) {
				Log.v(TAG, "itemClicked AdapterView="+av);
				// Tapping a row starts verification only for an unverified, non-VoIP number. The
				// entry is looked up again from the current data by list position.
				if (position < 0) {
					return;
				}
				JSONArray cids = app.getData().jsonData.optJSONArray("callerids");
				JSONObject c = cids.optJSONObject(position);
				String callerid = c.optString("callerid");
				int verified = c.optInt("verified");
				
				if (verified == 0 && ! Utils.isVoipDestination(callerid)) {
					Log.v(TAG, "VERIFY "+callerid);
					helper.startCallerIdVerification(callerid, 0);
				}
			}
		});
	}

    /**
     * Each mask bit set in the value means that option is off, so its checkbox is unchecked. For
     * example, 5 (bits 1 and 4) unchecks account updates and surveys and checks referrals and
     * promos. The field is assigned first because every setChecked call can fire onCheckedChanged,
     * which compares against it.
     */
    private void setPrivacyValueIntoUi(int privacy) {
        this.privacy = privacy;
        for (int i=0 ; i<privacyCheckBoxes.length ; i++) {
            int m = privacyMasks[i];
            boolean checked = (m&privacy) == 0;
            CheckBox cb = (CheckBox)findViewById(privacyCheckBoxes[i]);
            cb.setChecked(checked);
        }
        updatePrivacySaveButton();
    }

    /**
     * Inverse of setPrivacyValueIntoUi: each unchecked box ORs its mask in. With only referrals
     * and promos checked, the result is 1|4 = 5.
     */
    private int getPrivacyValueFromUi() {
        int privacy = 0;
        for (int i=0 ; i<privacyCheckBoxes.length ; i++) {
            int m = privacyMasks[i];
            boolean checked = ((CheckBox)findViewById(privacyCheckBoxes[i])).isChecked();
            privacy = privacy | (checked?0:m);
        }
        return privacy;
    }

	/**
	 * The tab label string also serves as the tab's tag.
	 */
	private void setupTab(final int contentId, final String tag) {
	    View tabview = createTabView(tabHost.getContext(), tag);
	
	    TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(contentId);
	    tabHost.addTab(setContent);
	}
	 
	private static View createTabView(final Context context, final String text) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        menu.add(0, MENU_LOGOUT, 0, R.string.logout);

	        menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
	        menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
	        return true;
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case MENU_LOGOUT:
				// The main screen asks and logs out, so this screen closes to show its dialog.
				ActivityHelper.useractivity.showConfirm();
				finish();
	            break;
            case MENU_SETTINGS:
                helper.showSettings();
                break;
            case MENU_HELP:
                helper.showHelp();
                break;
	        default:
	            break;
	        }
	        return true;
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_add_credits:
			helper.showAddCredit();
			break;
		case R.id.account_tell_friends:
			helper.showTellFriends();
			break;
		case R.id.account_this_mobile_status:
	        JSONObject cid = app.getData().findCallerIdForDest( getPrefs().getMyNumber() );
			if (cid != null && cid.optInt("verified", 0) == 0) {
				helper.startCallerIdVerificationForThisMobile(0);
			}
			break;
	    case R.id.account_settings:
	        helper.showSettings();
	        break;
		case R.id.account_privacy_save: {            
                int privacy = getPrivacyValueFromUi();
                JSONObject prefs = app.getData().getProfilePrefs();
                if (prefs != null) {
	                // The cached prefs are updated before the server replies, and a failed put is
	                // silently ignored.
	                try { prefs.put("privacy", privacy); } catch (Exception e) {}
                }
                // This activity receives the reply in onCommResponse, which resets the privacy
                // baseline on success.
                app.getComm().queryUpdateProfilePref("privacy", String.valueOf(privacy), this);
			}
		}
	}

	@Override
	void onConfirmDialogApproved() {
        app.getData().eraseAllData();
        showWelcomeActivity();
	}
	
    @Override
    public void onCommResponse(final String req, final JSONObject json) {
    	super.onCommResponse(req, json);
    	
    	// Any reply without an "error" key counts as saved, including replies to caller-id mode
    	// updates. The baseline is re-read from the checkboxes so the save button becomes disabled
    	// again.
    	if (! json.has("error")) {
    		helper.showStatus(getString(R.string.saved));
    		privacy = getPrivacyValueFromUi();
    		updatePrivacySaveButton();
    	}
    }

    private void showWelcomeActivity() {
    	UserActivity ua = getUserActivity();
        if (ua != null) {
        	ua.userHasLoggedOut();
        }
    }

    private UserActivity getUserActivity() {
        // This activity may be nested one or two levels inside the UserActivity, so the parent is
        // checked and then the grandparent. If neither is a UserActivity, the result is null.
        Activity a = getParent();
        if (!(a instanceof UserActivity)) a = a.getParent();
        if (a instanceof UserActivity) {
            return (UserActivity) a;
        }
        return null;
    }

	@Override
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
    	updatePrivacySaveButton();
	}

	private void updatePrivacySaveButton() {
		privacySaveButton.setEnabled( privacy != getPrivacyValueFromUi() );
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
		int viewId = parentView.getId();
		
		// The selected position itself is sent as the showcli value. A request goes out only when
		// cached prefs exist and the position differs from the stored one, and the cached prefs
		// are not changed here.
		if(viewId == R.id.account_callerid) {
			JSONObject prefs = app.getData().getProfilePrefs();
			if (prefs != null) {
				int old = prefs.optInt("showcli");
				if (old != position) {
					getComm().queryUpdateProfilePref("showcli", String.valueOf(position), this);
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {}
}
