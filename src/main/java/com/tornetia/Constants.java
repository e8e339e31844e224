package com.tornetia;

/**
 * Common values related to application behavior
 */
public interface Constants {
    
    // Activity Request
    /** Request Login activity. */
    public static final int ACT_REQ_LOGIN = 101;
    /** Request Register activity. */
    public static final int ACT_REQ_REGISTER = 100;
    /** Request Welcome activity. */
    public static final int ACT_REQ_WELCOME = 102;
    /** Request Tell a friend activity. */
    public static final int ACT_REQ_TELL_FRIENDS = 103;
    /** Request Settings activity. */
    public static final int ACT_REQ_SETTINGS = 104;
    /** Request Help activity. */
    public static final int ACT_REQ_HELP = 105;
    /** Request View Contact activity. */
    public static final int ACT_REQ_VIEW_CONTACT = 106;
    /** Request Edit Contact activity. */
    public static final int ACT_REQ_EDIT_CONTACT = 107;
    /** Request Chat activity. */
    public static final int ACT_REQ_CHAT = 108;
    /** Request This Mobile activity. */
    public static final int ACT_REQ_THIS_MOBILE = 109;
    /** Request call history item activity. */
    public static final int ACT_REQ_CALL_HISTORY_ITEM = 110;
    /** Request account activity. */
    public static final int ACT_REQ_ACCOUNT = 111;
    /** Request Google sign in. */
    public static final int ACT_REQ_GOOGLE_AUTH = 201;
    /** Request Facebook sign in. */
    public static final int ACT_REQ_FACEBOOK_AUTH = 202;
    /** Customized Android platform SMS compose intent requests. */
    public static final int ACT_REQ_SYSTEM_SMS_INVITE = 501;
    /** Android platform phone call intent requests. */
    public static final int ACT_REQ_SYSTEM_PHONE_CALL = 500;

    /** GCM Sender id. */
	public static final String GCM_SENDER_ID           = "YOUR_GCM_SENDER_ID";
	/** Prefix for push keys. */
	public static final String PUSH_KEY_PREFIX         = "g_";
	
	public static final String DOWNLOAD_URL_MAIN_APP   = "http://m.app.example";
	
	/** Facebook app id. */
	public static final String FACEBOOK_APP_ID         = "YOUR_FACEBOOK_APP_ID";

    /**
     * Ids for showDialog/onCreateDialog. Activities hand ids they don't handle to the base class,
     * so each value must stay unique across all of them. Gaps in the numbering carry no meaning.
     */
    public static final int DIALOG_LOGIN = 1;
    public static final int DIALOG_LICENSE = 3;
    public static final int DIALOG_PROGRESS = 4;
    public static final int DIALOG_INFO = 5;
    public static final int DIALOG_RECOVER_PASSWORD = 6;
    public static final int DIALOG_ACCOUNT = 8;
    public static final int DIALOG_ROAMING = 9;
    public static final int DIALOG_APP_CONFLICT = 10;
    public static final int DIALOG_DOWNLOAD_VOIP_ADDON = 11;
    public static final int DIALOG_CONFIRM = 12;
    public static final int DIALOG_THIS_MOBILE_COUNTRY = 13;
    public static final int DIALOG_VERIFY_CALLERID = 14;
    public static final int DIALOG_VERIFY_CALLERID_CHECK_SMS = 15;
    public static final int DIALOG_PHONE_TYPES = 20;
    public static final int DIALOG_IM_TYPES = 21;
    
    public static final int DIALOG_SMS_DEST_TYPES = 30;
    public static final int DIALOG_DIALER_DEST_TYPES = 31;
    public static final int DIALOG_DIALER_MORE = 32;
    public static final int DIALOG_CALL_METHOD = 33;
    public static final int DIALOG_RATE_CALL_QUALITY = 34;
    public static final int DIALOG_CONTACT_TOGGLE_ZNUMS = 35;
    public static final int DIALOG_ASK_SYNC_CONTACTS = 36;
    public static final int DIALOG_GOOGLE_ACCOUNTS = 40;
    public static final int DIALOG_WEBVIEW = 60;

    public static final int DIALOG_UPDATE_REQUIRED = 51;
    public static final int DIALOG_UPDATE_AVAILABLE = 52;
    

    /** Constant to identify linked account id of facebook type */
	public static final int LINKED_ACCOUNT_TYPE_FACEBOOK = 1;
	/** Constant to identify linked account id of google type */
	public static final int LINKED_ACCOUNT_TYPE_GOOGLE = 2;

    public static final int HINT_DIALOG_DIALER = 0;
	public static final int HINT_DIALOG_CHATS = 1;
	public static final int HINT_DIALOG_CHAT = 2;
	public static final int HINT_DIALOG_CONTACTS = 3;
	public static final int HINT_DIALOG_CALL_HISTORY = 4;
	public static final int HINT_DIALOG_DIALER_CALL_METHODS = 5;

	/**
	 * Reason passed to caller id verification. ChatActivity uses VERIFY_REASON_MESSAGING when
	 * sending without a verified caller id.
	 */
	public static final int VERIFY_REASON_GENERAL = 0;
	public static final int VERIFY_REASON_MESSAGING = 1;
	public static final int VERIFY_REASON_FREE_CALLING = 2;
	public static final int VERIFY_REASON_DATA_CALLING = 3;

	/**
	 * Menu item ids matched in onOptionsItemSelected, so ids shown together in one menu must
	 * differ. MENU_DELETE_SMS serves the chat screen and MENU_DELETE_ALL_SMS the thread list.
	 */
	public static final int MENU_DONE = 1;
	public static final int MENU_DISCARD = 2;
	public static final int MENU_SETTINGS = 11;
	public static final int MENU_HELP = 12;
	public static final int MENU_ACCOUNT = 13;
	public static final int MENU_TELL_FRIENDS = 14;
	public static final int MENU_ADD_CONTACT = 15;
	public static final int MENU_EDIT_CONTACT = 16;
	public static final int MENU_DELETE_CONTACT = 17;
	public static final int MENU_SETUP_CALLBACK = 18;
	public static final int MENU_DELETE_SMS = 31;
	public static final int MENU_DELETE_ALL_SMS = 32;
	public static final int MENU_DELETE_ALL_CALLS = 33;
	public static final int MENU_LOGOUT = 34;


}
