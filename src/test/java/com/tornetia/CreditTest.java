package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ironsource.mediationsdk.IronSource;
import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.activities.AddWebCreditActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.billing.google.IabHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import server.ApiServer;

/** The shop (AddInappCreditActivity) from get_products, web credit, the offerwall and in-app purchases. */
public class CreditTest extends AppTestBase {

	private static int accounts;
	private UserActivity main;

	@After
	public void unpaid() {
		IabHelper.setPurchasesPaidForTests(false);
		PurchasingManager.setPurchasesPaidForTests(false);
		App.isAmazonDevice = false;
		ApiServer.setWebPaymentsPaidForTests(false);
	}

	/** Signs in a new account, opens the main screen and the shop from its credit bar. */
	private AddInappCreditActivity openShop() throws Exception {
		accounts++;
		signIn("bob" + accounts + "@example.com", "4479460000" + accounts);
		main = startMain();
		main.findViewById(R.id.credit_bar).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		while (next.getComponent() == null)
			next = shadowOf(main).getNextStartedActivity();
		assertEquals(AddInappCreditActivity.class.getName(), next.getComponent().getClassName());
		AddInappCreditActivity shop = Robolectric.buildActivity(AddInappCreditActivity.class, next).setup().get();
		waitUntil(() -> shop.findViewById(R.id.products_progress).getVisibility() == View.GONE);
		return shop;
	}

	/** The product group with this title. */
	private static View group(Activity shop, String title) {
		ViewGroup c = shop.findViewById(R.id.categories_container);
		for (int i = 0; i < c.getChildCount(); i++)
			if (((TextView) c.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
				return c.getChildAt(i);
		throw new AssertionError("no group " + title);
	}

	/** The product tiles of a group, row by row. */
	private static List<View> tiles(View group) {
		ViewGroup rows = group.findViewById(R.id.prod_list);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < rows.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++)
				l.add(((ViewGroup) rows.getChildAt(i)).getChildAt(j));
		return l;
	}

	/** A tile's "title / subtitle". */
	private static String label(View tile) {
		return ((TextView) tile.findViewById(R.id.title)).getText() + " / " + ((TextView) tile.findViewById(R.id.subtitle)).getText();
	}

	private static View tile(View group, String label) {
		for (View t : tiles(group))
			if (label(t).equals(label))
				return t;
		throw new AssertionError("no product " + label);
	}

	private static boolean open(View group) {
		return group.findViewById(R.id.prod_list).getVisibility() == View.VISIBLE;
	}

	@Test
	public void shopGroupsOpenAndClose() throws Exception {
		AddInappCreditActivity shop = openShop();
		View web = group(shop, "Card or PayPal"), iap = group(shop, "In-app purchase"), reward = group(shop, "Free credit");
		assertEquals(View.GONE, shop.findViewById(R.id.products_none).getVisibility());
		assertEquals("$10 credit / Card or PayPal", label(tiles(web).get(0)));
		// the in-app prices come from the billing helper
		assertEquals("$5 credit / for $4.99", label(tiles(iap).get(0)));
		assertEquals(3, tiles(iap).size());
		assertEquals("Free credit / Complete offers", label(tiles(reward).get(0)));
		// the first group starts open; opening another closes it; its header closes it again
		assertTrue(open(web) && !open(iap) && !open(reward));
		iap.findViewById(R.id.header).performClick();
		assertTrue(!open(web) && open(iap) && !open(reward));
		iap.findViewById(R.id.header).performClick();
		assertTrue(!open(web) && !open(iap) && !open(reward));
	}

	@Test
	public void loadingThenEmpty() throws Exception {
		signIn("empty@example.com", "4479460099");
		// while the server holds the reply, the shop shows that it loads
		synchronized (ApiServer.class) {
			AddInappCreditActivity shop = Robolectric.buildActivity(AddInappCreditActivity.class).setup().get();
			assertEquals(View.VISIBLE, shop.findViewById(R.id.products_progress).getVisibility());
			assertEquals(View.GONE, shop.findViewById(R.id.products_none).getVisibility());
			// a server with nothing to offer
			shop.onCommResponse(Comm.REQ_GET_PRODUCTS, new JSONArray());
			assertEquals(View.GONE, shop.findViewById(R.id.products_progress).getVisibility());
			assertEquals(View.VISIBLE, shop.findViewById(R.id.products_none).getVisibility());
		}
	}

	@Test
	public void webProductOpensTheShopPageOfTheAccount() throws Exception {
		AddInappCreditActivity shop = openShop();
		tiles(group(shop, "Card or PayPal")).get(0).performClick();
		Intent next = shadowOf(shop).getNextStartedActivity();
		assertEquals(AddWebCreditActivity.class.getName(), next.getComponent().getClassName());
		AddWebCreditActivity web = Robolectric.buildActivity(AddWebCreditActivity.class, next).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/web/web_10"));
		// the page the web view loads with the app's Authorization header
		String auth = shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization");
		String page = shopPage(url, auth, false);
		assertTrue(page, page.contains("Account: bob" + accounts + "@example.com"));
		// its form posts the header back: declined, unless the shop is set to be paid
		page = shopPage(url, auth, true);
		assertTrue(page, page.contains("Balance: 0.00 USD</p><p>Payment declined"));
		ApiServer.setWebPaymentsPaidForTests(true);
		page = shopPage(url, auth, true);
		assertTrue(page, page.contains("Balance: 10.00 USD</p><p>Paid."));
	}

	/** The shop page at url: its GET with the Authorization header, or the POST of its form. */
	private static String shopPage(String url, String auth, boolean pay) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		if (pay) {
			con.setDoOutput(true);
			con.getOutputStream().write(("authorization=" + URLEncoder.encode(auth, "UTF-8")).getBytes("UTF-8"));
		} else
			con.setRequestProperty("Authorization", auth);
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void offerwallProductShowsTheOfferwall() throws Exception {
		AddInappCreditActivity shop = openShop();
		int shown = IronSource.getOfferwallShownCount();
		View tile = tiles(group(shop, "Free credit")).get(0);
		// the first tap starts the SDK; once it has loaded the offerwall, a tap shows it
		tile.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tile.performClick();
		assertEquals(shown + 1, IronSource.getOfferwallShownCount());
	}

	/** The info dialog the shop shows, or null. */
	private static String info(AddInappCreditActivity shop) {
		DialogFragment d = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("info");
		return d == null ? null : ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void googlePurchaseAddsCredit() throws Exception {
		AddInappCreditActivity shop = openShop();
		View five = tile(group(shop, "In-app purchase"), "$5 credit / for $4.99");
		// not paid: no receipt, nothing added (the balance below counts only the paid ones)
		five.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, info(shop));
		IabHelper.setPurchasesPaidForTests(true);
		five.performClick();
		waitUntil(() -> info(shop) != null);
		assertEquals("Your balance is now US $5.00.", info(shop));
		assertEquals("$5.00", ((TextView) main.findViewById(R.id.creditBalance)).getText().toString());
		// consumed, so it can be bought again
		five.performClick();
		waitUntil(() -> "Your balance is now US $10.00.".equals(info(shop)));
	}

	@Test
	public void amazonPurchaseAddsCredit() throws Exception {
		// as on a device whose Build.MANUFACTURER is Amazon (App reads it once, as it loads)
		ShadowBuild.setManufacturer("Amazon");
		App.isAmazonDevice = "Amazon".equals(Build.MANUFACTURER);
		AddInappCreditActivity shop = openShop();
		View iap = group(shop, "In-app purchase");
		View ten = tile(iap, "$10 credit / for $9.99");
		ten.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PurchasingManager.setPurchasesPaidForTests(true);
		ten.performClick();
		waitUntil(() -> info(shop) != null);
		assertEquals("Your balance is now US $10.00.", info(shop));
		// consumed: the receipt kept until then is gone
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("AmazonPendingReceipt"));
	}
}
