/*
 * Exercises the chats tab and a chat end to end: the app signs in as ME, while a second account,
 * BOB, is driven straight through ApiServer calls. Messages are checked in the app's Messages
 * content provider through rows(), and on the server through bobsLast(), with waitUntil running
 * the main looper while Comm and the server answer on their threads. Attachments reach
 * ChatActivity through the attach popup and receiveResult, with Robolectric shadows standing in
 * for camera, location, media metadata and phone providers. Screen turns are run by recreate()
 * followed by turned().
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.ImageViewActivity;
import com.tornetia.activities.RecordVideoActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.activities.VideoViewActivity;
import com.tornetia.db.Message;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.ActivityStack;
import com.tornetia.util.HttpRequest;
import com.tornetia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * The chats tab (ChatsFragment) and the chat (ChatActivity with ChatFragment) against the API
 * stand-in; Bob is a second account there.
 */
public class ChatTest extends AppTestBase {

	/**
	 * Mobiles in international form without '+': the app shows and dials them with '+', while
	 * rows() looks them up without it.
	 */
	static final String ME = "15551230001", BOB = "15551230002";

	/**
	 * Server user ids from the signin replies, turned into auth values by ApiServer.authFor for
	 * calls made on each account's behalf.
	 */
	String me, bob;

	@Before
	public void setUp() throws Exception {
		// Every test registers the same two emails, so the server starts anew before each test and
		// not only once per class.
		ApiServer.start(0);
		// Granted up front so the call, attach, camera and location paths pass their permission
		// checks without asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.USE_SIP,
				Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		// ME goes through signIn, so the app holds the sign-in; BOB exists only on the server.
		me = signIn("me@example.com", ME).getJSONObject("auth").getString("user");
		bob = new JSONObject(ApiServer.call("signin", "email", "bob@example.com", "mobile", BOB, "password", "x",
				"create", "1")).getJSONObject("auth").getString("user");
		// as the platform does for an app that targets API 24 or later
		ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
	}

	@After
	public void tearDown() {
		ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
	}

	/** The verification call (callthrough to vox:verify) verifies my number on the stand-in. */
	void verify() {
		// Without this, sending first brings up the verification dialog, as
		// unverifiedNumberIsVerifiedBySmsCode shows.
		ApiServer.call("callthrough", "auth", ApiServer.authFor(me), "orig", ME, "dest", "vox:verify");
	}

	/** $5 of credit from the store stand-in. */
	void credit() throws Exception {
		credit(me);
	}

	/** Bob sends me a message (key, value pairs beyond the text). */
	void bobSends(String text, String... more) {
		// List.of gives an unmodifiable list, so it is copied before the extra pairs are appended;
		// for example "type", "5" becomes two further arguments after msgtext.
		List<String> kv = new ArrayList<String>(List.of("auth", ApiServer.authFor(bob), "orig", BOB, "dest", ME, "msgtext", text));
		Collections.addAll(kv, more);
		ApiServer.call("send_msg", kv.toArray(new String[0]));
	}

	/** What the push handler does on a new message. */
	void poll() {
		// CommCallback.EMPTY: the reply is handled only by the app's own data model, which is what
		// updates the screens.
		app.getComm().queryGetChanges(CommCallback.EMPTY);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ChatActivity chat(Activity from) {
		// Unlike started(), this takes the very next intent, so any other activity started first
		// fails the assertion.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, next).setup().get();
	}

	/** Opens my chat with Bob from the main screen, once get_rates has answered. */
	ChatActivity chatWithBob() {
		UserActivity user = startMain();
		app.showChat(user, "+" + BOB);
		ChatActivity chat = chat(user);
		// Bob has the app, so messages go by push, free
		waitUntil(() -> text(chat, R.id.sms_info_rate).equals("Free"));
		return chat;
	}

	void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.pm_text)).setText(text);
		chat.findViewById(R.id.pm_send).performClick();
	}

	/** The messages with other: "content/state/id ..." in order, id 0 until a reply gives one. */
	String rows(String other) {
		// Sorted by _id, so rows read in insertion order; state and id are shown as in "Hello
		// Bob/2/id", while a row without a server id reads as in "Lost/3/0".
		Cursor c = app.getContentResolver().query(Message.Messages.CONTENT_URI, null, "other=?", new String[] { other }, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndex("content"))).append('/').append(c.getInt(c.getColumnIndex("state")))
					.append(c.getInt(c.getColumnIndex("id")) > 0 ? "/id " : "/0 ");
		c.close();
		return sb.toString().trim();
	}

	/** Bob's last message as the server keeps it. */
	JSONObject bobsLast() throws Exception {
		// last_updated 0 asks for all of BOB's messages; the last in the array is the newest.
		JSONObject changes = new JSONObject(ApiServer.call("get_changes", "auth", ApiServer.authFor(bob), "last_updated", "0"));
		return changes.getJSONArray("messages").getJSONObject(changes.getJSONArray("messages").length() - 1);
	}

	static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A 40x30 bitmap, so the file decodes as a real PNG.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Opens the attach popup (menu 43), taps one of its items and returns what that started. */
	Intent attach(ChatActivity chat, int item) {
		// The popup appears only after the main looper runs; 100 ms of looper time lets it show
		// before its item is tapped.
		shadowOf(chat).clickMenuItem(43);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return shadowOf(chat).getNextStartedActivity();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/** The phone's contacts, where each number's photo is content that is no image. */
	public static class PhotosNoImage extends PhoneSms {
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			// Answers only one-column projections whose column starts with "photo", with a single
			// photo Uri; every other query gets null.
			if (p == null || p.length != 1 || !p[0].startsWith("photo"))
				return null;
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "content://photos/1" });
			return c;
		}

		/** Makes it the phone's contacts; as on a device, content that is no image decodes to no bitmap. */
		static void install(Context app) {
			// Without this, Robolectric would decode the one-byte stream into a bitmap; with it
			// the decode gives null.
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			// Registered under the contacts authority, so contact photo lookups reach this
			// provider.
			Robolectric.setupContentProvider(PhotosNoImage.class, ContactsContract.AUTHORITY);
			shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://photos/1"), new ByteArrayInputStream(new byte[] { 1 }));
		}
	}

	@Test
	public void sendsByPushAndShowsTheReply() throws Exception {
		verify();
		PhotosNoImage.install(app);
		ChatActivity chat = chatWithBob();
		// Whitespace only: nothing is stored.
		send(chat, "   ");
		assertEquals("", rows(BOB));
		send(chat, "Hello Bob");
		waitUntil(() -> rows(BOB).equals("Hello Bob/2/id"));
		// On BOB's side the same message is marked incoming.
		assertEquals(1, bobsLast().getInt("incoming"));
		bobSends("Hi back");
		poll();
		ListView list = chat.findViewById(R.id.profile_messages_list);
		// Two list rows: the sent message and BOB's reply, which the poll brings in.
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("Hi back", ((TextView) list.getChildAt(1).findViewById(R.id.item_text)).getText().toString());
	}

	@Test
	public void sendsSmsAtTheRateGivenWithNoCreditGate() throws Exception {
		verify();
		UserActivity user = startMain();
		// A 0.03 rate shows as "3.0¢/message".
		app.showChat(user, "+15559870000", 0.03, 2, false);
		ChatActivity chat = chat(user);
		assertEquals("3.0¢/message", text(chat, R.id.sms_info_rate));
		send(chat, "Hi there");
		// With no credit the send stops at a dialog and stores no row.
		assertEquals("Not enough credit", shadowOf(dialog()).getTitle());
		assertEquals("", rows("15559870000"));
		credit();
		poll();
		// The $5 purchase reads as 500 once the poll's reply is handled.
		waitUntil(() -> app.getPrefs().getAccountCredits() == 500);
		send(chat, "Hi there");
		waitUntil(() -> rows("15559870000").equals("Hi there/2/id"));
		// a destination the server can't reach: the reply has no id
		app.showChat(user, "+999123", 0.03, 1, false);
		send(chat(user), "Lost");
		waitUntil(() -> rows("999123").equals("Lost/3/0"));
	}

	@Test
	public void unverifiedNumberIsVerifiedBySmsCode() throws Exception {
		ChatActivity chat = chatWithBob();
		send(chat, "Hello");
		// My number is not verified here, so the send is held: the dialog appears and no row is
		// stored.
		waitUntil(() -> dialog() != null && "Verify your number".equals(shadowOf(dialog()).getTitle()));
		assertEquals("", rows(BOB));
		// The negative button leads to the SMS-code dialog rather than closing the flow.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		waitUntil(() -> dialog().findViewById(R.id.sms_code) != null);
		String code = null;
		// The code is taken from the server log line for my number; replaceAll keeps what follows
		// the last space.
		for (String line : ApiServer.log)
			if (line.startsWith("SMS to +" + ME + ": "))
				code = line.replaceAll(".* ", "");
		AlertDialog wrong = dialog();
		// Always a code other than the real one: "0000", or "1111" when the real one is "0000".
		enterCode(code.equals("0000") ? "1111" : "0000");
		// A wrong code brings a new code dialog, told apart from the old one by identity.
		waitUntil(() -> dialog() != wrong && dialog().findViewById(R.id.sms_code) != null);
		enterCode(code);
		waitUntil(() -> app.getData().hasVerifiedCallerId());
		send(chat, "Hello");
		waitUntil(() -> rows(BOB).equals("Hello/2/id"));
	}

	void enterCode(String code) {
		((EditText) dialog().findViewById(R.id.sms_code)).setText(code);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void callsAndDeletesTheThread() throws Exception {
		verify();
		credit();
		bobSends("Call me");
		ChatActivity chat = chatWithBob();
		waitUntil(() -> rows(BOB).equals("Call me/2/id"));
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_VOIP);
		app.getPrefs().setFirstCall(false);
		shadowOf(chat).clickMenuItem(42);
		assertEquals("+" + BOB + "@127.0.0.1:5060", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
		// Menu item 31 asks to delete the thread; confirming removes every row and finishes the
		// chat.
		shadowOf(chat).clickMenuItem(31);
		idle();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", rows(BOB));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void sendsAChosenPhotoAndTheLocation() throws Exception {
		verify();
		ChatActivity chat = chatWithBob();
		Intent pick = attach(chat, R.id.choose_photo_layout);
		// receiveResult hands the picked file Uri straight to the chat, so the StrictMode check
		// applies only to what the app sends on.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setDataAndType(Uri.fromFile(png(new File(app.getCacheDir(), "pick.png"))), "image/png"));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_layout).getVisibility());
		send(chat, "Look");
		waitUntil(() -> rows(BOB).equals("Look/2/id"));
		// Type 5 marks an attachment; its data holds the upload keys and the MIME type.
		assertEquals(5, bobsLast().getInt("type"));
		JSONObject keys = new JSONObject(bobsLast().getString("data"));
		assertEquals("image/png", keys.getString("type"));
		// FileUploader put both parts on the stand-in
		for (String k : new String[] { "thumb", "attach" })
			assertEquals(200, ((HttpURLConnection) new URL(ApiServer.attachmentsUrl() + keys.getString(k)).openConnection()).getResponseCode());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		attach(chat, R.id.share_location_layout);
		// A location row has empty content, hence the second "/2/id" with nothing before the
		// slash.
		waitUntil(() -> rows(BOB).equals("Look/2/id /2/id"));
		assertEquals(6, bobsLast().getInt("type"));
		assertEquals("48.85", new JSONObject(bobsLast().getString("data")).getString("lat"));
		// kept on the chat's channel, as the photo
		try (Cursor c = app.getContentResolver().query(Message.Messages.CONTENT_URI, new String[] { "channel" }, "type=6", null, null)) {
			c.moveToFirst();
			assertEquals(Message.CHANNEL_TORNETIA_PUSH, c.getInt(0));
		}
		// its map thumbnail comes from the stand-in
		ListView list = chat.findViewById(R.id.profile_messages_list);
		// The location's row is the second child; its thumbnail turns visible once the map image
		// loads.
		waitUntil(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);
		// with no fix the location waits, and goes to Bob once the screen turns with a fix
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		attach(chat, R.id.share_location_layout);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		chat.recreate();
		chat = turned();
		waitUntil(() -> rows(BOB).equals("Look/2/id /2/id /2/id"));
		// a chosen photo that is gone before the send: its upload fails, and the message with it
		File gone = png(new File(app.getCacheDir(), "gone.png"));
		shadowOf(chat).receiveResult(attach(chat, R.id.choose_photo_layout), Activity.RESULT_OK,
				new Intent().setDataAndType(Uri.fromFile(gone), "image/png"));
		// Deleted after being chosen but before the send, so the upload fails and the row ends
		// "Gone/3/0".
		gone.delete();
		send(chat, "Gone");
		waitUntil(() -> rows(BOB).endsWith(" Gone/3/0"));
	}

	@Test
	public void sendsARecordedVideoAndTakesAPhoto() throws Exception {
		verify();
		ChatActivity chat = chatWithBob();
		// the camera writes the photo to the app's file that the content it was given stands for; the
		// storage is the one Utils made its paths for, as in a single run of the app
		ShadowEnvironment.setExternalStorageDirectory(new File(Utils.mAppCacheDir).getParentFile().toPath());
		Intent capture = attach(chat, R.id.take_photo_layout);
		// Writes the photo where EXTRA_OUTPUT points, under its last path segment; the result
		// intent is null because the photo comes through that file.
		png(new File(Utils.mImagesCacheDir, ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_layout).getVisibility());
		// Clears the photo so the next send carries only the video.
		chat.findViewById(R.id.remove_attachment).performClick();
		ActivityController<RecordVideoActivity> rec = Robolectric.buildActivity(RecordVideoActivity.class,
				attach(chat, R.id.take_video_layout)).setup();
		// The first click starts recording and the second stops it, which sets the result carrying
		// the file path in "data".
		rec.get().findViewById(R.id.record_button).performClick();
		rec.get().findViewById(R.id.record_button).performClick();
		Intent result = shadowOf(rec.get()).getResultIntent();
		// what the camera would have recorded
		String video = result.getStringExtra("data");
		// Creates the file empty; video() then supplies the metadata the app reads from it.
		new FileOutputStream(video).close();
		video(video);
		// rec.getIntent() is the request the chat started, so the result is matched to it.
		shadowOf(chat).receiveResult(rec.getIntent(), shadowOf(rec.get()).getResultCode(), result);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_layout).getVisibility());
		send(chat, "");
		waitUntil(() -> rows(BOB).equals("/2/id"));
		assertEquals("video/mp4", new JSONObject(bobsLast().getString("data")).getString("type"));
		// a video chosen from a provider that has no file path: the app copies it to a file
		Uri picked = Uri.parse("content://videos/1");
		Robolectric.setupContentProvider(NoPath.class, "videos");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 1 }));
		// Metadata registered in advance at the path where the app copies content that has no file
		// path.
		video(Environment.getExternalStorageDirectory() + "/TMPFOLDER/video.mp4");
		shadowOf(chat).receiveResult(attach(chat, R.id.choose_photo_layout), Activity.RESULT_OK,
				new Intent().setDataAndType(picked, "video/mp4"));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_layout).getVisibility());
		send(chat, "");
		waitUntil(() -> rows(BOB).equals("/2/id /2/id"));
		assertEquals("video/mp4", new JSONObject(bobsLast().getString("data")).getString("type"));
	}

	/** What MediaMetadataRetriever finds in the video file at path: 320x240, one second long. */
	static void video(String path) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
	}

	/** A picker's provider that has the content (registered with the resolver) but no file path. */
	public static class NoPath extends PhoneSms {
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			// The row has one value, so the app's query must ask for exactly one column; that
			// value, null, is the missing file path.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { null });
			return c;
		}
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void receivedAttachmentsOpenTheirViewers() throws Exception {
		verify();
		// Bob uploads a picture to the keys prepare_attach gives him
		JSONObject prep = new JSONObject(ApiServer.call("prepare_attach", "auth", ApiServer.authFor(bob)));
		File pic = png(new File(app.getCacheDir(), "bob.png"));
		for (String k : new String[] { "thumb", "attach" }) {
			JSONObject up = prep.getJSONObject("uploads").getJSONObject(k);
			HttpRequest.multipartUpload(up.getString("endpoint"),
					Collections.singletonMap("key", up.getJSONObject("params").getString("key")), "file", pic.getPath(), true);
		}
		JSONObject keys = prep.getJSONObject("keys");
		String thumb = keys.getString("thumb");
		// Three messages in order: the picture, a video sharing its thumbnail, and a location.
		bobSends("", "type", "5", "data", keys.toString());
		bobSends("", "type", "5", "data", new JSONObject().put("type", "video/mp4").put("thumb", thumb).put("attach", "v.mp4").toString());
		// a location as Bob's app sends it, its map from the stand-in
		bobSends("", "type", "6", "data", new JSONObject().put("thumb", System.getProperty("tornetia.maps.url") + "?size=320x320")
				.put("lat", "48.85").put("lng", "2.35").toString());
		ChatActivity chat = chatWithBob();
		ListView list = chat.findViewById(R.id.profile_messages_list);
		waitUntil(() -> list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);
		Intent[] opened = new Intent[3];
		// Taps each thumbnail and takes what it started, row i giving opened[i].
		for (int i = 0; i < 3; i++) {
			list.getChildAt(i).findViewById(R.id.thumbnail).performClick();
			opened[i] = shadowOf(chat).getNextStartedActivity();
		}
		assertEquals(ImageViewActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(ApiServer.attachmentsUrl() + keys.getString("attach"), opened[0].getStringExtra("extra_url"));
		assertEquals(VideoViewActivity.class.getName(), opened[1].getComponent().getClassName());
		assertEquals(ApiServer.attachmentsUrl() + "v.mp4", opened[1].getStringExtra("extra_url"));
		// The geo Uri repeats the coordinates in q, with the comma encoded as %2C, at zoom 16.
		assertEquals("geo:48.85,2.35?q=48.85%2C2.35&z=16", opened[2].getDataString());
		VideoView video = Robolectric.buildActivity(VideoViewActivity.class, opened[1]).setup().get().findViewById(R.id.video);
		assertEquals(ApiServer.attachmentsUrl() + "v.mp4", shadowOf(video).getVideoURIString());
		ImageView image = Robolectric.buildActivity(ImageViewActivity.class, opened[0]).setup().get().findViewById(R.id.image);
		waitUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void chatsTabListsOpensAndDeletesThreads() throws Exception {
		verify();
		UserActivity user = startMain();
		user.startFragment(UserActivity.TAB_CHATS);
		bobSends("Hi from Bob");
		// the screen turns as the message comes in
		user.recreate();
		poll();
		AtomicBoolean in = repliesHandled();
		// Waits for Comm's thread without running the main looper, so the reply's work is queued
		// there and runs in turned() together with the recreation.
		while (!in.get())
			Thread.sleep(10);
		user = turned();
		RecyclerView threads = user.findViewById(R.id.chats_list_recycler_view);
		waitUntil(() -> threads.getChildCount() == 1);
		View row = threads.getChildAt(0);
		assertEquals("+" + BOB, ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text2)).getText().toString().endsWith(" - Hi from Bob"));
		// tap the row
		threads.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
		threads.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
		assertEquals("+" + BOB, chat(user).getIntent().getStringExtra(App.INTENT_EXTRA_DEST));
		// new message: the bottom sheet leads to the contacts tab or the dialpad
		for (int item = 0; item < 2; item++) {
			user.startFragment(UserActivity.TAB_CHATS);
			idle();
			user.findViewById(R.id.fab).performClick();
			GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
			sheet.performItemClick(null, item, sheet.getItemIdAtPosition(item));
			assertEquals(item == 0 ? UserActivity.TAB_CONTACTS : UserActivity.TAB_DIALER,
					((ViewPager) user.findViewById(R.id.pager)).getCurrentItem());
		}
		user.startFragment(UserActivity.TAB_CHATS);
		idle();
		// delete all threads after confirming, the screen turned while asked
		((Toolbar) user.findViewById(R.id.topToolbar)).getMenu().performIdentifierAction(32, 0);
		idle();
		user.recreate();
		user = turned();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		RecyclerView left = user.findViewById(R.id.chats_list_recycler_view);
		waitUntil(() -> left.getChildCount() == 0);
		// With no threads left the empty-chats area is shown.
		assertEquals(View.VISIBLE, user.findViewById(R.id.empty_chat_area).getVisibility());
	}

	/** Runs the turn of the screen that recreate() asked for; returns the activity made anew. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T turned() {
		// Running the looper carries out the pending recreate; ActivityStack then reports the new
		// instance, cast unchecked to the caller's type.
		idle();
		return (T) ActivityStack.getCurrentRunningActivity();
	}

	/** The phone's SMS store with its inbox rows (address, date, body). */
	public static class PhoneSms extends ContentProvider {
		/**
		 * Static so the test can fill rows the provider instance reads; each test that uses it
		 * clears it first.
		 */
		static final List<Object[]> inbox = new ArrayList<Object[]>();

		/**
		 * Ignores the projection and returns /inbox rows whose date is strictly after the number
		 * in sel, which must read "date > N"; for example "date > 1000" keeps a row dated 1500 and
		 * drops one dated 1000.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "address", "date", "body" });
			for (Object[] r : inbox)
				if (uri.getPath().equals("/inbox") && (Long) r[1] > Long.parseLong(sel.substring("date > ".length())))
					c.addRow(r);
			return c;
		}

		/**
		 * The remaining provider methods do nothing, so the app can only read the inbox.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void chatsTabCopiesNewSmsFromThePhone() throws Exception {
		Robolectric.setupContentProvider(PhoneSms.class, "sms");
		PhoneSms.inbox.clear();
		// what came before the first start stays on the phone
		PhoneSms.inbox.add(new Object[] { "+447700900111", System.currentTimeMillis() - 60000, "Old SMS" });
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Prefs.SMS_READ_FROM_PHONE, true).commit();
		startMain();
		// Dated a second ahead, so it falls after the point the app noted at start.
		PhoneSms.inbox.add(new Object[] { "+447700900111", System.currentTimeMillis() + 1000, "New SMS" });
		// The content change wakes the app's observer; idle lets it copy the new SMS.
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		idle();
		// Only the new SMS is copied, stored under the number without '+', state 2 and no server
		// id.
		assertEquals("New SMS/2/0", rows("447700900111"));
	}
}
