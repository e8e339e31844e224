/*
 * Runs the main signed-in screen: a ViewPager with four tab fragments (dialpad, chats, contacts,
 * call history), a navigation drawer, a toolbar with a call-method item, and a credit balance bar.
 * onCreate builds the views and registers a preference listener, two broadcast receivers and a
 * contacts observer. It then starts in-app billing and passes its own launch intent to
 * onNewIntent. onNewIntent counts launches, requests server changes, sets up push and SIP, and
 * handles push commands. Server replies reach onCommResponse, which refreshes the balance, logs
 * out when the data is no longer logged in, and offers app updates. onDestroy removes the
 * registrations only when onCreate got far enough to make them.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bugsnag.android.Bugsnag;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.tornetia.App;
import com.tornetia.CommCallback;
import com.tornetia.ContactsContentObserver;
import com.tornetia.Data;
import com.tornetia.R;
import com.tornetia.adapters.FragmentsPagerAdapter;
import com.tornetia.billing.InAppProductInfo;
import com.tornetia.billing.InappHelper;
import com.tornetia.db.AppInfo;
import com.tornetia.dialogs.AskSyncContactsDialog;
import com.tornetia.dialogs.RateCallQualityDialog;
import com.tornetia.dialogs.RoamingDialogFragment;
import com.tornetia.dialogs.UpdateDialogFragment;
import com.tornetia.fragments.BaseFragment;
import com.tornetia.fragments.CallHistoryFragment;
import com.tornetia.fragments.ChatsFragment;
import com.tornetia.fragments.ContactsFragment;
import com.tornetia.fragments.DialpadFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.push.PushHelper;
import com.tornetia.services.TornetiaService;
import com.tornetia.util.Log;
import com.tornetia.util.OwnProfile;
import com.tornetia.util.StringUtil;
import com.tornetia.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserActivity extends BaseFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener
{
	private static final String	TAG				= "UserActivity";

	private static final String	TABN_DIALER			= "dialer";
	private static final String	TABN_CHATS			= "chats";
	private static final String	TABN_CONTACTS		= "contacts";
	private static final String	TABN_CALL_HISTORY	= "log";
	
	/**
	 * Tab indexes follow the order in which getFragments adds the fragments, so 0 is the dialpad,
	 * 1 chats, 2 contacts and 3 call history; startFragment and onPageSelected compare pages
	 * against these values.
	 */
	public static final int TAB_DIALER = 0;
	public static final int TAB_CHATS = 1;
	public static final int TAB_CONTACTS = 2;
	public static final int TAB_CALL_HISTORY = 3;
	
	private ViewPager		mViewPager;
	/**
	 * Index of the page last selected; onCreateOptionsMenu reads it to leave out the call-mode
	 * item while the chats tab is showing.
	 */
	private int mCurrentPage = 0;
	private ContactsContentObserver contactsContentObserver;
	
	View mDrawerHeader;
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	Toolbar mTopToolbar;
	/**
	 * Created on the first Facebook invite and reused afterwards; onActivityResult forwards the
	 * invite result only while this is non-null.
	 */
	CallbackManager mFBCallbackManager;
	TextView mCreditBalance;
	/**
	 * Set in onPrepareOptionsMenu and null before that, or whenever the toolbar menu holds no
	 * call-mode item, so updateMenuItems checks it first.
	 */
	MenuItem callModeItem;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		app.initApp();
		
		// On tablets the orientation request is reset to unspecified, which lets the system
		// choose; on other devices the activity's declared orientation stays.
		if (Utils.isTablet(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// A shortcut-creation launch only returns the shortcut as the result and finishes without
		// building any UI. Because this returns before receiversRegistered is set, onDestroy skips
		// unregistering, and onPostCreate finds no drawer toggle.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction()))
		{
			setupShortcut();
			finish();
			return;
		}

		Bugsnag.setUser(getPrefs().getUserid(), null, null);
		
		setContentView(R.layout.user);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		FragmentsPagerAdapter mPagerAdapter = new FragmentsPagerAdapter(this.getSupportFragmentManager(), this);
		mPagerAdapter.setFragments(getFragments());

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// A limit of 3 with four pages keeps every tab fragment alive, so switching tabs never
		// recreates a fragment.
		mViewPager.setOffscreenPageLimit(3);

		TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tabLayout);

		tabLayout.setupWithViewPager(mViewPager);
		
		// setupWithViewPager creates one tab for each adapter page, and each tab is then given the
		// adapter's custom view for the same index.
		for (int i=0; i<tabLayout.getTabCount(); i++) {
			View tabView = mPagerAdapter.getTabView(i);
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setCustomView(tabView);
		}
		
		// initActionbar must run first because it installs mTopToolbar as the support action bar,
		// which initDrawer reads. It also moves the pager to the contacts tab, and since the page
		// listener is already attached, that can fire onPageSelected.
		initActionbar();
		initDrawer();
		initCreditBar();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserActivity.this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// The push receiver is registered as not exported, so it only hears broadcasts from this
		// app; the SIP-state receiver uses the plain registration call.
		ContextCompat.registerReceiver(this, pushMessagingReceiver, new IntentFilter("com.tornetia.IntentPush"), ContextCompat.RECEIVER_NOT_EXPORTED);
		registerReceiver(sipRegistrationStateReceiver, new IntentFilter("com.normetix.service.REGISTRATION_CHANGED"));
		
		contactsContentObserver = new ContactsContentObserver(getPrefs(), this, this.getApp().getContactsHelper());
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);
		// Set only after every listener, receiver and observer above is registered, so onDestroy
		// unregisters exactly when all of them exist.
		receiversRegistered = true;

		// Start the background notification service if notifications are enabled
		if ( getPrefs().isShowNotifications() ) {
			TornetiaService.actionStart(this);
		}
		
		// A purchase is reported to the server first. The purchase is consumed only when the
		// server answers with error 0; otherwise it stays unconsumed and the status is logged.
		InappHelper inappHelper = app.createInappHelper(this);
		inappHelper.setMainCallback(new InappHelper.Callback() {

			@Override
			public void inappBillingReady(boolean ok) {
				Log.v(TAG, "Inapp billing ready ok="+ok);
			}

			@Override
			public void inappProductPurchased(final String purchaseInfo) {
				// when a new product is purchased query the server 
				Log.v(TAG, "Inapp purchase complete. Receipt="+purchaseInfo);
		
				UserActivity.this.app.getComm().queryIapProcess(purchaseInfo, new CommCallback()	{
					@Override
					public void onCommResponse(String method, JSONObject result)	{
						UserActivity.this.onCommResponse(method, result);
						// A reply with no "error" key counts as 0, so a reply without that key is
						// treated as a confirmed purchase.
						int error = result.optInt("error", 0);
		
						String status = result.optString("status", "");
						
						if( error == 0 ) {	
							// When the servers Process In App Purchase is complete we will 
							// consume the purchase from Google Play InApp Billing
							Log.d(TAG, "In app purchase confirmed!");
							// The helper is read from the app again at reply time, and the null
							// check skips consuming when the app holds no helper at that moment.
							InappHelper inappHelper = UserActivity.this.app.getInappHelper();
							if ( inappHelper != null ) {
								inappHelper.consumePurchase(purchaseInfo);
							}
							
						} else {
							Log.d(TAG, "In app purchase not confirmed. Status: " + status);
						}
		
					}
		
					@Override
					public void onCommFailure(String method, String message) {
						UserActivity.this.onCommFailure(method, message);
					}
		
					@Override
					public Activity getUiThreadRunner() {
						return UserActivity.this;
					}
				});				
			}
			
			@Override
			public void gotProductsFromInappBilling(boolean ok, ArrayList<InAppProductInfo> inAppProductInfos)
			{
				Log.v(TAG, "Got inventory response in main ok="+ok);
			}
			
			
			@Override
			public void inappProductConsumed(String receiptJson) {
				Log.v(TAG, "Inapp consumed receipt="+receiptJson);
			}
		});
		
		// create() runs after the main callback is set, so billing-ready and purchase events reach
		// that callback.
		inappHelper.create();
		
		// The launch intent goes through the same path as later intents, so the login check,
		// launch counting and push-command handling also apply on first start.
		onNewIntent(getIntent());
	}

	void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle connects the drawer to the toolbar's home button. onOptionsItemSelected gives
		// it the first chance at a click, and onPostCreate syncs its icon.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
        };
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                // The drawer closes before any item acts. Logout and settings both record this
                // instance in ActivityHelper.useractivity before showing the confirm dialog or
                // starting the account screen.
                switch (menuItem.getItemId()) {
					case R.id.drawerLogout:
						ActivityHelper.useractivity = UserActivity.this;
						showConfirm();
						break;
					case R.id.drawerSettings:
						ActivityHelper.useractivity = UserActivity.this;
						startActivity(new Intent(UserActivity.this, MyAccountActivity.class));
						break;
					case R.id.drawerInvite:
						sendFBInvite();
						break;
					case R.id.drawerGetCredits:
						helper.showAddCredit();
						break;
				}
                return true;
            }
        });

		Data data = app.getData();
        // The header must be inflated here, before setProfileAvatar reads the image view from it.
        // The email and number are filled only when a profile exists, and the stored number gets a
        // leading "+".
        mDrawerHeader = ((NavigationView)mDrawerLayout.findViewById(R.id.navigation_view)).inflateHeaderView(R.layout.drawer_header);
		JSONObject contact = data.getProfile();
		if (contact != null) {
			TextView email = (TextView) mDrawerHeader.findViewById(R.id.drawerEmail);
			email.setText(contact.optString("email", null));
			TextView number = (TextView) mDrawerHeader.findViewById(R.id.drawerNumber);
			number.setText("+" + getPrefs().getMyNumber());
		}
		setProfileAvatar();
		// The Facebook SDK is initialised here, so it is ready before sendFBInvite can run from
		// the drawer.
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	private void setProfileAvatar() {
		ImageView imageView = (ImageView) mDrawerHeader.findViewById(R.id.profile_image);
		// An empty path leaves the header's layout image unchanged.
		String path = OwnProfile.getOwnPhotoPath(this, true);
		if (StringUtil.isNotEmpty(path)) {
			imageView.setImageDrawable(new BitmapDrawable(getResources(), path));
		}
	}

	/**
	 * Does nothing when the invite dialog cannot be shown. Otherwise it shows a progress indicator
	 * that success, cancel and error each hide. The dialog's outcome comes back through
	 * onActivityResult into mFBCallbackManager.
	 */
	private void sendFBInvite() {
		if (AppInviteDialog.canShow()) {
			this.helper.showProgress(true, getString(R.string.fb_progress));
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
					.build();
			AppInviteDialog appInviteDialog = new AppInviteDialog(this);
			if (mFBCallbackManager == null) {
				mFBCallbackManager = CallbackManager.Factory.create();
			}
			appInviteDialog.registerCallback(mFBCallbackManager,
					new FacebookCallback<AppInviteDialog.Result>() {
						@Override
						public void onSuccess(AppInviteDialog.Result result) {
							UserActivity.this.helper.showProgress(false);
						}

						@Override
						public void onCancel() {
							UserActivity.this.helper.showProgress(false);
						}

						@Override
						public void onError(FacebookException e) {
							UserActivity.this.helper.showProgress(false);
						}
					});
			appInviteDialog.show(content);
		}
	}

	/**
	 * A tap anywhere on the credit bar opens the add-credit flow. The balance text view is kept so
	 * updateMenuItems can fill it.
	 */
	void initCreditBar() {
		View creditBar = findViewById(R.id.credit_bar);
		creditBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helper.showAddCredit();
			}
		});
		mCreditBalance = (TextView) findViewById(R.id.creditBalance);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the balance and the call-mode title every time the screen returns to the
		// front.
		updateMenuItems();
		
		InappHelper inappHelper = app.getInappHelper();
		if ( inappHelper != null ) {
			inappHelper.onResume();
		}

		// A new version code resets the launch count to 0 and re-arms the rating prompt, so each
		// installed version can ask once.
		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (version != getPrefs().getAppVersion()) {
				getPrefs().setAppVersion(version);
				getPrefs().setAppLaunchCount(0);
				getPrefs().setPromptRating(true);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException" + e.getMessage());
		}
		// Example: the first start after an update runs onNewIntent and raises the old count by
		// one, then this onResume sees the new version and resets the count to 0. The next three
		// delivered intents raise it to 3, and that onResume shows the dialog. Clearing the flag
		// stops it from showing again.
		if (getPrefs().getAppLaunchCount() == 3 && getPrefs().shouldPromptRating()) {
			showRateAppDialog();
			getPrefs().setPromptRating(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items go into the toolbar's own menu, not the passed menu. Clearing it first keeps
		// repeated rebuilds from adding the call-mode item twice. Toolbar clicks are routed into
		// onOptionsItemSelected.
		Menu topMenu = mTopToolbar.getMenu();
		topMenu.clear();
		// item 35 shows the outgoing call connection method
		if (mCurrentPage != TAB_CHATS)
			MenuItemCompat.setShowAsAction(topMenu.add(Menu.NONE, MENU_CALL_MODE, 1, getString(R.string.outgoing_wifi_3g)),
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mTopToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				return true;
			}
		});
		return super.onCreateOptionsMenu(topMenu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Menu topMenu = mTopToolbar.getMenu();
		// On the chats tab no call-mode item exists, so the lookup gives null and updateMenuItems
		// leaves the title alone.
		callModeItem = topMenu.findItem(MENU_CALL_MODE);
		updateMenuItems();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes home-button clicks before the superclass sees them.
		if( mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	List<BaseFragment> fragments;

	/**
	 * The list order defines the tab indexes TAB_DIALER to TAB_CALL_HISTORY. Each call builds new
	 * instances and stores them in fragments.
	 */
	private List<BaseFragment> getFragments() {
		fragments = new ArrayList<BaseFragment>();
		fragments.add(DialpadFragment.newInstance());
		fragments.add(ChatsFragment.newInstance());
		fragments.add(ContactsFragment.newInstance());
		fragments.add(CallHistoryFragment.newInstance());
		return fragments;
	}

	private void initActionbar()	{
		AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appBar);
		mTopToolbar = (Toolbar) appbar.findViewById(R.id.topToolbar);

		setSupportActionBar( mTopToolbar );
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.app_name));

		// The screen opens on the contacts tab.
		startFragment(TAB_CONTACTS);
	}

	@Override
	public void onNewIntent(Intent intent)	{
		// Every delivered intent counts as one launch, and onResume reads this count when deciding
		// on the rating prompt.
		getPrefs().setAppLaunchCount(getPrefs().getAppLaunchCount()+1);

		Log.v(TAG, "NewIntent " + intent);
		
		// A phone-number extra is used only when logged in: it becomes the dialer's destination on
		// the app, and the dialer tab is selected.
		String phoneNumberExtra = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		
		if (getPrefs().hasLoginDetails()) {
			getComm().queryGetChanges(this);
			ensurePushMessaging();

			ensureSipService();
			
			if (phoneNumberExtra != null) {
				app.destForDialer = phoneNumberExtra;
				// Make sure UserActivity shows DialerFragment
				startFragment(TAB_DIALER);
			}
		} else {
			// Show welcome screen and finish user activity if no login details.
			showWelcomeActivity();
			// Without login details the welcome screen starts and this activity finishes, but the
			// push command below is still handled.
			finish();
		}

		handlePushMessagingIntent(intent);
	}

	private void handlePushMessagingIntent(Intent pushMsgIntent)
	{
		// The default command 0 matches no case below, so an intent without a command only clears
		// the stored chat address.
		int cmd = pushMsgIntent.getIntExtra("com.tornetia.IntentCmd", 0);
		// A chat address saved in preferences wins over the intent parameter. It is cleared on
		// every call, so each saved address is used once.
		String chatAddress = getPrefs().getChatAddress();

		if(TextUtils.isEmpty(chatAddress)) {
			chatAddress = pushMsgIntent.getStringExtra("com.tornetia.IntentCmdParam");
			Log.v(TAG, "Chat Address cmd="+ cmd +" intent: " + chatAddress);
		} else {
			Log.v(TAG, "Chat Address cmd="+ cmd +" prefs: " + chatAddress);
		}
		
		getPrefs().setChatAddress("");

		switch (cmd)
		{
		case App.INTENT_EXTRA_CMD_SMS:
			// open the chat with the given address
			if (!TextUtils.isEmpty(chatAddress))
			{
				app.showChat(this, chatAddress);
			}
			break;
		case App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY:
			// ask the user to rate the quality of a call
			String rateCallDest;
			int rateCallId;
    		rateCallId = pushMsgIntent.getIntExtra("com.tornetia.IntentRateCallId", 0);
    		Log.v(TAG, "pushMsgIntent.RateCallId="+rateCallId);
    		// The rate dialog opens only for a positive call id with a non-null destination. Both
    		// values are kept in fields that showRateCallQualityDialog reads.
    		if(rateCallId > 0)
    		{
    			rateCallDest = pushMsgIntent.getStringExtra("com.tornetia.IntentDest");
    			Log.v(TAG, "onNewIntent().RateCallDest="+rateCallDest);
    			if( rateCallDest != null )
    			{
    				this.rateCallDest = rateCallDest;
    				this.rateCallId = rateCallId;
    				Log.v(TAG, "onNewIntent() request rate call dialog");		    				
    				showRateCallQualityDialog();
    			} 	
    		}
    		break;
		}
	}

	@Override
	public void onStart()
	{
		Prefs prefs = this.getPrefs();
		// The roaming dialog appears when roaming internationally and either use while roaming is
		// not allowed or the dialog is still set to show.
		if( prefs.isIntlRoaming() && (!prefs.isAllowUseWhenRoaming() || prefs.isShowRoamingDialog()) )
		{
			this.showDialogRoaming();
		}
		super.onStart();
	}

	private boolean receiversRegistered = false;
	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "onDestroy");

		// Clearing the flag first keeps a second pass from unregistering twice.
		if( receiversRegistered )	{
			receiversRegistered = false;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserActivity.this);
			prefs.unregisterOnSharedPreferenceChangeListener(this);

			unregisterReceiver(pushMessagingReceiver);
			unregisterReceiver(sipRegistrationStateReceiver);
			getContentResolver().unregisterContentObserver(contactsContentObserver);
		}

		// The billing helper is disposed even when the receivers were never registered.
		app.disposeInappHelper();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		Log.v(TAG, "onActResult! reqCode="+requestCode+" resultCode="+resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Contact-view, call-history-item and chat results carry the same command extras. With
		// RESULT_OK and data, SMS opens a chat with the parameter, and a rate command is sent to
		// handlePushMessagingIntent, which reads the same extras.
		case ACT_REQ_VIEW_CONTACT:
		case ACT_REQ_CALL_HISTORY_ITEM:
		case ACT_REQ_CHAT:
			if (resultCode == Activity.RESULT_OK) {
				Log.v(TAG, "Back from View Contact");
				if (data != null) {
					int cmd = data.getIntExtra("com.tornetia.IntentCmd", 0);
					String cmdParam = data.getStringExtra("com.tornetia.IntentCmdParam");

					switch (cmd) {

						case App.INTENT_EXTRA_CMD_SMS:
							app.showChat(this, cmdParam);
							break;

						case App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY:
							handlePushMessagingIntent(data);
							break;
					}
				}
			}
			break;
	case ACT_REQ_EDIT_CONTACT:
			if (resultCode == Activity.RESULT_OK) {

				if (data != null) {

					int cmd = data.getIntExtra("com.tornetia.IntentCmd", 0);
					// A missing item id gives -1, which the contactId >= 0 test below skips.
					long contactId = data.getLongExtra("com.tornetia.IntentItemId", -1);

					switch (cmd) {

						default:
							break;

						case App.INTENT_EXTRA_CMD_VIEW_CONTACT:
			        	{
			        		if( contactId >= 0 ) {
			    				((App)getApplication()).showViewVContact(this, contactId);
			        		}
						}
					}
				}
			}
			break;
		default:
			// Among other request codes, only the Facebook invite code is forwarded, and only when
			// a callback manager exists.
			if (requestCode == CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode()) {
				if (mFBCallbackManager != null)
					mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
			break;
        }
		// Every result, whatever its request code, is also offered to the billing helper.
		InappHelper inappHelper = app.getInappHelper();
		if ( inappHelper != null ) {
			inappHelper.handleActivityResult( requestCode, resultCode, data );
		}
	}

	/**
	 * Shows the balance on the credit bar and the chosen call method on item 35.
	 */
	public void updateMenuItems() {
		if (mCreditBalance != null)
			mCreditBalance.setText(app.getData().getBalanceAsDollars());
		if (callModeItem != null) {
			// VoIP mode shows the Wi-Fi/3G title. Any other method shows the local-number title
			// when the app can do call-through, and the callback title otherwise.
			if (getPrefs().getCallMethod() == Prefs.CALL_METHOD_VOIP)
				callModeItem.setTitle(R.string.outgoing_wifi_3g);
			else
				callModeItem.setTitle(app.canDoCallthrough() ? R.string.local_phone_number : R.string.callback);
		}
	}

	/**
	 * Asks before logging out; on yes all data is erased and the welcome screen shows.
	 */
	public void showConfirm() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_logout_title)
				.setMessage(R.string.confirm_logout_text)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Local data is erased first; userHasLoggedOut then removes the SIP
						// account and returns to the welcome screen.
						app.getData().eraseAllData();
						userHasLoggedOut();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	private void showWelcomeActivity() {
		Intent i = new Intent();
		i.setClass(this, WelcomeActivity.class);
		this.startActivity(i);
	}

	/**
	 * Reached from the logout confirmation and from onCommResponse when the data no longer reports
	 * a login. Both end with the welcome screen and this activity finished.
	 */
	void userHasLoggedOut()
	{
		app.deleteSipAccount();
		
		showWelcomeActivity();
		finish();
	}

	private void setupShortcut() {
		// The shortcut's intent relaunches this same activity by class name. The name, icon and
		// that intent go back to the caller as RESULT_OK, and the caller creates the shortcut.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, getClass().getName());
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
                Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.ic_launcher));

        setResult(RESULT_OK, intent);
	}

	@Override
	public void onCommResponse(String method, JSONObject result)
	{
		super.onCommResponse(method, result);
		// The balance is refreshed after every reply, before the login check. If the data reports
		// logged out, the user is logged out and no method-specific handling runs.
		updateMenuItems();
		
		if( !app.getData().isLoggedIn() ) {
			userHasLoggedOut();
			return;
		}
		
		if (method == "rate_call_quality") {
			if (result.has("id")) {
				helper.showStatus(getString(R.string.rating_submitted));
			}
			return;
		}

		if (method == "delete_contact") {
			if (result.has("id")) {
				helper.showProgress(false);
				helper.showStatus(getString(R.string.user_status_contact_deleted));
				helper.getComm().queryGetChanges(this);
			}
			return;
		}

		// A required update always shows its dialog; an optional update shows only while
		// preferences still allow a reminder.
		if (method == "get_changes") {
			AppInfo appInfo = app.getData().getAppInfo();
			if (appInfo != null && appInfo.isUpdateAvailable()) {
				if (appInfo.isUpdateRequired()) {
					showUpdateDialog(DIALOG_UPDATE_REQUIRED);
				} else if (getPrefs().canRemindAboutUpdate()) {
					showUpdateDialog(DIALOG_UPDATE_AVAILABLE);
				}
			}
			return;
		}
	}

	private void ensureSipService() {
		app.ensureSipService();
	}

	private BroadcastReceiver sipRegistrationStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Log.v(TAG, "bcast sip state " + intent);
			updateSipRegistrationState();
		}
	};

	private void updateSipRegistrationState() {
		Log.v(TAG, "SIP registration state changed");
	}

	/**
	 * Syncs push registration with the preference. When enabled with no stored id, it registers,
	 * and any exception is printed and dropped. When disabled with an id, it unregisters, clears
	 * the id and tells the server. When both agree, it does nothing.
	 */
	public void ensurePushMessaging()
	{
		boolean pushEnabled = getPrefs().isPushEnabled();
		String pushRegistrationId = getPrefs().getPushRegistrationId();

		PushHelper pushHelper = PushHelper.newPushHelper(this, app);

		if (pushEnabled && TextUtils.isEmpty(pushRegistrationId))
		{
			// register with push service
			Log.v(TAG, "Register to Push");
			try {
				pushHelper.register();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!pushEnabled && !TextUtils.isEmpty(pushRegistrationId))
		{
			// unregister from push service
			Log.v(TAG, "Unregister from Push");
			pushHelper.unregister();

			// The old id was read into a local variable before the preference is cleared, so the
			// server query still receives it.
			getPrefs().setPushRegistrationId(null);
			getComm().queryUpdateDevice(null, pushRegistrationId, CommCallback.EMPTY);
		}
	}

	/**
	 * Push broadcasts received while this activity exists take the same path as push intents
	 * delivered through onNewIntent.
	 */
	private BroadcastReceiver pushMessagingReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Log.v(TAG, "Received PushMsg Intent " + intent);
			handlePushMessagingIntent(intent);
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String property) {
		Log.v(TAG, "Prefs changed. key=" + property);

		if ("voip_enable_mobile_data".equals(property)) {
			app.ensureSipSettings(true);
		}
		else if ("push_enabled".equals(property)) {
			ensurePushMessaging();
		}
		else if ("sync_contacts".equals(property)) {
		} else if ("callMethod".equals(property)) {
			updateMenuItems();
		}
	}

	public void startFragment(int tabNumber) {
		 // mCurrentPage is updated before the pager moves, so it is already correct if the options
		 // menu is rebuilt.
		 mCurrentPage = tabNumber;
		mViewPager.setCurrentItem(mCurrentPage);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		return;
	}

	@Override
	public void onPageSelected(int position) {
		Log.v(TAG, "onPageSel " + position);
		mCurrentPage = position;
		if (mCurrentPage == TAB_CONTACTS) {
			Log.v(TAG, "ContactsFrag selected.");
			ensureAskContactsSync();
		} else if (mCurrentPage == TAB_DIALER && getPrefs().shouldShowDialerOverlay()) {
			// The dialpad's first showing after a sign-in shows its hint, once.
			getPrefs().setShowDialerOverlay(false);
			startActivity(new Intent(this, DialerOverlayActivity.class));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void ensureAskContactsSync()
	{
		Prefs prefs = this.getPrefs();

		Log.v(TAG, "Ensure AskSync "+prefs.hasLoginDetails()+" "+prefs.isSyncContacts()+" "+ prefs.isAskAboutSyncContacts());

		// This asks once, when logged in and sync is off; the dialog clears the ask flag.
		if ( prefs.hasLoginDetails() && !prefs.isSyncContacts() && prefs.isAskAboutSyncContacts() ) {
			showAskSyncContactDialog();
		}
	}

	/**
	 * Any exception from showing the dialog is printed and dropped, so a failed show does not
	 * crash the tab switch.
	 */
	private void showAskSyncContactDialog() {
		try {
			Log.v(TAG, "Show AskSync dialog");
			new AskSyncContactsDialog().show(getSupportFragmentManager(), "sync");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialogRoaming() {
		try {
			RoamingDialogFragment.newInstance(getPrefs()).show(getSupportFragmentManager(), "roaming");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showUpdateDialog(int type) {
		UpdateDialogFragment.newInstance(getPrefs(), type).show(getSupportFragmentManager(), "update");
	}

	private int rateCallId;
	private String rateCallDest;

	/**
	 * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
	 * state, for example when reached from a broadcast; such a dialog is not kept if that state is
	 * later restored.
	 */
	private void showRateCallQualityDialog() {
		RateCallQualityDialog dialog = RateCallQualityDialog.newInstance(rateCallId, rateCallDest, app);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "rate");
		ft.commitAllowingStateLoss();
	}

	private void showRateAppDialog() {
		// The positive button opens the app's store page. Its bold style is set in the show
		// listener because the dialog's buttons exist only once it is shown.
		AlertDialog rateApp = new AlertDialog.Builder(this)
				.setTitle(R.string.rate_app_title)
				.setMessage(R.string.rate_app_message)
				.setPositiveButton(Html.fromHtml(getString(R.string.rate_5stars)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tornetia")));
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.no_thanks, null).create();
		rateApp.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			}
		});
		rateApp.show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toggle is null when onCreate finished early for a shortcut. Otherwise syncState
		// matches the home icon to the drawer's restored open or closed state.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	/**
	 * Reloads the drawer header's avatar after contacts permission is granted.
	 */
	public void onContactsPermissionGranted() {
		setProfileAvatar();
	}
}
