/*
 * Gathers app-wide constants: dialog ids, menu item ids, activity request codes, hint dialog
 * indexes, linked-account types, verification reasons, and a few names and keys. Every field of an
 * interface is implicitly public, static and final, so any class that implements it can use these
 * names without qualifying them. Values repeat across groups, so a number identifies an item only
 * together with its group.
 */
package com.tornetia.util;

import android.view.Menu;

public interface Constants {

	public final static String APP_PNAME = "com.tornetia";// Package Name
	public final static String DOWNLOAD_URL_MAIN_APP = "http://m.app.example";

	/**
	 * Number of launches that must pass before a prompt is shown.
	 */
	public final static int LAUNCHES_UNTIL_PROMPT = 2;

	public final static int MIN_CREDITS_FOR_BANNER = 100;
	public final static String TORNETIA_SYSTEM_USER_PHONE = "15550100000";
	public final static String TORNETIA_SYSTEM_USER_NAME = "Example";

	// dialogs
	public final static int DIALOG_LOGIN = 1;
	/**
	 * Dialog ids need to differ only among themselves; the sequence has gaps and is not in order
	 * (21 comes before 20, 100 before 51).
	 */
	public final static int DIALOG_LICENSE = 3;
	public final static int DIALOG_PROGRESS = 4;
	public final static int DIALOG_INFO = 5;
	public final static int DIALOG_RECOVER_PASSWORD = 6;
	public final static int DIALOG_ACCOUNT = 8;
	public final static int DIALOG_ROAMING = 9;
	public final static int DIALOG_APP_CONFLICT = 10;
	public final static int DIALOG_DOWNLOAD_VOIP_ADDON = 11;
	public final static int DIALOG_CONFIRM = 12;
	public final static int DIALOG_THIS_MOBILE_COUNTRY = 13;
	public final static int DIALOG_VERIFY_CALLERID = 14;
	public final static int DIALOG_VERIFY_CALLERID_CHECK_SMS = 15;
	public final static int DIALOG_IM_TYPES = 21;
	public final static int DIALOG_PHONE_TYPES = 20;
	public final static int DIALOG_DIALER_DEST_TYPES = 31;
	public final static int DIALOG_SMS_DEST_TYPES = 30;
	public final static int DIALOG_DIALER_MORE = 32;
	public final static int DIALOG_CALL_METHOD = 33;
	public final static int DIALOG_RATE_CALL_QUALITY = 34;
	public final static int DIALOG_CONTACT_TOGGLE_ZNUMS = 35;
	public final static int DIALOG_ASK_SYNC_CONTACTS = 36;
	public final static int DIALOG_GOOGLE_ACCOUNTS = 40;
	public final static int DIALOG_CALLBACK_OTHER = 100;
	public final static int DIALOG_UPDATE_REQUIRED = 51;
	public final static int DIALOG_UPDATE_AVAILABLE = 52;
	public final static int DIALOG_WEBVIEW = 60;

	// menu
	public static final int MENU_DONE = Menu.FIRST;
	public static final int MENU_DISCARD = Menu.FIRST + 1;
	public static final int MENU_SETTINGS = Menu.FIRST + 10;
	public static final int MENU_HELP = Menu.FIRST + 11;
	public static final int MENU_ACCOUNT = Menu.FIRST + 12;
	public static final int MENU_TELL_FRIENDS = Menu.FIRST + 13;
	public static final int MENU_ADD_CONTACT = Menu.FIRST + 14;
	/**
	 * The chained ids work out to Menu.FIRST + 15, + 16 and + 17, so inserting a new id above them
	 * needs a free offset.
	 */
	public static final int MENU_EDIT_CONTACT = MENU_ADD_CONTACT + 1;
	public static final int MENU_DELETE_CONTACT = MENU_EDIT_CONTACT + 1;
	public static final int MENU_SETUP_CALLBACK = MENU_DELETE_CONTACT + 1;
	public static final int MENU_DELETE_SMS = Menu.FIRST + 30;
	/**
	 * These resolve to Menu.FIRST + 31 and + 32, just below MENU_LOGOUT at + 33.
	 */
	public static final int MENU_DELETE_ALL_SMS = MENU_DELETE_SMS + 1;
	public static final int MENU_DELETE_ALL_CALLS = MENU_DELETE_ALL_SMS + 1;
	public static final int MENU_LOGOUT = Menu.FIRST + 33;
	public static final int MENU_CALL_MODE = Menu.FIRST + 34;
	public static final int MENU_ADD_CREDIT = Menu.FIRST + 35;
	public static final int MENU_CONTACTS_ALL = Menu.FIRST + 36;
	public static final int MENU_CONTACTS_FREE = Menu.FIRST + 37;
	public static final int MENU_NEW_MESSAGE = Menu.FIRST + 38;
	public static final int MENU_CONTACTS_SEARCH = Menu.FIRST + 39;
	/**
	 * The chat ids come to Menu.FIRST + 41 and + 42, leaving + 40 free.
	 */
	public static final int MENU_CHAT_CALL = MENU_CONTACTS_SEARCH + 2;
	public static final int MENU_CHAT_UPLOAD = MENU_CHAT_CALL + 1;
	public static final int MENU_INVITE_CONTACTS = Menu.FIRST + 50;

	// activity return request codes:
	public static final int ACT_REQ_REGISTER = 100;
	public static final int ACT_REQ_LOGIN = 101;
	public static final int ACT_REQ_WELCOME = 102;
	public static final int ACT_REQ_TELL_FRIENDS = 103;
	public static final int ACT_REQ_SETTINGS = 104;
	public static final int ACT_REQ_HELP = 105;
	public static final int ACT_REQ_VIEW_CONTACT = 106;
	public static final int ACT_REQ_EDIT_CONTACT = 107;
	public static final int ACT_REQ_CHAT = 108;
	public static final int ACT_REQ_THIS_MOBILE = 109;
	public static final int ACT_REQ_CALL_HISTORY_ITEM = 110;
	public static final int ACT_REQ_ACCOUNT = 111;
	public static final int ACT_REQ_SHOP_GOOGLE_PLAY = 301;
	public static final int ACT_REQ_REWARD_SPONSORPAY = 310;
	public static final int ACT_REQ_GOOGLE_AUTH = 201;
	public static final int ACT_REQ_FACEBOOK_AUTH = 202;

	// Hint show dialogs
	public static final int HINT_DIALOG_DIALER = 0;
	public static final int HINT_DIALOG_CHATS = 1;
	public static final int HINT_DIALOG_CHAT = 2;
	public static final int HINT_DIALOG_CONTACTS = 3;
	public static final int HINT_DIALOG_CALL_HISTORY = 4;
	public static final int HINT_DIALOG_DIALER_CALL_METHODS = 5;

	// system apps intents
	public static final int ACT_REQ_SYSTEM_PHONE_CALL = 500;
	public static final int ACT_REQ_SYSTEM_SMS_INVITE = 501;

	// linked account types
	public static final int LINKED_ACCOUNT_TYPE_FACEBOOK = 1;
	public static final int LINKED_ACCOUNT_TYPE_GOOGLE = 2;

	/**
	 * Verification reasons run from 0 to 3.
	 */
	public static final int VERIFY_REASON_GENERAL = 0;
	public static final int VERIFY_REASON_MESSAGING = 1;
	public static final int VERIFY_REASON_FREE_CALLING = 2;
	public static final int VERIFY_REASON_DATA_CALLING = 3;
	/**
	 * Prefix placed before GCM push keys.
	 */
	public static final String GCM_PUSH_KEY_PREFIX = "g_";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";


}
