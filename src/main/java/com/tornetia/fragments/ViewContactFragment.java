/*
 * Shows one contact, either a stored Tornetia contact loaded by id from the contacts provider or
 * the phone contact held on the app, as a list of its phone and VoIP numbers with rate and
 * minutes, plus free call, free text or invite buttons chosen by capability bits. onStart runs
 * init, then prepareVContact, then populateVContact, which builds the rows. When a number's rate
 * is not cached, a batch rate query is sent, and onCommResponse stores the replies and rebuilds
 * the list. Calls and free SIP calls first check permissions, keeping the number in a field until
 * onRequestPermissionsResult resumes them. SMS choices hand the number back to the calling
 * activity and finish it.
 */
package com.tornetia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.BatchCommCallback;
import com.tornetia.R;
import com.tornetia.Rate;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.ContactUtil;
import com.tornetia.util.Log;
import com.tornetia.util.RateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as click listener for the buttons and list rows, callback for server replies, and a
 * preference listener that is registered only between onStart and onStop.
 */
public class ViewContactFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
BatchCommCallback, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys of the row maps given to SimpleAdapter, plus type tags that decide which widgets a row
	 * shows; TYPEDEST joins a type and a number as "type:number" so the view binder can split them
	 * again.
	 */
	static final String DEST = "dest";
	static final String TYPEDEST = "typedest";
	static final String TYPE_CALL = "call";
	static final String TYPE_FREE_CALL_AND_MSG = "fcallmsg";
	static final String TYPE_TOGGLE_CONTACT_ZNUMS = "znum";
	static final String TYPE_CALL_AND_SMS = "callsms";
	static final String TYPE_RATE = "rate";
	static final String TYPE = "type";
	static final String TEXT = "text";
	static final String TEXT_MSG = "text_msg";
	static final String TITLE = "title";
	static final String ICON = "icon";
	static final String RATE = "rate";
	static final String MINUTES = "minutes";
	static final String TYPE_SMS = "sms";
	static final String TYPE_INVITE = "invite";
	static final String DURATION = "duration";
	static final String STATUS = "status";
	static final String COST = "cost";
	private static final String TAG = "ViewC";

	/**
	 * A missing intent extra gives -1; non-negative values are row ids in the contacts provider,
	 * and App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT selects app.selectedPhoneContact instead.
	 */
	private long vcontactId;
	private String dest;
	private Contact contact;
	private static final int CALL_PERMS_REQUEST_CODE = 1;
	private static final int FREE_CALL_PERMS_REQUEST_CODE = 2;
	/**
	 * Holds the number while the permission dialog is open; read back in
	 * onRequestPermissionsResult for both request codes, and a later request overwrites it.
	 */
	private String mDestPendingToCall;
	protected MenuItem callModeItem;
	protected MenuItem creditItem;
	protected TextView profileName;
	protected TextView profileText;
	protected TextView status;
	protected TextView duration;
	protected TextView cost;
	protected TextView rate;
	protected ListView commands;
	protected Button inviteButton;
	protected Button freeCallButton;
	protected Button freeTextButton;
	protected LinearLayout contactActions;
	protected ImageView mAvatar;

	/**
	 * Capability bit mask of the contact, set in populateVContact and read by prepareUiForCaps; 0
	 * means no capabilities known.
	 */
	protected int caps;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are only cached here; they are filled in onStart, after the activity exists.
		View v = inflater.inflate(R.layout.fragment_view_contact, container, false);

		contactActions = (LinearLayout)v.findViewById(R.id.contact_free_actions);
		profileName = (TextView)v.findViewById(R.id.profile_name);
		profileText = (TextView)v.findViewById(R.id.profile_text);
		status = (TextView)v.findViewById(R.id.status);
		duration = (TextView)v.findViewById(R.id.duration);
		cost = (TextView)v.findViewById(R.id.cost);
		inviteButton = (Button)v.findViewById(R.id.contact_invite);
		inviteButton.setOnClickListener(this);
		freeCallButton = (Button)v.findViewById(R.id.contact_free_call);
		freeCallButton.setOnClickListener(this);
		freeTextButton = (Button)v.findViewById(R.id.contact_free_text);
		freeTextButton.setOnClickListener(this);
		commands = (ListView)v.findViewById(R.id.contact_commands);
		commands.setOnItemClickListener(this);
		mAvatar = (ImageView)v.findViewById(R.id.profile_avatar);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The credit bar belongs to the activity layout, so it can only be looked up once the
		// activity has been created.
		initCreditBar();
	}


	@Override
	public void onStart() {
		super.onStart();

		// Reloading on every start re-reads the contact each time the fragment becomes visible
		// again, so stored edits show up.
		init();

		setHasOptionsMenu(true);
		FragmentActivity activity = getActivity();
		if(activity!=null){
			// Paired with the unregister in onStop, so call-method changes rebuild the list only
			// while the fragment is visible.
			PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
		}
	}


	/**
	 * Loads the contact given by the activity's intent.
	 */
	protected void init(){
		profileText.setVisibility(View.GONE);
		// Cleared so that a failed lookup falls through to the empty Contact fallback in
		// prepareVContact rather than keeping an old contact.
		this.contact = null;
		this.vcontactId = getActivity().getIntent().getLongExtra("com.tornetia.IntentItemId", -1);
		prepareVContact();
}

	void initCreditBar(){
		getActivity().findViewById(R.id.credit_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helper.showAddCredit();
			}
		});

		TextView balance = (TextView)getActivity().findViewById(R.id.creditBalance);
		// The balance is written once here; nothing in this class refreshes it later.
		balance.setText(app.getData().getBalanceAsDollars());
	}

	private void prepareVContact(){
		if(vcontactId>=0){
			// Only the first matching row is used, and the cursor is closed whether or not a row
			// exists.
			Cursor cursor=app.getContentResolver().query(Contact.Contacts.CONTENT_URI, null , "id=?", new String[]{String.valueOf(vcontactId)}, null);
			if(cursor.moveToFirst()){
				this.contact = Contact.createFromCursor(cursor);
				if(contact!=null){
					helper.updateActivityTitle(R.string.view_contact_title_tornetia);
				}
			}
			cursor.close();
		}else if(vcontactId == App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT){
			// The phone contact comes from app state and is not re-read from the system here.
			this.contact = app.selectedPhoneContact;
			helper.updateActivityTitle(R.string.view_contact_title_phone);
		}

		if(contact==null){
			// Fallback so the rest of the code always works with a Contact object rather than
			// null.
			contact=new Contact();
		}

		populateVContact();
	}



	private void populateVContact(){
		Contact vcontact = this.contact;

		// optString gives an empty string when the account has no "credit" key; the string is
		// passed as is to ContactUtil.getMinutesForRate.
		String credit = app.getData().jsonAccount.optString("credit");

		int callMethod = getPrefs().getCallMethod();

		profileName.setText(vcontact.name);

		// The two arrays pair by index; TYPE appears twice so both action_check and phone_icon
		// receive the type, and TYPEDEST reaches action_msg as "type:number".
		String[] from = new String[]{TITLE, TEXT, TYPEDEST, TEXT_MSG, TYPE, RATE, MINUTES, TYPE};
		int[] to = new int[]{R.id.text1, R.id.text2, R.id.action_msg, R.id.action_msg_label,
				R.id.action_check, R.id.rate, R.id.minutes, R.id.phone_icon};

		boolean needRatesRefresh = false;

		ArrayList<Map<String,?>> list = new ArrayList<Map<String,?>>();
		// Caps come from the Tornetia contact id when set, else from the phone contact ref, and
		// stay 0 when neither is positive.
		this.caps = 0;
		if(vcontact.id>0){
			this.caps = app.getData().getCapsForVContact(vcontact.id);
		}else if(vcontact.ref>0){
			this.caps = app.getData().getCapsForPContact(vcontact.ref);
		}

		// Must run after caps is set above, because it reads that field.
		prepareUiForCaps();

		for (ContactItem item : vcontact.items) {
			String destType = "";
			String destStr = "";
			// Only phone and VoIP items become rows, so a contact with neither shows an empty
			// list.
			if(item.isPhone() || item.isVoip()) {
				boolean typeHasFreeSms = app.getData().checkCapsForDest(item.value, ContactItem.CAPS_PUSH_MESSAGING);
				// A mobile number, or one whose destination supports push messaging, also gets the
				// message button; any other number is call only.
				if(item.isMobile() || typeHasFreeSms) {
					destType = TYPE_CALL_AND_SMS;
				} else {
					destType = TYPE_CALL;
				}

				destStr = item.getValueForDialer();
				HashMap<String, String> row = new HashMap<String, String>();
				row.put(TITLE, item.getValueText());
				row.put(TEXT, item.getTypeText().toUpperCase(Locale.US));
				row.put(TYPE, destType);
				row.put(DEST, destStr);
				// For example, a mobile number +15551234567 yields "callsms:+15551234567".
				row.put(TYPEDEST, destType+":"+destStr);

				if(typeHasFreeSms){
					row.put(TEXT_MSG, "FREE");
				}

				// The cache has three states: null means never requested and triggers a refresh,
				// EMPTY_RATE means requested but unknown and shows no rate, anything else is a
				// real rate.
				Rate toDest = CachingManager.getRates().get(item.value);
				if(toDest==null){
					needRatesRefresh=true;
				}else if(toDest!=Rate.EMPTY_RATE){
					mRates = RateManager.getJsonFromRate(toDest);
					double rateVal =  callMethod==Prefs.CALL_METHOD_CALLBACK ? toDest.getCallbackRate() : toDest.getLocalRate();
					// A stored rate of 0.012 becomes 1.2 and is shown as "1.2" followed by the
					// cent-per-minute text.
					rateVal *= 100.0d;
					String ratePerMin = String.format(Locale.US, "%1.1f", rateVal);
					row.put(RATE, ratePerMin+getString(R.string.cent_per_min));
					// The minutes estimate uses the same rate, that of the chosen call method.
					row.put(MINUTES, " - "+ContactUtil.getMinutesForRate(rateVal, credit)+getString(R.string.minutes));
				}
				list.add(row);
			}
		}
		// One batch request covers the whole contact; getNumbersRates stores placeholders first,
		// so the rebuild after the reply does not ask again.
		if(needRatesRefresh) getNumbersRates(ContactUtil.getContactsBatchArray(vcontact, getPrefs().getMyNumber()));

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), list,
				R.layout.contact_action_list_item, from, to);
		// Handles only the three special views; returning false lets SimpleAdapter bind the text
		// views the normal way.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View v, Object data, String textRepresentation) {
				String type = textRepresentation;
				String value = textRepresentation;
				// format: type:value
				int sep = type.indexOf(':');
				// A value without a colon, such as the plain TYPE, serves as both type and value;
				// "callsms:+1555" splits into "callsms" and "+1555".
				if(sep>=0) {
					type = textRepresentation.substring(0,sep);
					value = textRepresentation.substring(sep+1);
				}
				switch(v.getId()) {
				case R.id.action_check:
					// Visible only on TYPE_TOGGLE_CONTACT_ZNUMS rows, so on the call and callsms
					// rows built above the checkbox stays hidden.
					v.setVisibility(TYPE_TOGGLE_CONTACT_ZNUMS.equals(type) ? View.VISIBLE : View.GONE);
					((CheckBox)v).setChecked(ViewContactFragment.this.contact.hasznums != 0);
					return true;
				case R.id.action_msg:
					boolean msg_visible = TYPE_SMS.equals(type) || TYPE_CALL_AND_SMS.equals(type) || TYPE_FREE_CALL_AND_MSG.equals(type);
					v.setVisibility(msg_visible ? View.VISIBLE : View.GONE);
					// The number rides on the view tag so onActionMsgClicked can read it back.
					v.setTag(value);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onActionMsgClicked(v);
						}
					});
					return true;
				case R.id.phone_icon:
					v.setVisibility(TYPE_TOGGLE_CONTACT_ZNUMS.equals(type) ? View.INVISIBLE : View.VISIBLE);
					return true;
				}
				return false;
			}
		});

		// Get the photo...
		Bitmap avatar = null;
		// The photo is loaded only with READ_CONTACTS granted; otherwise the avatar view keeps
		// whatever image it already shows.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			avatar = ContactUtil.loadContactPhoto(app.getContentResolver(), vcontact.ref, true);
		}
		if(avatar!=null) {
			mAvatar.setImageBitmap(avatar);
	    }

		// Set last, so each rebuild replaces the previous adapter wholesale.
		commands.setAdapter(adapter);
	}

	void prepareUiForCaps(){
		// Depending on the caps we show/hide the invite button and the free call/text buttons
		contactActions.setVisibility(View.VISIBLE);

		// No caps shows only invite; push or SIP bits show both free buttons, with free call
		// enabled only for SIP; other bits alone hide the whole action row.
		if(caps==0){
			inviteButton.setVisibility(View.VISIBLE);
			freeCallButton.setVisibility(View.GONE);
			freeTextButton.setVisibility(View.GONE);
		}else if((caps&(ContactItem.CAPS_PUSH_MESSAGING|ContactItem.CAPS_SIP_CALLING))!=0){
			inviteButton.setVisibility(View.GONE);
			freeCallButton.setVisibility(View.VISIBLE);
			freeTextButton.setVisibility(View.VISIBLE);
			freeCallButton.setEnabled((caps&ContactItem.CAPS_SIP_CALLING)!=0);
		}else{
			contactActions.setVisibility(View.GONE);
		}

	}

	/**
	 * Collects the contact's phone numbers, then scans unblocked znumbers whose callerid is one of
	 * them and whose destphone is the user's number; returns their didtext if all agree, null if
	 * none match or two differ.
	 */
	private String findSingleZnumber(){
		String myNumber = app.getPrefs().getMyNumber();
		HashMap<String,Object> contactPhones=new HashMap<String,Object>();
		int ln=contact.items.size();
		for(int i=0;i<ln;i++) {
			ContactItem item=contact.items.get(i);
			if(item.isPhone()) {
				contactPhones.put(item.value, item.value);
			}
		}

        // If the phone number is found to have only a single znum then the znum is returned.
        JSONArray znumbers = app.getData().jsonData.optJSONArray("znumbers");
        if(znumbers == null) return null;

        String singleZnum = null;
        ln = znumbers.length();
        for( int i = 0; i < ln; i++) {
            JSONObject znum = znumbers.optJSONObject(i);
            // A missing "blocked" field reads as 0, so such entries are kept.
            if(znum == null || znum.optInt("blocked") > 0) continue;
            String callerId = znum.optString("callerid");
            String dest = znum.optString("destphone");
            String znumber = znum.optString("didtext");

            if(callerId == null || dest == null || znumber == null) continue;
            if(contactPhones.containsKey(callerId)) {
                if(myNumber.equals(dest)) {
                    if(singleZnum == null) {
                        singleZnum = znumber;
                    } else if(!znumber.equals(singleZnum)) {
                        return null;
                    }
                }
            }
        }

        return singleZnum;
    }

	/**
	 * Each destination not yet cached gets an EMPTY_RATE placeholder before the query, so rebuilds
	 * before the reply see "requested" rather than null; the reply later overwrites it.
	 */
	public void getNumbersRates(JSONArray array) {
		int ln = array.length();
		for( int i = 0; i < ln; i++ ) {
			JSONObject dest = array.optJSONObject(i);
			if(dest == null) continue;

			String destStr = dest.optString("dest");
			if(destStr == null) continue;
			Rate rate = CachingManager.getRate(destStr);
			if(rate == null ) CachingManager.insertRate(destStr, Rate.EMPTY_RATE);
		}
		// The reply comes back to onCommResponse(String, JSONArray) on this fragment.
		helper.getComm().queryGetAllRates(array, this);
	}

	@Override
	public void onCommResponse(String method, JSONArray results) {    	
		try {
			// The reply can arrive after the fragment is detached, when touching views or
			// resources would fail.
			if(!isAdded()) return;
			if(results!=null && (results.length()) > 0) {
		        for(int i = 0; i < results.length(); i++) {
		            JSONObject item = results.optJSONObject(i);
		            JSONObject rates = item.optJSONObject("rates");
		            if(rates != null) {
		            	Rate rate = RateManager.createRateFromJson(rates);
		            	// populateVContact looks rates up by item.value, so a rate shows only when
		            	// this "dest" key matches that value.
		            	CachingManager.insertRate(rates.optString("dest"), rate);
		            }
		        }
		        // Rebuilds only for a non-empty reply; otherwise the placeholders stay, showing no
		        // rate and sending no new request.
		        populateVContact();
			}
		}catch (Exception e) {
			// Any exception while parsing the reply is logged and swallowed, leaving the list as
			// it was.
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onCommResponse(String method, JSONObject result) {
		super.onCommResponse(method, result);
		if(!isAdded()) return;
		Log.e(TAG, result.toString());
		// A saved contact with a positive id triggers a get_changes query, whose reply reloads the
		// contact and hides the progress dialog.
		if(method=="update_contact"){
			int id = result.optInt("id");
			if(id>0){
				helper.getComm().queryGetChanges(this);
			}
		}else if(method=="get_changes"){
			helper.showStatus(getResources().getString(R.string.edit_contact_status_saved));
			prepareVContact();
			hideProgressDialog();
		}
	}

	public void onActionMsgClicked(View v) {
		onCommandSelected("sms", v.getTag());
	}

	@Override
	public void onClick(View v) {
		// Uses the first number whose destination supports SIP calling; if none does, the tap does
		// nothing.
		if(v==freeCallButton){
			ArrayList<ContactItem> items = new ArrayList<ContactItem>();
			for (ContactItem item : this.contact.items) {
				if(item.isPhone() || item.isVoip()){
					if(!app.getData().checkCapsForDest(item.value, ContactItem.CAPS_SIP_CALLING)) continue;
					items.add(item);
				}
			}
			if(items.size()>1){
				tryMakeFreeSipCall(items.get(0).getValueForDialer());
			}else if(items.size()==1){
				tryMakeFreeSipCall(items.get(0).getValueForDialer());
			}
		}else if(v==freeTextButton){
			ArrayList<ContactItem> items = new ArrayList<ContactItem>();
			for (ContactItem item : this.contact.items) {
				if(item.isPhone() || item.isVoip()){
					if(!app.getData().checkCapsForDest(item.value, ContactItem.CAPS_PUSH_MESSAGING)) continue;
					items.add(item);
				}
			}
			if(items.size()>1){
				onCommandSelected("sms", items.get(0).getValueForDialer());
			}else if(items.size()==1){
				onCommandSelected("sms", items.get(0).getValueForDialer());
			}
		}else if(v==inviteButton){
			showInviteSms();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows built by populateVContact always carry DEST, so dest is the tapped row's number and
		// TYPE picks the action.
		Object o = parent.getAdapter().getItem(position);
		if(o instanceof Map<?,?>){
			Map<?,?> mp=(Map<?,?>)o;
			if(mp.get("dest")!=null) {
				dest = mp.get("dest").toString();
			}
			onCommandSelected(mp.get(TYPE), dest);
		}
	}

	/**
	 * Makes a free SIP call, first requesting the call permissions if any of them are missing.
	 * @param dest number to call
	 */
	protected void tryMakeFreeSipCall(String dest){
		List<String> needed = getRevokedPermsForCall();
		if(needed.isEmpty()){
			makeFreeSipCall(dest);
		}else{
			// Saved before asking, because the result arrives later in onRequestPermissionsResult.
			mDestPendingToCall = dest;
			int len = needed.size();
			String[] array = new String[len];
			for(int i = 0; i < len; i++){
				array[i] = needed.get(i);
			}
		    this.requestPermissions(array, FREE_CALL_PERMS_REQUEST_CODE);
		}
	}

	protected void makeFreeSipCall(String dest){
		if(app.getData().hasVerifiedCallerId()){
			// For example "+15551234567" becomes "vox#15551234567".
			if(dest.startsWith("+")) dest = dest.substring(1);
			dest ="vox#"+dest;
			app.makeSipCall(getActivity(), dest);
		}else{
			// Without a verified caller id, verification starts instead, and the call is not
			// retried here.
			helper.startCallerIdVerificationForThisMobile(VERIFY_REASON_DATA_CALLING);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Proceeds only with at least one result and every permission granted; an empty result
		// array or any denial does nothing.
		boolean allow = grantResults.length > 0;
		for(int i : grantResults){
			if(i != PackageManager.PERMISSION_GRANTED){
				allow = false;
				break;
			}
		}
		if(allow){
			if(requestCode == FREE_CALL_PERMS_REQUEST_CODE) {
				makeFreeSipCall(mDestPendingToCall);
			}else if(requestCode == CALL_PERMS_REQUEST_CODE){
			   dialer.dial(mDestPendingToCall);
			}
		}
	}

	/**
	 * "call" and "callsms" dial, "sms" returns the number to the caller with RESULT_OK and
	 * finishes, free call starts a SIP call, invite opens the invite SMS; any other type is
	 * ignored.
	 */
	protected void onCommandSelected(Object type, Object param){
		if(type=="callsms"||type=="call"){
			String dest = (String)param;
			tryDial(dest);
		}else if(type=="sms"){
			Intent intent = new Intent();
			intent.putExtra("com.tornetia.IntentCmd", type=="sms" ? App.INTENT_EXTRA_CMD_SMS : App.INTENT_EXTRA_CMD_CALL);
			// param must not be null here, as toString is called on it.
			intent.putExtra("com.tornetia.IntentCmdParam", param.toString());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}else if(type == TYPE_FREE_CALL_AND_MSG){
			Log.v(TAG, "Free call to "+param.toString());
			tryMakeFreeSipCall(param.toString());
		}else if(type==TYPE_INVITE){
			showInviteSms();
		}
	}

	/**
	 * Same permission flow as tryMakeFreeSipCall, but under CALL_PERMS_REQUEST_CODE, so a grant
	 * resumes with dialer.dial.
	 */
	protected void tryDial(String dest){
		List<String> needed = getRevokedPermsForCall();
		if(needed.isEmpty()){
			dialer.dial(dest);
		}else{
			mDestPendingToCall = dest;
			int len = needed.size();
			String[] array = new String[len];
			for(int i = 0; i < len; i++){
				array[i] = needed.get(i);
			}
		    this.requestPermissions(array, CALL_PERMS_REQUEST_CODE);
		}
	}

	/**
	 * Opens an sms: URI addressed to the numbers from findDestStringForInvite, with the invite
	 * text as body; an exception from startActivityForResult, such as no app handling the intent,
	 * is ignored.
	 */
	void showInviteSms(){
		Analytics.logEvent("invite_sms");
		String recipients = findDestStringForInvite();
		String body = getString((R.string.invite_contact_sms));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"+recipients));
		intent.putExtra("sms_body", body);
		try {
	        startActivityForResult(intent, ACT_REQ_SYSTEM_SMS_INVITE);
	    } catch (Exception e) {
	    }
	}


	/**
	 * Returns comma-separated phone numbers; once a mobile is seen, only mobiles are kept. Home H,
	 * mobile M1, work W, mobile M2 gives "H", then "M1" at the reset, skips W, ends "M1,M2"; with
	 * no mobiles all phone numbers are kept.
	 */
	protected String findDestStringForInvite() {
		String ret="";
		ArrayList<ContactItem> items = contact.items;
		if (items!=null) {
			boolean gotFirstMobile = false;
			int i=0, ln=items.size();
			while (i<ln) {
				ContactItem ci = items.get(i);
				if (ci.isKind(ContactItem.KIND_PHONE)) {
					if (!gotFirstMobile) {
						//first mobile, so drop the non-mobile numbers collected so far
						if (ci.isMobile()) {
							gotFirstMobile=true;
							ret="";
						}
					} else {
						if (!ci.isMobile()) {
							i++;
							continue;
						}
					}
					if (ret.length()>0) ret += ",";
					ret += ci.getValueForDialer();
				}
				i++;
			}
		}
		return ret;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the call method matters, since the shown rate and minutes are callback or local
		// rates chosen by it.
		if("callMethod".equals(key)){
			populateVContact();
		}
	}


	@Override
	public void onStop() {
		FragmentActivity activity = getActivity();
		if(activity!=null){
			PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onStop();
	}


}
