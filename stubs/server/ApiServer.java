/*
 * Stand-in (not the real service) for the app's API server, https://www.tornetia.com/api/shop/
 * <action>.json as com.tornetia.Comm calls it, with its attachment bucket and its web shop page,
 * and the static map of the location thumbnails (util.LocationUtil): a small HTTP server on
 * 127.0.0.1 that does the work of each action in memory; a map request gets a plain placeholder
 * image of the asked size (no map is drawn). start() points the app at it through the system
 * properties tornetia.api.url, tornetia.attachments.url and tornetia.maps.url, which must be set
 * before the app's Comm, AttachmentUtil and LocationUtil classes load. The stand-in cannot see
 * phone calls: a callthrough or callback counts as a one-minute answered call, and asking for the
 * verification call (callthrough to vox:verify) verifies the number. What the real server would
 * send as SMS or mail, and the devices the app reports, go to log and System.out. The web shop
 * declines payment (nothing added) unless a test's own call to setWebPaymentsPaidForTests(true)
 * has made it pay.
 */
package server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

	/** Each SMS and mail the server sends and each device update, in order (also printed). */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/** One row of the rate table: prices in USD per minute or message, and the local access number. */
	private static final class Rate {
		final String prefix, name, did, city;
		final double call, sms, callback;

		Rate(String prefix, String name, double call, double sms, double callback, String did, String city) {
			this.prefix = prefix;
			this.name = name;
			this.call = call;
			this.sms = sms;
			this.callback = callback;
			this.did = did;
			this.city = city;
		}
	}

	/** Matched by the longest prefix of the number (international, without '+'). */
	private static final Rate[] RATES = {
		new Rate("1", "United States", 0.012, 0.02, 0.025, "12125550100", "New York"),
		new Rate("44", "United Kingdom", 0.015, 0.05, 0.03, "442079460000", "London"),
		new Rate("447", "United Kingdom - Mobile", 0.06, 0.05, 0.09, "", ""),
		new Rate("49", "Germany", 0.015, 0.06, 0.03, "4930901820", "Berlin"),
		new Rate("4915", "Germany - Mobile", 0.07, 0.06, 0.1, "", ""),
		new Rate("33", "France", 0.015, 0.06, 0.03, "33140000000", "Paris"),
		new Rate("34", "Spain", 0.02, 0.06, 0.04, "34910000000", "Madrid"),
		new Rate("39", "Italy", 0.02, 0.06, 0.04, "", ""),
		new Rate("61", "Australia", 0.025, 0.07, 0.05, "", ""),
		new Rate("91", "India", 0.012, 0.03, 0.025, "", ""),
	};

	/** Credit in USD of each product: in-app SKUs credit_*, web shop products web_*. */
	private static final Map<String, Integer> CREDITS = new LinkedHashMap<String, Integer>();
	static {
		CREDITS.put("credit_5", 5);
		CREDITS.put("credit_10", 10);
		CREDITS.put("credit_20", 20);
		CREDITS.put("web_10", 10);
		CREDITS.put("web_25", 25);
	}

	private static final SecureRandom random = new SecureRandom();
	private static HttpServer http;
	private static ApiServer data;

	private static final class Account {
		final int id;
		final String email, mobile, password, token, sipSecret = hex(8);
		double credit;
		int profileStamp, cidStamp;
		final JSONObject prefs = new JSONObject();
		final List<JSONObject> callerids = new ArrayList<JSONObject>();
		final Map<Integer, JSONObject> contacts = new LinkedHashMap<Integer, JSONObject>();
		final Map<Integer, JSONObject> messages = new LinkedHashMap<Integer, JSONObject>();
		final Map<Integer, JSONObject> calls = new LinkedHashMap<Integer, JSONObject>();

		Account(int id, String email, String mobile, String password) {
			this.id = id;
			this.email = email;
			this.mobile = mobile;
			this.password = password;
			this.token = hex(16);
		}
	}

	// get_changes sends what changed after the last_updated the app sends back: every change takes
	// a new stamp from this clock, which never goes back.
	private int clock, lastId = 1000, reachStamp, appStamp, latest, minAllowed;
	private boolean webPaymentsPaid;
	private final Map<Object, Integer> stamps = new HashMap<Object, Integer>();
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> links = new HashMap<String, Account>(); // "latype:latoken"
	private final Map<String, Account> receipts = new HashMap<String, Account>(); // purchaseToken
	private final Map<String, String> codes = new HashMap<String, String>(); // "user phone" -> code
	private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // issued key -> upload

	private ApiServer() {
		reachStamp = appStamp = tick();
	}

	/**
	 * Starts the server on 127.0.0.1:port (0 for any free port) and sets the system properties
	 * tornetia.api.url, tornetia.attachments.url and tornetia.maps.url to it. If it already runs in
	 * this JVM, it keeps its port and only drops all accounts and data. Returns the API base URL.
	 */
	public static synchronized String start(int port) throws IOException {
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/api/shop/", ApiServer::serveApi);
			http.createContext("/attachments/", ApiServer::serveAttachment);
			http.createContext("/web/", ApiServer::serveShop);
			http.createContext("/maps/api/staticmap", ApiServer::serveMap);
			http.start();
			System.setProperty("tornetia.api.url", apiUrl());
			System.setProperty("tornetia.attachments.url", attachmentsUrl());
			System.setProperty("tornetia.maps.url", root() + "maps/api/staticmap");
		}
		data = new ApiServer();
		log.clear();
		return apiUrl();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public static String apiUrl() {
		return root() + "api/shop/";
	}

	public static String attachmentsUrl() {
		return root() + "attachments/";
	}

	private static String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The app versions get_changes reports in app.version (latest, min_allowed). */
	public static synchronized void setAppVersion(int latest, int minAllowed) {
		data.latest = latest;
		data.minAllowed = minAllowed;
		data.appStamp = data.tick();
	}

	/**
	 * For tests only: whether the web shop's payments from now on, until the next start, are paid.
	 * Nothing in the app calls it.
	 */
	public static synchronized void setWebPaymentsPaidForTests(boolean paid) {
		data.webPaymentsPaid = paid;
	}

	/**
	 * Runs an action as if the app had posted it, with its parameters as key, value pairs; for a
	 * second account in a test. Returns the reply body.
	 */
	public static String call(String action, String... keyValues) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			p.put(keyValues[i], keyValues[i + 1]);
		return call(action, p);
	}

	/** A valid auth parameter for the account with this user id, as Prefs.createCommAuthString makes it. */
	public static synchronized String authFor(String user) {
		Account a = data.byId(user);
		String t = String.valueOf(now());
		return "token|" + user + "|" + md5(a.token + t) + "|" + t;
	}

	private static synchronized String call(String action, Map<String, String> p) {
		try {
			return String.valueOf(data.handle(action, p));
		} catch (Exception e) {
			// malformed parameters, such as a receipt that is not JSON
			return "{\"error\":12,\"status\":" + JSONObject.quote("Bad request: " + e) + "}";
		}
	}

	private Object handle(String action, Map<String, String> p) throws JSONException {
		if (action.equals("signin"))
			return signin(p);
		if (action.equals("recover_password"))
			return recoverPassword(p);
		Account a = auth(p.get("auth"));
		if (a == null)
			return error(4, "Please sign in again");
		String orig = num(p.get("orig")), dest = num(p.get("dest"));
		switch (action) {
			case "get_changes":
				return changes(a, toInt(p.get("last_updated")));
			case "get_rates":
				return new JSONObject().put("rates", rates(a, p.get("orig"), p.get("dest")));
			case "batch": {
				// each entry {"m": action, params...} is run with the request's common parameters
				JSONArray batch = new JSONArray(p.get("batch")), res = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					JSONObject m = batch.getJSONObject(i);
					Map<String, String> q = new HashMap<String, String>(p);
					q.remove("batch");
					for (Iterator<String> k = m.keys(); k.hasNext();) {
						String key = k.next();
						q.put(key, m.optString(key));
					}
					res.put(handle(m.optString("m"), q));
				}
				return res;
			}
			case "callthrough": {
				Rate access = row(orig, true);
				if (access == null)
					return error(9, "No local access number for your country");
				// the verification call to the access number verifies the caller's number
				JSONObject err = null;
				if (dest.equals("vox:verify"))
					verify(a, orig);
				else
					err = placeCall(a, dest, false);
				if (err != null)
					return err;
				return new JSONObject().put("action", new JSONObject().put("call_local_did", access.did))
					.put("account", account(a));
			}
			case "callback": {
				JSONObject err = placeCall(a, dest, true);
				return err != null ? err
					: new JSONObject().put("status", "Calling you back at +" + orig).put("account", account(a));
			}
			case "send_msg":
			case "send_sms":
				return send(a, orig, dest, p, action.equals("send_sms"));
			case "prepare_attach": {
				String type = p.containsKey("type") ? p.get("type") : "image/png", id = hex(8);
				String thumb = id + "/thumb.jpg", attach = id + (type.startsWith("video") ? "/attach.mp4" : "/attach.jpg");
				files.put(thumb, null);
				files.put(attach, null);
				return new JSONObject()
					.put("keys", new JSONObject().put("type", type).put("thumb", thumb).put("attach", attach))
					.put("uploads", new JSONObject().put("thumb", upload(thumb)).put("attach", upload(attach)));
			}
			case "send_sms_code": {
				String code = String.format("%04d", random.nextInt(10000));
				codes.put(a.id + " " + dest, code);
				log("SMS to +" + dest + ": Your Tornetia verification code is " + code);
				return new JSONObject();
			}
			case "check_sms_code":
				if (!p.get("code").equals(codes.get(a.id + " " + dest)))
					return error(8, "Wrong code");
				codes.remove(a.id + " " + dest);
				verify(a, dest);
				return new JSONObject();
			case "rate_call_quality": {
				JSONObject call = a.calls.get(toInt(p.get("id")));
				if (call == null)
					return error(10, "Unknown call");
				log("rate_call_quality call=" + p.get("id") + " rating=" + p.get("rating") + " comment=" + p.get("comment"));
				return new JSONObject().put("id", call.getInt("id"));
			}
			case "update_device":
				log("update_device user=" + a.id + " device=" + p.get("device") + " push=" + p.get("push") + " phone="
					+ p.get("phone") + " oldpush=" + p.get("oldpush") + " oldphone=" + p.get("oldphone"));
				if (!num(p.get("phone")).isEmpty())
					addCallerId(a, num(p.get("phone")));
				return new JSONObject();
			case "update_profile_prefs":
				for (String key : new String[] { "privacy", "showcli", "log_reset" })
					if (p.containsKey(key))
						a.prefs.put(key, toInt(p.get(key)));
				// clearing the call log drops the calls the account had
				if (p.containsKey("log_reset"))
					a.calls.clear();
				a.profileStamp = tick();
				return new JSONObject().put("profile", profile(a));
			case "update_contact":
				return updateContact(a, p);
			case "add_linked_account":
				links.put(p.get("latype") + ":" + p.get("latoken"), a);
				return new JSONObject();
			case "get_products":
				return products(p.get("rewards"));
			case "iap_process":
				return iap(a, new JSONObject(p.get("receipt")));
			default:
				return error(5, "Unknown action " + action);
		}
	}

	/**
	 * Password sign-in by email or mobile; create=1 registers. With latype/latoken the linked
	 * account signs in; an unlinked one gets error 6 (sign in to link it, add_linked_account),
	 * unless create=1 and no account has its email, which registers it.
	 */
	private JSONObject signin(Map<String, String> p) throws JSONException {
		String email = p.containsKey("email") ? p.get("email") : "", mobile = num(p.get("mobile"));
		boolean create = "1".equals(p.get("create"));
		Account a;
		if (p.containsKey("latype")) {
			String link = p.get("latype") + ":" + p.get("latoken");
			a = links.get(link);
			Account owner = find(email, "");
			if (a == null && (!create || owner != null))
				return error(6, "Sign in to link this account").put("email", owner != null ? owner.email : email);
			if (a == null) {
				a = newAccount(email, mobile, "");
				links.put(link, a);
			}
		} else if (create) {
			if (find(email, "") != null)
				return error(1, "This email is already registered");
			a = newAccount(email, mobile, p.get("password"));
		} else {
			a = find(email, mobile);
			if (a == null || a.password.isEmpty() || !a.password.equals(p.get("password")))
				return error(2, "Wrong email, mobile or password");
		}
		return new JSONObject().put("auth", new JSONObject().put("type", "token").put("user", String.valueOf(a.id))
			.put("token", a.token)).put("account", account(a));
	}

	private JSONObject recoverPassword(Map<String, String> p) throws JSONException {
		Account a = find(p.containsKey("email") ? p.get("email") : "", num(p.get("mobile")));
		if (a == null)
			return error(7, "No account with this email or mobile");
		if (a.email.isEmpty())
			log("SMS to +" + a.mobile + ": Your Tornetia password is " + a.password);
		else
			log("Mail to " + a.email + ": Your Tornetia password is " + a.password);
		return new JSONObject().put("status", "Your password has been sent to you");
	}

	private JSONObject changes(Account a, int since) throws JSONException {
		JSONObject r = new JSONObject().put("account", account(a)).put("last_updated", clock);
		if (a.profileStamp > since)
			r.put("profile", profile(a));
		if (a.cidStamp > since)
			r.put("callerids", new JSONArray(a.callerids));
		if (reachStamp > since) {
			// the numbers of the other accounts, reachable by push messages and SIP calls
			JSONArray reach = new JSONArray();
			for (Account b : accounts)
				if (b != a)
					for (JSONObject cid : b.callerids)
						reach.put(new JSONObject().put("value", cid.getString("callerid")).put("caps", 0x32));
			r.put("reachables", reach);
		}
		if (appStamp > since)
			r.put("app", new JSONObject().put("version", new JSONObject().put("latest", latest).put("min_allowed", minAllowed)));
		putChanged(r, "contacts", a.contacts.values(), since);
		putChanged(r, "messages", a.messages.values(), since);
		putChanged(r, "calls", a.calls.values(), since);
		return r;
	}

	private void putChanged(JSONObject r, String key, Collection<JSONObject> records, int since) throws JSONException {
		JSONArray changed = new JSONArray();
		for (JSONObject o : records)
			if (stamps.get(o) > since)
				changed.put(o);
		if (changed.length() > 0)
			r.put(key, changed);
	}

	/** The fields RateManager reads; dest comes back as sent, since the app caches rates under it. */
	private JSONObject rates(Account a, String orig, String dest) throws JSONException {
		String d = num(dest);
		Rate r = row(d, false), access = row(num(orig), true);
		boolean voip = !d.matches("\\d+"), user = owner(d, a) != null;
		String name = r != null ? r.name : d.startsWith("sip:") ? "SIP" : d.startsWith("gtk:") ? "Google Talk"
			: d.startsWith("sky:") ? "Skype" : "";
		double call = r != null ? r.call : 0, sms = r != null && !user ? r.sms : 0, callback = r != null ? r.callback : 0;
		return new JSONObject().put("dest", dest).put("dest_name", name)
			.put("local_rate", call).put("local_maxdur", r != null || voip ? maxdur(a, call) : 0)
			.put("msg_rate", 0).put("msg_maxdur", user ? maxdur(a, 0) : 0)
			.put("sms_rate", sms).put("sms_maxdur", r != null ? maxdur(a, sms) : 0)
			.put("callback_rate", callback).put("callback_maxdur", r != null ? maxdur(a, callback) : 0)
			.put("local_did", access != null ? access.did : "");
	}

	/** Minutes or messages the credit pays for. */
	private static int maxdur(Account a, double rate) {
		return rate > 0 ? (int) (a.credit / rate) : 999;
	}

	/** Charges a one-minute answered call to dest and adds it to the call history. */
	private JSONObject placeCall(Account a, String dest, boolean callback) throws JSONException {
		Rate r = row(dest, false);
		if (r == null)
			return error(9, "Unknown destination");
		double cost = callback ? r.callback : r.call;
		if (a.credit < cost)
			return error(3, "Not enough credit");
		a.credit -= cost;
		int id = ++lastId;
		record(a.calls, id, new JSONObject().put("id", id).put("dest", dest).put("stamp", now()).put("mins", "1")
			.put("cost", cost).put("status", 1));
		return null;
	}

	/**
	 * send_msg goes to the account that has dest as its number, as an incoming message; send_sms
	 * goes out as SMS, charged per part (free to a number of an account).
	 */
	private JSONObject send(Account a, String orig, String dest, Map<String, String> p, boolean sms) throws JSONException {
		Account to = owner(dest, a);
		String text = p.containsKey("msgtext") ? p.get("msgtext") : "";
		if (sms) {
			Rate r = row(dest, false);
			if (r == null)
				return error(9, "Unknown destination");
			double cost = to != null ? 0 : r.sms * (text.length() <= 160 ? 1 : (text.length() + 152) / 153);
			if (a.credit < cost)
				return error(3, "Not enough credit");
			a.credit -= cost;
		} else if (to == null) {
			return error(9, "+" + dest + " does not use Tornetia");
		}
		int id = message(a, sms ? 2 : 3, orig, dest, text, p, false);
		if (!sms)
			message(to, 3, dest, orig, text, p, true);
		return new JSONObject().put("id", id).put("account", account(a));
	}

	private int message(Account a, int channel, String me, String other, String text, Map<String, String> p, boolean incoming)
			throws JSONException {
		int id = ++lastId;
		record(a.messages, id, new JSONObject().put("id", id).put("type", p.containsKey("type") ? toInt(p.get("type")) : 1)
			.put("channel", channel).put("state", 2).put("me", me).put("other", other).put("content", text)
			.put("incoming", incoming ? 1 : 0).put("created", now()).putOpt("data", p.get("data")));
		return id;
	}

	/** An upload target for util.FileUploader: a multipart POST to the bucket with the key. */
	private static JSONObject upload(String key) throws JSONException {
		return new JSONObject().put("endpoint", attachmentsUrl()).put("params", new JSONObject().put("key", key));
	}

	private JSONObject updateContact(Account a, Map<String, String> p) throws JSONException {
		int id = toInt(p.get("id"));
		if (id > 0 && !a.contacts.containsKey(id))
			return error(10, "Unknown contact");
		if (id <= 0)
			id = ++lastId;
		JSONObject c = new JSONObject().put("id", id);
		c.put("name", p.get("name")).put("hasznums", toInt(p.get("hasznums"))).put("items", new JSONArray(p.get("items")));
		record(a.contacts, id, c);
		return new JSONObject().put("id", id);
	}

	private JSONArray products(String rewards) throws JSONException {
		JSONArray web = new JSONArray(), iap = new JSONArray(), reward = new JSONArray();
		for (Map.Entry<String, Integer> e : CREDITS.entrySet()) {
			JSONObject o = new JSONObject().put("key", e.getKey()).put("title", "$" + e.getValue() + " credit");
			if (e.getKey().startsWith("web_"))
				web.put(o.put("subtitle", "Card or PayPal").put("url", root() + "web/" + e.getKey()));
			else
				iap.put(o.put("subtitle", "for {price}"));
		}
		// the ironSource offerwall, when the app supports it
		if (rewards != null && ("," + rewards + ",").contains(",ssa,"))
			reward.put(new JSONObject().put("key", "ssa").put("title", "Free credit").put("subtitle", "Complete offers")
				.put("apikey", "standin-ironsource"));
		JSONArray groups = new JSONArray()
			.put(group("web", "Card or PayPal", "Pay on the web", web))
			.put(group("iap", "In-app purchase", "Pay with your store account", iap));
		if (reward.length() > 0)
			groups.put(group("reward", "Free credit", "Earn credit", reward));
		return groups;
	}

	private static JSONObject group(String type, String title, String subtitle, JSONArray products) throws JSONException {
		return new JSONObject().put("type", type).put("title", title).put("subtitle", subtitle).put("products", products);
	}

	/**
	 * Adds the product's credit for a store-signed receipt, once per purchaseToken. A receipt this
	 * account already had processed answers without error and adds nothing, so the app consumes it.
	 * Google's receipt is {itemType, purchase, signature}; Amazon's is {purchaseToken, userId}, its
	 * token being "<sku>:<unique id>:" + the store's signature of "<sku>:<unique id>".
	 */
	private JSONObject iap(Account a, JSONObject receipt) throws JSONException {
		JSONObject purchase = receipt.optJSONObject("purchase");
		String token = purchase != null ? purchase.optString("purchaseToken") : receipt.optString("purchaseToken");
		int signed = token.lastIndexOf(':');
		boolean valid = purchase != null ? StoreReceipts.verify(purchase.toString(), receipt.optString("signature"))
			: signed > 0 && StoreReceipts.verify(token.substring(0, signed), token.substring(signed + 1));
		if (!valid)
			return error(11, "Invalid receipt");
		String sku = purchase != null ? purchase.optString("productId") : token.substring(0, token.indexOf(':'));
		if (!sku.startsWith("credit_") || !CREDITS.containsKey(sku))
			return error(11, "Unknown product " + sku);
		Account owner = receipts.get(token);
		if (owner != null && owner != a)
			return error(11, "Receipt used by another account");
		if (owner == null) {
			receipts.put(token, a);
			a.credit += CREDITS.get(sku);
		}
		return new JSONObject().put("status", owner == null ? "Credit added" : "Purchase already added")
			.put("account", account(a));
	}

	private Account newAccount(String email, String mobile, String password) throws JSONException {
		Account a = new Account(++lastId, email, mobile, password);
		a.prefs.put("privacy", 1).put("showcli", 0).put("log_reset", 0);
		a.profileStamp = a.cidStamp = tick();
		accounts.add(a);
		if (!mobile.isEmpty())
			addCallerId(a, mobile);
		return a;
	}

	private JSONObject addCallerId(Account a, String phone) throws JSONException {
		for (JSONObject cid : a.callerids)
			if (cid.getString("callerid").equals(phone))
				return cid;
		Rate access = row(phone, true);
		JSONObject cid = new JSONObject().put("callerid", phone).put("textlabel", "Mobile").put("verified", 0);
		if (access != null)
			cid.put("area", new JSONObject().put("countryname", access.name).put("locname", access.city));
		a.callerids.add(cid);
		a.cidStamp = reachStamp = tick();
		return cid;
	}

	private void verify(Account a, String phone) throws JSONException {
		addCallerId(a, phone).put("verified", 1);
		a.cidStamp = tick();
	}

	private JSONObject profile(Account a) throws JSONException {
		return new JSONObject().put("email", a.email).put("refer_url", root() + "refer/" + a.id).put("prefs", a.prefs)
			.put("sip", new JSONObject().put("username", String.valueOf(a.id)).put("secret", a.sipSecret)
				.put("server", "127.0.0.1").put("port", 5060));
	}

	private static JSONObject account(Account a) throws JSONException {
		return new JSONObject().put("credit", credit(a)).put("currency", "USD");
	}

	private static String credit(Account a) {
		return String.format(Locale.US, "%.2f", a.credit);
	}

	private static JSONObject error(int error, String status) throws JSONException {
		return new JSONObject().put("error", error).put("status", status);
	}

	private void record(Map<Integer, JSONObject> records, int id, JSONObject o) {
		records.put(id, o);
		stamps.put(o, tick());
	}

	private int tick() {
		return clock = Math.max(clock + 1, now());
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** token|user|md5(token + t)|t, as Prefs.createCommAuthString makes it. */
	private Account auth(String auth) {
		String[] f = auth == null ? new String[0] : auth.split("\\|");
		Account a = f.length == 4 && f[0].equals("token") ? byId(f[1]) : null;
		return a != null && md5(a.token + f[3]).equals(f[2]) ? a : null;
	}

	private Account byId(String user) {
		for (Account a : accounts)
			if (String.valueOf(a.id).equals(user))
				return a;
		return null;
	}

	private Account find(String email, String mobile) {
		for (Account a : accounts)
			if (!email.isEmpty() && email.equalsIgnoreCase(a.email) || !mobile.isEmpty() && mobile.equals(a.mobile))
				return a;
		return null;
	}

	/** The other account that has this number as a caller id. */
	private Account owner(String number, Account except) throws JSONException {
		for (Account a : accounts)
			for (JSONObject cid : a.callerids)
				if (a != except && cid.getString("callerid").equals(number))
					return a;
		return null;
	}

	/** The rate of the longest prefix of number; with access, only rows with a local access number. */
	private static Rate row(String number, boolean access) {
		Rate best = null;
		for (Rate r : RATES)
			if (number.startsWith(r.prefix) && (!access || !r.did.isEmpty())
					&& (best == null || r.prefix.length() > best.prefix.length()))
				best = r;
		return best;
	}

	/** Numbers are kept international without '+'. */
	private static String num(String s) {
		return s == null ? "" : s.startsWith("+") ? s.substring(1) : s;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static void log(String line) {
		System.out.println(line);
		log.add(line);
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return toHex(b);
	}

	private static String md5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// HTTP

	/** POST <action>.json with form parameters (and ?type= for prepare_attach); replies JSON. */
	private static void serveApi(HttpExchange x) throws IOException {
		Map<String, String> p = form(x.getRequestURI().getRawQuery());
		p.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
		String action = x.getRequestURI().getPath().substring("/api/shop/".length()).replace(".json", "");
		reply(x, 200, "application/json; charset=utf-8", call(action, p).getBytes(UTF_8));
	}

	/** POST: a multipart upload (util.HttpRequest) to a key prepare_attach issued; GET: its file. */
	private static void serveAttachment(HttpExchange x) throws IOException {
		if (x.getRequestMethod().equals("POST")) {
			String type = x.getRequestHeaders().getFirst("Content-Type");
			String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
			String key = null;
			byte[] file = null;
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0 || !part.endsWith("\r\n"))
					continue;
				String content = part.substring(h + 4, part.length() - 2);
				if (part.substring(0, h).contains("name=\"key\""))
					key = content;
				else if (part.substring(0, h).contains("name=\"file\""))
					file = content.getBytes(ISO_8859_1);
			}
			boolean stored = store(key, file);
			reply(x, stored ? 200 : 403, "text/plain", (stored ? "stored" : "no such upload").getBytes(UTF_8));
		} else {
			String key = x.getRequestURI().getPath().substring("/attachments/".length());
			byte[] file = download(key);
			reply(x, file != null ? 200 : 404, key.endsWith(".mp4") ? "video/mp4" : "image/jpeg", file != null ? file : new byte[0]);
		}
	}

	private static synchronized boolean store(String key, byte[] file) {
		if (key == null || file == null || !data.files.containsKey(key) || data.files.get(key) != null)
			return false;
		data.files.put(key, file);
		return true;
	}

	private static synchronized byte[] download(String key) {
		return data.files.get(key);
	}

	/**
	 * The web shop page of a product (AddWebCreditActivity), for the account of the Authorization
	 * header the app sends: Basic base64(user:md5(token + t)|t). Its form pays and adds the credit,
	 * or, unless web payments are set paid, is declined and adds nothing.
	 */
	private static void serveShop(HttpExchange x) throws IOException {
		String key = x.getRequestURI().getPath().substring("/web/".length());
		boolean pay = x.getRequestMethod().equals("POST");
		String authorization = pay ? form(new String(x.getRequestBody().readAllBytes(), UTF_8)).get("authorization")
			: x.getRequestHeaders().getFirst("Authorization");
		String page = shopPage(key, authorization, pay);
		reply(x, page != null ? 200 : 401, "text/html; charset=utf-8",
			(page != null ? page : "<html><body><p>Please sign in to the app first.</p></body></html>").getBytes(UTF_8));
	}

	private static synchronized String shopPage(String key, String authorization, boolean pay) {
		Account a = null;
		try {
			String[] f = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), UTF_8).split("[:|]");
			a = data.byId(f[0]);
			a = a != null && md5(a.token + f[2]).equals(f[1]) ? a : null;
		} catch (Exception e) {
			// no or malformed header
		}
		if (a == null)
			return null;
		Integer credit = key.startsWith("web_") ? CREDITS.get(key) : null;
		if (credit == null)
			return "<html><body><p>No such product.</p></body></html>";
		boolean paid = pay && data.webPaymentsPaid;
		if (paid)
			a.credit += credit;
		String who = a.email.isEmpty() ? "+" + a.mobile : a.email;
		return "<html><body><h1>Add $" + credit + " credit</h1><p>Account: " + who + "</p><p>Balance: "
			+ credit(a) + " USD</p>" + (paid ? "<p>Paid. Thank you!</p>"
				: pay ? "<p>Payment declined, nothing paid.</p>"
				: "<form method=\"post\"><input type=\"hidden\" name=\"authorization\" value=\"" + authorization
					+ "\"><button type=\"submit\">Pay $" + credit + "</button></form>")
			+ "</body></html>";
	}

	/** GET of the static map (util.LocationUtil): a plain placeholder image of the asked size=WxH. */
	private static void serveMap(HttpExchange x) throws IOException {
		String[] size = form(x.getRequestURI().getRawQuery()).get("size").split("x");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(toInt(size[0]), toInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
		reply(x, 200, "image/png", png.toByteArray());
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return p;
	}

	private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}
}
