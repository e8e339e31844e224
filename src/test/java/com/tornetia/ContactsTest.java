/*
 * Robolectric tests that drive the contacts tab, the contact view and edit screens and the call
 * history against the in-process ApiServer and a fake phone contacts provider. reset registers
 * PhoneContacts under the ContactsContract authority before each test, so every test starts with
 * an empty in-memory table that PhoneContacts.add fills. signInAs must run before api, appContact
 * or addCredit, because api reads the user id it stores in me to attach the auth pair. The view
 * helpers read the screen: started drains queued intents, open checks an intent's target and
 * builds that activity, texts and assertShows compare the visible text, and tap, chooseRow and
 * chooseList act on the lists. settle and the waitUntil calls poll because syncing with the server
 * runs in the background.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.activities.CallHistoryItemActivity;
import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.EditContactActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.activities.ViewContactActivity;
import com.tornetia.db.Contact;
import com.tornetia.fragments.ContactsFragment;
import com.tornetia.preferences.Prefs;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * The contacts tab, the contact screens (view, add, edit) and the call history, from the main
 * screen of a signed-in user.
 */
public class ContactsTest extends AppTestBase {

	/**
	 * The phone's contacts as ContactsContract serves them, kept as one row per number, each with
	 * the same large photo, and the own profile without a photo.
	 */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Static so that add, assertReadClosed and the tests themselves, which run SQL on it
		 * directly, reach the table the provider instance serves; onCreate replaces it, so rows
		 * never carry over between tests.
		 */
		static SQLiteDatabase db;
		/** The cursors and photo files served but those of the contacts list, which the list keeps. */
		static List<Closeable> read;
		/**
		 * Written once in onCreate and served by openFile for every photo URI.
		 */
		File photo;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so nothing is left on disk after the test.
			db = SQLiteDatabase.create(null);
			read = new ArrayList<Closeable>();
			photo = new File(getContext().getCacheDir(), "photo.png");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// A blank 640 by 480 image; PNG is lossless, so the quality argument of 100
				// changes nothing.
				Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				// A failed write fails the test here, at setup, instead of later when the app
				// opens a photo.
				throw new AssertionError(e);
			}
			// The columns carry the ContactsContract.Data names the app queries: data1 holds the
			// number, data2 the Phone type, and is_super_primary marks the default number, 0
			// unless a test updates it.
			db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT,"
					+ " data2 INTEGER, is_super_primary INTEGER DEFAULT 0)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The URI's path segments pick which view of the one data table the query runs on.
			List<String> path = uri.getPathSegments();
			// Any path whose first segment is data, such as the phone numbers URI, reads the table
			// as is, with the app's own selection applied.
			String table = "data";
			// One row per contact: a contact added with two numbers, both under id 2, collapses
			// into a single row with _id 2, always marked as having a number.
			if (path.equals(Arrays.asList("contacts")))
				table = "(SELECT contact_id AS _id, display_name, 1 AS has_phone_number, '' AS lookup FROM data GROUP BY contact_id)";
			else if (path.get(0).equals("phone_lookup")) {
				// A number lookup matches when data1 equals a plus sign followed by the second
				// path segment; for a segment of 123 the stored value must be +123. The app's own
				// selection and arguments are replaced.
				table = "(SELECT display_name, NULL AS photo_uri, NULL AS photo_thumb_uri, data1 FROM data)";
				selection = "data1 = '+' || ?";
				args = new String[] { path.get(1) };
			} else if (path.equals(Arrays.asList("profile")))
				table = "(SELECT 0 AS _id, 'Me' AS display_name, '' AS lookup, NULL AS photo_uri, NULL AS photo_thumb_uri)";
			else if (!path.get(0).equals("data"))
				return null;
			// Using a parenthesised subquery as the table lets the app's projection and sort order
			// name the columns the subquery makes up.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			Cursor c = qb.query(db, projection, selection, args, null, null, sort);
			if (!path.equals(Arrays.asList("contacts")))
				read.add(c);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI and mode get the same photo, opened read-only.
			ParcelFileDescriptor file = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
			// Recorded so assertReadClosed can check the app closed this descriptor.
			read.add(file);
			return file;
		}

		/** Each cursor read for a lookup, a number or the own photo, and each photo file, is closed once read. */
		static void assertReadClosed() {
			// A cursor counts as closed by isClosed, a descriptor once its FileDescriptor is no
			// longer valid; query and openFile are the only places that add to read, so the cast
			// never meets another type.
			for (Closeable c : read)
				assertTrue(c instanceof Cursor ? ((Cursor) c).isClosed() : !((ParcelFileDescriptor) c).getFileDescriptor().valid());
		}

		// the app only reads the phone's contacts
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		/**
		 * Inserts one phone-number row; rows sharing an id make one contact with several numbers.
		 * It needs the db set up by reset, so tests call it only inside a test body.
		 */
		static void add(long id, String name, String number, int type) {
			ContentValues v = new ContentValues();
			v.put("contact_id", id);
			v.put("display_name", name);
			// The phone mimetype lets the app's filter on the data rows keep these rows as
			// numbers.
			v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			v.put("data1", number);
			// data2 takes a Phone type constant, which the screens show as a label such as MOBILE,
			// HOME or WORK.
			v.put("data2", type);
			db.insert("data", null, v);
		}
	}

	/**
	 * The signed-in user's id; api builds the auth value from it.
	 */
	String me;

	@Before
	public void reset() {
		// Registering the provider runs its onCreate, which resets the table, the photo and the
		// list of read cursors.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Granted up front; a test that needs the prompt denies one again afterwards.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_SIP);
	}

	void signInAs(String mobile) throws Exception {
		// The email is built from the mobile, and the user id comes from the auth object of the
		// sign-in reply.
		me = signIn(mobile + "@example.com", mobile).getJSONObject("auth").getString("user");
	}

	String api(String action, String... kv) {
		// Two slots are appended for the auth pair, so the arguments last_updated, 0 become
		// last_updated, 0, auth, and the token for me.
		String[] all = Arrays.copyOf(kv, kv.length + 2);
		all[kv.length] = "auth";
		all[kv.length + 1] = ApiServer.authFor(me);
		return ApiServer.call(action, all);
	}

	static void otherUser(String mobile) {
		// Signs up a second account straight on the server, leaving me unchanged, so its number
		// counts as an app user and earns the FREE badge.
		ApiServer.call("signin", "email", mobile + "@other.example", "mobile", mobile, "password", "x", "create", "1");
	}

	void addCredit() throws Exception {
		credit(me);
	}

	long appContact(String name, String number, int type, String... emails) throws Exception {
		// Kind 1 is the phone item; each email adds a kind 3 item, matching the items the server
		// later reports for saved contacts.
		JSONArray items = new JSONArray().put(new JSONObject().put("kind", 1).put("type", type).put("value", number));
		for (String email : emails)
			items.put(new JSONObject().put("kind", 3).put("type", 0).put("value", email));
		// An id of 0 asks the server for a new contact; the id it assigns is returned for opening
		// or editing it later.
		return new JSONObject(api("update_contact", "id", "0", "name", name, "items", items.toString(), "hasznums", "0")).getLong("id");
	}

	/** The main screen once the server's contacts are in the app's database. */
	UserActivity startMain(int contacts) {
		UserActivity main = startMain();
		// Polled because the server's contacts reach the app's database through a background sync.
		waitUntil(() -> app.getContentResolver().query(Contact.Contacts.CONTENT_URI, null, null, null, null).getCount() == contacts);
		return main;
	}

	static List<Intent> started(Activity a) {
		List<Intent> all = new ArrayList<Intent>();
		// Reads until the queue is empty, so calling it also discards earlier intents before the
		// step a test checks.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			all.add(i);
		return all;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The intent must name the expected class before the activity is built and taken through
		// setup.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String texts(Object screen) {
		StringBuilder sb = new StringBuilder();
		// An activity is read through its decor view; anything else must already be a View.
		AppStartTest.collectTexts(screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen, sb);
		return sb.toString();
	}

	static void assertShows(Object screen, String part) {
		// On failure the message shows the whole text of the screen.
		assertTrue(texts(screen), texts(screen).contains(part));
	}

	static void menu(Activity a, int id) {
		((Toolbar) a.findViewById(R.id.topToolbar)).getMenu().performIdentifierAction(id, 0);
	}

	/** A finger's tap on a row, for lists that take taps by touch. */
	static void tap(RecyclerView list, int position) {
		// getChildAt counts laid-out rows, so position must be a row currently on screen.
		View row = list.getChildAt(position);
		// The touch lands ten pixels in from the row's left edge, halfway down it, in the list's
		// own coordinates.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event follows 10 ms after the down at the same point, so the list sees a tap
		// rather than a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void chooseRow(ListView commands, int position) {
		// The position also serves as the row id.
		commands.performItemClick(commands.getChildAt(position), position, position);
	}

	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first search that returns the first match in pre-order, the root itself included,
		// or null when no view has the type.
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the contacts tab's bottom sheet and picks the list. */
	static void chooseList(UserActivity main, int itemId) {
		// The button opens the bottom sheet as a dialog, so the latest dialog is the sheet.
		main.findViewById(R.id.fab).performClick();
		AdapterView<?> grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
		for (int i = 0; i < grid.getCount(); i++)
			if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == itemId)
				grid.performItemClick(grid.getChildAt(i), i, i);
	}

	/** Waits until the server has this many calls to dest, then lets the app's replies land. */
	void settle(String dest, int calls) {
		// Splitting on the dest field gives one more part than it has matches: one call to dest
		// makes two parts, and 2 > 1 ends the wait.
		waitUntil(() -> api("get_changes", "last_updated", "0").split("\"dest\":\"" + dest + "\"").length > calls);
		long end = System.currentTimeMillis() + 1000;
		// A fixed further second for the app to handle the server's replies.
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void phoneContactsAfterPermissionFilterAndOpen() throws Exception {
		PhoneContacts.add(1, "Alice", "+14155550101", Phone.TYPE_MOBILE);
		PhoneContacts.add(2, "Bob", "+447700900123", Phone.TYPE_HOME);
		// A second row under the same id gives this contact two numbers, the second in local form
		// with a dash.
		PhoneContacts.add(2, "Bob", "555-0123", Phone.TYPE_WORK);
		// Registering the first contact's number as a user is what puts FREE under that row.
		otherUser("14155550101");
		signInAs("14155550100");
		// Denied so the tab starts empty and asks for the permission.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		UserActivity main = startMain();
		RecyclerView list = main.findViewById(R.id.listview);
		assertEquals(0, list.getChildCount());
		// Discards what the start queued, so the next intent read is the contact screen.
		started(main);
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// A result of 0 is PERMISSION_GRANTED, so the list loads as after a real grant.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		// Two rows, since the two-number contact is one row.
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("\n  Alice\n  FREE\n  Bob", texts(list));

		// The same menu action shows the search field; the second call hides it, and the full list
		// returns.
		menu(main, 40);
		TextView search = main.findViewById(R.id.inputSearch);
		search.setText("Al");
		waitUntil(() -> list.getChildCount() == 1);
		menu(main, 40);
		assertEquals(View.GONE, search.getVisibility());
		waitUntil(() -> list.getChildCount() == 2);

		list.getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// A phone contact opens with a fixed item id constant instead of a database id.
		assertEquals(App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT, next.getLongExtra(App.INTENT_EXTRA_ITEM_ID, 0));
		ViewContactActivity view = open(ViewContactActivity.class, next);
		// The rate arrives from the server after the screen opens.
		waitUntil(() -> texts(view).contains("¢/min"));
		assertShows(view, "Alice\n  Free call\n  Free message\n  +14155550101\n  MOBILE\n  1.2¢/min");
		list.getChildAt(1).performClick();
		ViewContactActivity bob = open(ViewContactActivity.class, shadowOf(main).getNextStartedActivity());
		assertShows(bob, "+447700900123\n  HOME");
		// a local number typed with a dash gets my area code
		assertShows(bob, "+14155550123\n  WORK");
		// By now the list, both views and their photos have read the provider.
		PhoneContacts.assertReadClosed();
	}

	@Test
	public void freeBadgeFollowsNewUsers() throws Exception {
		PhoneContacts.add(1, "Bob", "+447700900223", Phone.TYPE_HOME);
		signInAs("14155550200");
		UserActivity main = startMain();
		RecyclerView list = main.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("\n  Bob", texts(list));
		otherUser("447700900223");
		// A new intent makes the tab check its numbers against the server again.
		main.onNewIntent(new Intent(Intent.ACTION_MAIN));
		waitUntil(() -> texts(list).equals("\n  Bob\n  FREE"));
	}

	@Test
	public void appContactsFromTheSheetOpenOnceAndText() throws Exception {
		otherUser("14155550301");
		signInAs("14155550300");
		long dora = appContact("Dora", "14155550301", 2);
		appContact("Carl O'Neil", "447700900322", 1);
		// Waits until both contacts created on the server are in the app's database.
		UserActivity main = startMain(2);
		chooseList(main, R.id.tornetiaContactsOption);
		// chosen again while shown
		chooseList(main, R.id.tornetiaContactsOption);
		RecyclerView list = main.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 2);
		started(main);
		// Rows are ordered by name, and only the contact whose number belongs to a user shows
		// FREE.
		assertEquals("\n  Carl O'Neil\n  +447700900322\n  Dora\n  +14155550301\n  FREE", texts(list));
		menu(main, 40);
		((TextView) main.findViewById(R.id.inputSearch)).setText("Carl O'");
		waitUntil(() -> list.getChildCount() == 1);
		menu(main, 40);
		waitUntil(() -> list.getChildCount() == 2);
		tap(list, 1);
		List<Intent> opened = started(main);
		// One screen opened, although the list was chosen twice.
		assertEquals(1, opened.size());
		assertEquals(dora, opened.get(0).getLongExtra(App.INTENT_EXTRA_ITEM_ID, 0));
		ViewContactActivity view = open(ViewContactActivity.class, opened.get(0));
		view.findViewById(R.id.contact_free_text).performClick();
		assertTrue(view.isFinishing());
		// Passing the view's result to the main screen is what starts the chat, addressed to the
		// number with a plus sign.
		shadowOf(main).receiveResult(opened.get(0), Activity.RESULT_OK, shadowOf(view).getResultIntent());
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("+14155550301", chat.getStringExtra(App.INTENT_EXTRA_DEST));
	}

	@Test
	public void invitePhoneContactsBySms() throws Exception {
		PhoneContacts.add(1, "Alice", "+14155550401", Phone.TYPE_MOBILE);
		PhoneContacts.add(2, "Bob", "+447700900423", Phone.TYPE_HOME);
		PhoneContacts.add(2, "Bob", "+447700900424", Phone.TYPE_MOBILE);
		// Bob's default number
		PhoneContacts.db.execSQL("UPDATE data SET is_super_primary = 1 WHERE data1 = ?", new Object[] { "+447700900424" });
		signInAs("14155550400");
		UserActivity main = startMain();
		RecyclerView list = main.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 2);
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ContactsFragment)
				((ContactsFragment) f).onInviteContacts();
		// Lets the invite mode reach the list before rows are picked.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).performClick();
		main.findViewById(R.id.send_sms).performClick();
		// Only the default number of the picked contact is addressed.
		assertEquals("sms: + 447700900424 ,", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.select_all).performClick();
		main.findViewById(R.id.send_sms).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// Select all adds the other contact after the one already picked.
		assertEquals("sms: + 447700900424 , + 14155550401 ,", sms.getDataString());
		// The message text carries the app's download link.
		assertTrue(sms.getStringExtra("sms_body").contains("http://get.tornetia.com"));
		PhoneContacts.assertReadClosed();
	}

	@Test
	public void viewContactCallsOnceInvitesAndCallsFree() throws Exception {
		otherUser("14155550501");
		signInAs("14155550500");
		// The credit gives the view a balance to turn into minutes.
		addCredit();
		api("callthrough", "orig", "14155550500", "dest", "vox:verify");
		long ulla = appContact("Ulla", "14155550501", 2);
		long olaf = appContact("Olaf", "447700900522", 1);
		UserActivity main = startMain(2);
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
		app.getPrefs().setFirstCall(false);
		app.showViewVContact(main, olaf);
		ViewContactActivity view = open(ViewContactActivity.class, shadowOf(main).getNextStartedActivity());
		waitUntil(() -> texts(view).contains("¢/min"));
		// At 6.0¢ a minute, $5.00 pays for 500 / 6 = 83.3, shown as 83 minutes.
		assertShows(view, "$5.00\n  Olaf\n  Invite\n  +447700900522\n  HOME\n  6.0¢/min\n   - 83 minutes");
		// the callback method: its rate and the minutes it pays for
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLBACK);
		// The callback rate, 9.0¢, gives 500 / 9 = 55.5, shown as 55 minutes.
		waitUntil(() -> texts(view).contains("9.0¢/min\n   - 55 minutes"));
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
		chooseRow(view.findViewById(R.id.contact_commands), 0);
		// Waits for the server to record one call to this contact's number before counting
		// intents.
		settle("447700900522", 1);
		List<Intent> calls = started(view);
		// Exactly one dial intent, to the number asserted and not to the contact's own.
		assertEquals(1, calls.size());
		assertEquals("tel:12125550100", calls.get(0).getDataString());
		view.findViewById(R.id.contact_invite).performClick();
		Intent invite = shadowOf(view).getNextStartedActivity();
		assertEquals("sms:+447700900522", invite.getDataString());
		view.findViewById(R.id.credit_bar).performClick();
		assertEquals(AddInappCreditActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		app.showViewVContact(main, ulla);
		ViewContactActivity user = open(ViewContactActivity.class, shadowOf(main).getNextStartedActivity());
		// A contact who is an app user has nothing to be invited to.
		assertEquals(View.GONE, user.findViewById(R.id.contact_invite).getVisibility());
		user.findViewById(R.id.contact_free_call).performClick();
		Intent sip = shadowOf(user).getNextStartedActivity();
		assertEquals("vox#14155550501@127.0.0.1:5060", sip.getData().getSchemeSpecificPart());
	}

	@Test
	public void addFromTheDialpadAndEditAnAppContact() throws Exception {
		signInAs("14155550600");
		long eve = appContact("Eve", "447700900655", 1, "eve@example.com");
		UserActivity main = startMain(1);
		chooseList(main, R.id.tornetiaContactsOption);
		RecyclerView list = main.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 1);
		main.startFragment(UserActivity.TAB_DIALER);
		shadowOf(Looper.getMainLooper()).idle();
		TextView dialed = main.findViewById(R.id.dialpad_dest_phone);
		// The digits are typed in three chunks, as keys would add them.
		for (String keys : new String[] { "4477", "0090", "0656" })
			dialed.append(keys);
		menu(main, 15);
		EditContactActivity add = open(EditContactActivity.class, shadowOf(main).getNextStartedActivity());
		((TextView) add.findViewById(R.id.contact_edit_name)).setText("Newt");
		// Saving closes the screen; the new number reaches the list with a plus sign and the
		// server with phone type 2.
		shadowOf(add).clickMenuItem(1);
		waitUntil(add::isFinishing);
		waitUntil(() -> texts(list).equals("\n  Eve\n  +447700900655\n  Newt\n  +447700900656"));
		assertTrue(api("get_changes", "last_updated", "0").contains("\"name\":\"Newt\",\"hasznums\":0,\"items\":[{\"kind\":1,\"type\":2,\"value\":\"447700900656\""));

		app.showEditVContact(main, eve);
		Intent editing = shadowOf(main).getNextStartedActivity();
		EditContactActivity edit = open(EditContactActivity.class, editing);
		EditContactItems phones = edit.findViewById(R.id.contact_edit_phones), ims = edit.findViewById(R.id.contact_edit_ims);
		assertShows(edit, "Eve\n  Phone numbers\n  Home\n  +447700900655");
		// The second phone row starts empty, so typing in it adds a number.
		TextView second = phones.getChildAt(1).findViewById(R.id.contact_item_value);
		second.setText("447700900657");
		phones.getChildAt(1).findViewById(R.id.contact_item_type).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		phones.getChildAt(0).findViewById(R.id.contact_item_delete).performClick();
		// Deleting the original row leaves the edited one first, followed by a fresh empty row.
		assertEquals("\n  Work\n  447700900657\n  Mobile", texts(phones));
		// the row, now first, cleared and filled again
		second.setText("");
		// Clearing and retyping the row must keep it, with the last value.
		second.setText("447700900658");
		ims.getChildAt(0).findViewById(R.id.contact_item_type).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		((TextView) ims.getChildAt(0).findViewById(R.id.contact_item_value)).setText("eve@sip.example");
		shadowOf(edit).clickMenuItem(1);
		waitUntil(edit::isFinishing);
		// The saved items hold the new phone with type 3, the im as kind 2 with a sip prefix, and
		// the untouched email.
		assertTrue(api("get_changes", "last_updated", "0").contains("\"name\":\"Eve\",\"hasznums\":0,\"items\":[{\"kind\":1,\"type\":3,"
				+ "\"value\":\"447700900658\",\"caps\":0},{\"kind\":2,\"type\":0,\"value\":\"sip:eve@sip.example\",\"caps\":0},"
				+ "{\"kind\":3,\"type\":0,\"value\":\"eve@example.com\""));
		// The edit result makes the main screen open the view of the same contact.
		shadowOf(main).receiveResult(editing, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewContactActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(eve, view.getLongExtra(App.INTENT_EXTRA_ITEM_ID, 0));
	}

	@Test
	public void callHistoryItemsActionsRatingAndClear() throws Exception {
		signInAs("14155550700");
		addCredit();
		api("callthrough", "orig", "14155550700", "dest", "447700900766");
		// More than a second between the calls gives them distinct times, so the later callback is
		// listed first.
		Thread.sleep(1100);
		api("callback", "orig", "+14155550700", "dest", "14155550799");
		UserActivity main = startMain();
		main.startFragment(UserActivity.TAB_CALL_HISTORY);
		RecyclerView list = main.findViewById(R.id.callHistoryRecyclerView);
		waitUntil(() -> list.getChildCount() == 2);
		assertTrue(texts(list), texts(list).matches("\\n  \\+14155550799\\n  Answered\\n  1 min\\n  2.5¢\\n  \\d\\d:\\d\\d [AP]M"
				+ "\\n  \\+447700900766\\n  Answered\\n  1 min\\n  6.0¢\\n  \\d\\d:\\d\\d [AP]M"));
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
		app.getPrefs().setFirstCall(false);
		ChatTest.PhotosNoImage.install(app);
		// Row 0 is the callback call, at 2.5¢.
		tap(list, 0);
		Intent item = shadowOf(main).getNextStartedActivity();
		CallHistoryItemActivity screen = open(CallHistoryItemActivity.class, item);
		waitUntil(() -> texts(screen).contains("¢/min"));
		assertShows(screen, "Answered\n  1 min\n  2.5¢\n  Invite\n  Call \n  +14155550799\n  1.2¢/min");
		ListView commands = screen.findViewById(R.id.contact_commands);
		shadowOf(screen).clickMenuItem(15);
		EditContactActivity add = open(EditContactActivity.class, shadowOf(screen).getNextStartedActivity());
		// Adding a contact from the item fills in its number, typed Mobile.
		assertShows(add, "Mobile\n  +14155550799");
		chooseRow(commands, 1);
		// Command row 1 finishes the screen with command 2 in its result.
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra(App.INTENT_EXTRA_CMD, 0));

		// rated with 0 stars, then with 4
		for (float stars : new float[] { 0, 4 }) {
			CallHistoryItemActivity again = open(CallHistoryItemActivity.class, item);
			chooseRow(again.findViewById(R.id.contact_commands), 2);
			// The main screen shows the rating dialog only after it gets the item screen's result.
			shadowOf(main).receiveResult(item, Activity.RESULT_OK, shadowOf(again).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
			((RatingBar) rate.findViewById(R.id.rate_call_rating)).setRating(stars);
			((TextView) rate.findViewById(R.id.rate_call_comment)).setText("clear");
			rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitUntil(() -> ApiServer.log.stream().anyMatch(l -> l.startsWith("rate_call_quality")));
		// The one rate request carries rating=8 from the four-star pass, so the zero-star pass
		// sent nothing.
		assertEquals(1, ApiServer.log.stream().filter(l -> l.endsWith("rating=8 comment=clear")).count());
		assertEquals(1, ApiServer.log.stream().filter(l -> l.startsWith("rate_call_quality")).count());

		PhoneContacts.assertReadClosed();
		// The menu action clears the history both in the list and on the server, where log_reset
		// changes from 0.
		menu(main, 33);
		waitUntil(() -> list.getChildCount() == 0);
		waitUntil(() -> !api("get_changes", "last_updated", "0").contains("\"log_reset\":0"));
	}
}
