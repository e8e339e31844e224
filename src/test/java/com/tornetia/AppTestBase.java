package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.tornetia.activities.UserActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.helpers.ContactsHelper;
import com.tornetia.util.ActivityStack;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;
import server.StoreReceipts;

/**
 * The app in its host, pointed at the API server stand-in, which starts empty for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected App app;

	@BeforeClass
	public static void startServer() throws Exception {
		ApiServer.start(0);
	}

	/** Each test is a new start of the app: no rates, contact lists or activities of an earlier test's process. */
	@Before
	public void setUpApp() {
		app = (App) RuntimeEnvironment.getApplication();
		CachingManager.getRates().clear();
		ReflectionHelpers.setStaticField(ContactsHelper.class, "INSTANCE", null);
		ActivityStack.mActivityStack.clear();
	}

	/**
	 * The app's process ends with the test: its Comm stops, and a reply still on its way lands
	 * in this test's main looper, which is emptied, not in the next test.
	 */
	@After
	public void stopComm() throws InterruptedException {
		app.getComm().reqStop();
		Thread worker = ReflectionHelpers.getField(app.getComm(), "thread");
		if (worker != null)
			worker.join();
	}

	/** Runs the main looper until done holds; Comm and the server answer on their own threads. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the app has handled the replies to all it has asked so far: Comm sends one
	 * request at a time, in order, so they are in once a request of our own is answered.
	 */
	protected void waitForReplies() {
		waitUntil(repliesHandled()::get);
	}

	/** Turns true once Comm's thread has handled the replies to all asked so far; the main looper is not run. */
	protected AtomicBoolean repliesHandled() {
		AtomicBoolean answered = new AtomicBoolean();
		app.getComm().queryGetRates("", "", new CommCallback() {
			public void onCommResponse(String action, JSONObject json) {
				answered.set(true);
			}

			public void onCommFailure(String action, String errorMsg) {
				answered.set(true);
			}

			public Activity getUiThreadRunner() {
				return null;
			}
		});
		return answered;
	}

	/** Steps a test takes while the app can't reach the API server. */
	interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with the API server stopped, then starts it again on its port, empty as a new server. */
	protected static void withTheServerDown(Steps steps) throws Exception {
		int port = Uri.parse(ApiServer.apiUrl()).getPort();
		ApiServer.stop();
		try {
			steps.run();
		} finally {
			ApiServer.start(port);
		}
	}

	/**
	 * The next activity started from a, which must be of this class; intents without a component
	 * (the contacts tab's permission request, say) are passed over.
	 */
	static Intent started(Activity a, Class<?> type) {
		Intent next = shadowOf(a).getNextStartedActivity();
		while (next != null && next.getComponent() == null)
			next = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registers a new account on the server for this mobile (international, no '+') and keeps the
	 * sign-in reply as the app's own sign-in does. Returns the reply.
	 */
	protected JSONObject signIn(String email, String mobile) throws Exception {
		app.getPrefs().saveThisMobile(mobile);
		app.getPrefs().reload();
		JSONObject reply = new JSONObject(ApiServer.call("signin", "email", email, "mobile", mobile,
				"password", "secret1", "create", "1"));
		app.getData().parseFromJSON(Comm.REQ_SIGNIN, reply);
		return reply;
	}

	/** $5 of credit for this user id, bought from a store stand-in as the app sends a purchase to iap_process. */
	protected static void credit(String user) throws Exception {
		JSONObject purchase = new JSONObject().put("productId", "credit_5").put("purchaseToken", "t" + System.nanoTime());
		ApiServer.call("iap_process", "auth", ApiServer.authFor(user), "receipt", new JSONObject().put("purchase", purchase)
				.put("signature", StoreReceipts.sign(purchase.toString())).toString());
	}

	/** The launcher start of a signed-in user: the main screen once get_changes has answered. */
	protected UserActivity startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		UserActivity user = Robolectric.buildActivity(UserActivity.class, launch).setup().get();
		waitForReplies();
		waitUntil(() -> app.getData().getProfile() != null);
		return user;
	}
}
