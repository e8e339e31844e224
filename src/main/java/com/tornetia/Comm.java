/*
 * Sends the app's API calls to the server one at a time on a background thread and hands the
 * parsed replies back to callers. Each public query method builds a Request with an action and
 * URL-encoded form parameters. queueRequest then appends the shared client and auth fields, puts
 * the request on a FIFO queue and starts the worker thread if none is running. run polls the
 * queue, POSTs each request and parses the reply as a JSON object or array. The Request then feeds
 * app data and its callback, on a UI thread when one is available, and reqStop ends the loop after
 * the current pass.
 */
package com.tornetia;

import android.app.Activity;
import android.text.TextUtils;

import com.tornetia.billing.Product;
import com.tornetia.db.Message;
import com.tornetia.fragments.ChatFragment;
import com.tornetia.util.Log;
import com.tornetia.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comm implements Runnable
{
    private static final String TAG = "Comm";
    
    public static final String REQ_CALLTHROUGH        = "callthrough";
    public static final String REQ_CALLBACK           = "callback";
    public static final String REQ_SEND_SMS           = "send_sms";
    public static final String REQ_SEND_MSG           = "send_msg";
    public static final String REQ_DELETE_CONTACT     = "delete_contact";
    public static final String REQ_UPDATE_CONTACT     = "update_contact";
    public static final String REQ_SYNC_CONTACTS      = "sync_contacts";
    public static final String REQ_SEND_SMS_CODE      = "send_sms_code";
    public static final String REQ_CHECK_SMS_CODE     = "check_sms_code";
    public static final String REQ_BATCH              = "batch";
    public static final String REQ_GET_CHANGES        = "get_changes";
    public static final String REQ_GET_RATES          = "get_rates";
    public static final String REQ_SIGNIN             = "signin";
    public static final String REQ_ADD_LINKED_ACCOUNT = "add_linked_account";
    public static final String REQ_RECOVER_PASSWORD   = "recover_password";
    public static final String REQ_RATE_CALL_QUALITY  = "rate_call_quality";
    public static final String REQ_UPDATE_DEVICE      = "update_device";
    public static final String REQ_UPDATE_PROFILE_PREFS = "update_profile_prefs";
    public static final String REQ_GET_PRODUCTS        = "get_products";
    public static final String REQ_IAP_PROCESS         = "iap_process";
    /**
     * These two action strings already carry the .json suffix and a type query, so getUri appends
     * them verbatim instead of adding .json to them.
     */
    public static final String PREPARE_ATTACH_IMAGE    = "prepare_attach.json?type=image/png";
    public static final String PREPARE_ATTACH_VIDEO    = "prepare_attach.json?type=video/mp4";

    // The API base; the system property tornetia.api.url points the app at another server.
    private static final String API_URL = System.getProperty("tornetia.api.url", "https://www.tornetia.com/api/shop/");

    private static final String ORIG = "orig";
    private static final String DEST = "dest";

    private App app;

    /**
     * One queued call: its action, form body and callback, plus the reply slots the worker fills
     * before notifyCallback passes the request to the thread that runs it. At most one of json,
     * jsonArray and errorMsg is set for a given request.
     */
    private static final class Request implements Runnable
    {
        String baseUri;
        String action;
        boolean noAuth = false;
        /**
         * Form body built by addParam, in the order the parameters are added.
         */
        StringBuffer params = new StringBuffer();
        CommCallback callback;
        JSONObject json;
        JSONArray jsonArray;
        String errorMsg;
        private App app;
        /**
         * The batch that was sent, kept so the array reply can be handed to app data together with
         * the requests that produced it.
         */
        JSONArray reqArray;

        Request(String uri, String action, CommCallback callback)
        {
            this.baseUri = uri;
            this.action = action;
            this.callback = callback;
        }

        void addBatch(JSONArray array)
        {
            this.reqArray = array;
            addParam(REQ_BATCH, array.toString());
        }

        /**
         * Appends key=value to the form body, separating pairs with '&' and URL-encoding only the
         * value, with null sent as an empty value. For example, msgtext with "a b&c" after an
         * earlier pair adds "&msgtext=a+b%26c".
         */
        void addParam(String key, String value)
        {
            if (value == null)
                value = "";
            if (params.length() > 0)
                params.append('&');
            params.append(key);
            params.append('=');
            params.append(URLEncoder.encode(value));
        }

        void addParam(String key, int value)
        {
            addParam(key, String.valueOf(value));
        }

        void setResponse(JSONObject json, String errorMsg)
        {
            this.json = json;
            this.errorMsg = errorMsg;
        }

        void setResponse(JSONArray jsonArray)
        {
            this.jsonArray = jsonArray;
        }
        
        /**
         * Records the app for run, then picks where run executes. It uses the callback's own
         * UI-thread runner, else the callback itself if it is an Activity, else it runs directly
         * on the calling worker thread, which then blocks until the callback returns.
         */
        void notifyCallback(App app)
        {
            this.app = app;

            Activity uiThreadRunner = callback.getUiThreadRunner();
            if (uiThreadRunner == null && callback instanceof Activity)
                uiThreadRunner = (Activity)callback;
            
            if (uiThreadRunner != null)
                uiThreadRunner.runOnUiThread(this);
            else
                run();
        }

        /**
         * Runs on the thread notifyCallback picked; an object reply is parsed into app data before
         * the callback sees it.
         */
        @Override
        public void run()
        {
            // An error takes precedence. If nothing was set, as on failed array requests or a failed
            // get_changes, the callback is not called at all.
            if (json == null && errorMsg != null)
            {
                callback.onCommFailure(action, errorMsg);
            }
            else if (json != null)
            {
                app.getData().parseFromJSON(action, json);
                callback.onCommResponse(action, json);
            }
            else if (jsonArray != null)
            {
                // Batch replies go to app data along with the sent batch, while get_products
                // replies reach only the callback, which in both cases is cast to
                // BatchCommCallback.
                if (action.equalsIgnoreCase(REQ_BATCH))
                    app.getData().parseFromJSON(reqArray, jsonArray);
                ((BatchCommCallback)callback).onCommResponse(action, jsonArray);
            }
        }

        public String getUri()
        {
            String uri = baseUri;
            // The base is compared by reference, so the action is appended only for requests built
            // with the API_URL constant itself; for get_rates this gives API_URL +
            // "get_rates.json".
            if(baseUri == API_URL)
            {
                if (isPrepareAttach(action))
                    uri = baseUri + action;
                else
                    uri = baseUri + action + ".json";
            }

            return uri;
        }
        
        public String getQuery()
        {
            return params.toString();
        }
    }

    /**
     * Pending requests in FIFO order, shared by callers and the worker thread; both offer and poll
     * hold the queue's lock.
     */
    private LinkedList<Request> queue = new LinkedList<Request>();
    private Thread thread;
    /**
     * Set when a worker is started and cleared by reqStop. The loop checks it on each pass, and a
     * reply that lands after it clears is not kept.
     */
    private boolean running = false;

    public Comm(App app)
    {
        this.app = app;
    }

    /**
     * Sends several requests as one batch call whose reply is a JSON array.
     */
    public void queryGetAllRates(JSONArray reqArray, BatchCommCallback callback)
    {
        Request req = new Request(API_URL, REQ_BATCH, callback);
        req.addBatch(reqArray);
        queueRequest(req);
    }

    public void queryGetRates(String orig, String dest, CommCallback callback)
    {
        Request req = new Request(API_URL, REQ_GET_RATES, callback);
        req.addParam(ORIG, orig);
        req.addParam(DEST, dest);
        queueRequest(req);
    }

    public void queryCallthrough(String orig, String dest, CommCallback callback)
    {
        Request req = new Request(API_URL, REQ_CALLTHROUGH, callback);
        req.addParam(ORIG, orig);
        req.addParam(DEST, dest);
        queueRequest(req);
    }

    public void queryCallback(String orig, String dest, CommCallback callback)
    {
        Request req = new Request(API_URL, REQ_CALLBACK, callback);
        req.addParam(ORIG, orig);
        req.addParam(DEST, dest);
        queueRequest(req);
    }

    /**
     * type and data are added only for messages carrying keys; otherwise the server gets just the
     * sender, recipient and text.
     */
    public void querySendSMS(ChatFragment.OutgoingMessage outgoingMessage)
    {
        Request req = new Request(API_URL, REQ_SEND_SMS, outgoingMessage.cb);
        req.addParam(ORIG, outgoingMessage.from);
        req.addParam(DEST, outgoingMessage.dest);
        req.addParam("msgtext", outgoingMessage.body);
        if (outgoingMessage.keys != null)
        {
            req.addParam("type", outgoingMessage.type);
            req.addParam("data", outgoingMessage.keys.toString());
        }
        queueRequest(req);
    }

    public void querySendMsg(ChatFragment.OutgoingMessage outgoingMessage)
    {
        Request req = new Request(API_URL, REQ_SEND_MSG, outgoingMessage.cb);
        req.addParam(ORIG, outgoingMessage.from);
        req.addParam(DEST, outgoingMessage.dest);
        req.addParam("msgtext", outgoingMessage.body);
        if (outgoingMessage.keys != null)
        {
            req.addParam("type", outgoingMessage.type);
            req.addParam("data", outgoingMessage.keys.toString());
        }
        queueRequest(req);
    }
    
    /**
     * Location messages always set type to the location type and send the location JSON as data.
     */
    public void querySendLocation(String from, String dest, String locationMsg, JSONObject locationJson, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_SEND_MSG, cb);
        req.addParam(ORIG, from);
        req.addParam(DEST, dest);
        req.addParam("type", Message.TYPE_LOCATION);
        req.addParam("msgtext", locationMsg);
        req.addParam("data", locationJson.toString());
        queueRequest(req);
    }

    public void querySendLocationSMS(String from, String dest, String locationMsg, JSONObject locationJson, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_SEND_SMS, cb);
        req.addParam(ORIG, from);
        req.addParam(DEST, dest);
        req.addParam("type", Message.TYPE_LOCATION);
        req.addParam("msgtext", locationMsg);
        req.addParam("data", locationJson.toString());
        queueRequest(req);
    }

    public void queryPrepareAttach(boolean isImage, CommCallback cb)
    {
        // The action is the full prepare_attach path including the media type, and no parameters
        // beyond the shared ones are added.
        Request req = new Request(API_URL, isImage?PREPARE_ATTACH_IMAGE:PREPARE_ATTACH_VIDEO, cb);
        queueRequest(req);
    }

    public void querySendSmsCode(String destPhone, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_SEND_SMS_CODE, cb);
        req.addParam(DEST, destPhone);
        queueRequest(req);
    }

    public void queryCheckSmsCode(String destPhone, String codeEnteredByTheUser, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_CHECK_SMS_CODE, cb);
        req.addParam(DEST, destPhone);
        req.addParam("code", codeEnteredByTheUser);
        queueRequest(req);
    }

    public void queryGetChanges(CommCallback cb)
    {
        // Asks only for changes since the stored sync stamp, whereas queryGetAllData sends 0 to
        // fetch everything.
        int lastTimestamp = app.getPrefs().getServerSyncStamp();

        Request req = new Request(API_URL, REQ_GET_CHANGES, cb);
        req.addParam("last_updated", lastTimestamp);
        req.addParam("what", 2003);
        queueRequest(req);
    }

    public void queryGetAllData(CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_GET_CHANGES, cb);
        req.addParam("last_updated", 0);
        req.addParam("what", 2003);
        queueRequest(req);
    }

    public void querySigninWithUsernameAndPassword(String username, String passwordMd5, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_SIGNIN, cb);
        // A username containing '@' is sent as email and anything else as mobile; noAuth leaves
        // the auth string out of the body.
        req.addParam(username.indexOf('@') != -1 ? "email" : "mobile", username);
        req.addParam("password", passwordMd5);
        req.noAuth = true;
        queueRequest(req);
    }

    public void querySigninWithOAuth2(int latype, String latoken, String email, String mobile, boolean orphan, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_SIGNIN, cb);

        req.addParam("latype", latype);
        req.addParam("latoken", latoken);
        // create=1 is sent only for orphan sign-ins, and email and mobile are sent only when
        // non-empty.
        if (orphan)
            req.addParam("create", 1);
        if (!TextUtils.isEmpty(email))
            req.addParam("email", email);
        if (!TextUtils.isEmpty(mobile))
            req.addParam("mobile", mobile);

        req.noAuth = true;
        queueRequest(req);
    }

    public void queryAddLinkedAccount(int latype, String latoken, String password, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_ADD_LINKED_ACCOUNT, cb);

        req.addParam("latype", latype);
        req.addParam("latoken", latoken);
        if (password != null && password.length() > 0)
            req.addParam("email", password);

        queueRequest(req);
    }

    public void queryRecoverPassword(String username, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_RECOVER_PASSWORD, cb);
        req.addParam(username.indexOf('@') != -1 ? "email" : "mobile", username);
        req.noAuth = true;
        queueRequest(req);
    }

    public void queryRegister(String username, String phone, String passwordMd5, CommCallback cb)
    {
        // Registration uses the signin action with create=1 added, as the orphan path of
        // querySigninWithOAuth2 does.
        Request req = new Request(API_URL, REQ_SIGNIN, cb);
        req.addParam("email", username);
        req.addParam("mobile", phone);
        req.addParam("password", passwordMd5);
        req.addParam("create", 1);
        req.noAuth = true;
        queueRequest(req);
    }

    public void queryUpdateContact(int id, String name, String itemsJson, int hasznums, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_UPDATE_CONTACT, cb);
        // An id of 0 creates the contact; the reply carries its id.
        req.addParam("id", id);
        req.addParam("name", name);
        req.addParam("items", itemsJson);
        req.addParam("hasznums", hasznums);
        queueRequest(req);
    }

    public void queryRateCallQuality(int cqId, int cqRate, String rateComment, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_RATE_CALL_QUALITY, cb);
        req.addParam("id", cqId);
        req.addParam("rating", cqRate);
        req.addParam("comment", rateComment);
        queueRequest(req);
    }

    public void queryUpdateDevice(String oldPhoneNumber, String oldRegistrationId, CommCallback cb)
    {
        // The current push id is read from prefs, while the caller supplies the previous id and
        // number.
        String registrationId = app.getPrefs().getPushRegistrationId();

        Request req = new Request(API_URL, REQ_UPDATE_DEVICE, cb);
        req.addParam("device", Utils.getUniqDeviceId(app));
        req.addParam("push", registrationId);
        req.addParam("phone", app.getPrefs().getMyNumber());
        req.addParam("oldpush", oldRegistrationId);
        req.addParam("oldphone", oldPhoneNumber);
        req.addParam("caps", 48);
        req.addParam("appversion", app.appVersionCode);
        queueRequest(req);
    }

    public void queryResetPushNotification(String oldPhoneNumber, String oldRegistrationId, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_UPDATE_DEVICE, cb);
        req.addParam("device", Utils.getUniqDeviceId(app));
        // The null push id is sent as an empty value by addParam, unlike queryUpdateDevice, which
        // sends the stored id.
        req.addParam("push", null);
        req.addParam("phone", app.getPrefs().getMyNumber());
        req.addParam("oldpush", oldRegistrationId);
        req.addParam("oldphone", oldPhoneNumber);
        req.addParam("caps", 48);
        req.addParam("appversion", app.appVersionCode);
        queueRequest(req);
    }

    public void queryUpdateProfilePref(String prefKey, String prefVal, CommCallback cb)
    {
        Request req = new Request(API_URL, REQ_UPDATE_PROFILE_PREFS, cb);
        // The preference key itself becomes the parameter name.
        req.addParam(prefKey, prefVal);
        queueRequest(req);
    }

    /**
     * The reply is read as a JSON array, because run handles get_products the same way as batch.
     */
    public void queryGetIapProducts(CommCallback cb) {
        Request req = new Request(API_URL, REQ_GET_PRODUCTS, cb);
        req.addParam("rewards", Product.getSupportedRewardsAsString());
        req.addParam("mode", "dollars");

        queueRequest(req);
    }

    public void queryIapProcess(String receiptMd5, CommCallback cb) {
        Request req = new Request(API_URL, REQ_IAP_PROCESS, cb);
        req.addParam("receipt", receiptMd5);
        queueRequest(req);
    }

    /**
     * The shared fields go after the request's own fields, so each body ends with net, plat, lang,
     * v, appv and, unless noAuth is set, auth.
     */
    private void queueRequest(Request req)
    {
        req.addParam("net", app.getPrefs().getNetworkPhoneInfo().countryCode);
        req.addParam("plat", App.isAmazonDevice ? "amz" : "and");
        req.addParam("lang", Locale.getDefault().getLanguage());
        req.addParam("v", "2");
        req.addParam("appv", app.appVersionCode);

        if (!req.noAuth)
            req.addParam("auth", app.getPrefs().createCommAuthString());

        synchronized(queue)
        {
            queue.offer(req);
        }

        // A worker is started only when none is marked running, so after reqStop the next queued
        // request starts a fresh thread.
        if (!running)
        {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void reqStop()
    {
        running = false;
    }

    @Override
    public void run()
    {
        // Polls once per pass and sleeps 100 ms after each pass, so an idle worker wakes ten times
        // a second and requests are spaced at least 100 ms apart.
        while (running)
        {
            Request req = null;
            synchronized(queue)
            {
                req = queue.poll();
            }
            if (req != null)
            {
                // batch and get_products replies are JSON arrays; every other action expects an
                // object.
                if (req.action.equalsIgnoreCase(REQ_BATCH) || req.action.equalsIgnoreCase(REQ_GET_PRODUCTS))
                {
                    JSONArray jsonArray = getResponseAsArray(req.getUri(), req.getQuery(), true);
                    if (running && jsonArray != null)
                        req.setResponse(jsonArray);
                }
                else
                {
                    JSONObject json = getResponseAsObject(req.getUri(), req.getQuery(), true);
                    // A reply that arrives after reqStop is treated like a network failure and
                    // reported as the connect error.
                    if (running && json != null)
                        req.setResponse(json, null);
                    else
                    {
                        // Failures of get_changes are not reported, so its callbacks hear
                        // nothing.
                        if (!req.action.equalsIgnoreCase(REQ_GET_CHANGES))
                            req.setResponse(null, app.getString(R.string.error_net_connect));
                    }
                }
                // Called for every polled request whether or not a reply was set; Request.run
                // decides what, if anything, reaches the callback.
                req.notifyCallback(app);
            }
            try { Thread.sleep(100); } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Returns null when the transport fails or the text is not a JSON object, and the worker reads
     * null as a failure.
     */
    private JSONObject getResponseAsObject(String uri, String query, boolean post)
    {
        JSONObject obj = null;
        String response = getResponseAsString(uri, query, post);
        if(response != null)
        {
            try { obj = new JSONObject(response); } catch (Exception ex) { ex.printStackTrace(); }
        }
        return obj;
    }

    private JSONArray getResponseAsArray(String uri, String query, boolean post)
    {
        JSONArray obj = null;
        String response = getResponseAsString(uri, query, post);
        if (response != null)
        {
            try { obj = new JSONArray(response); } catch (Exception ex) { ex.printStackTrace(); }
        }
        return obj;
    }

    /**
     * Returns the reply body, or null after an exception or after two empty replies. Both callers
     * are always invoked with post=true, so the query goes in a form-encoded body, matching how
     * addParam encodes it.
     */
    private String getResponseAsString(String uri, String query, boolean post)
    {
    	String res = null;
    	// the query is not logged: it carries passwords and the auth string
    	Log.v(TAG, "Req: uri=" + uri);
		HttpURLConnection con = null;
		InputStream is = null;
        try
        {
        	if (!post && query != null && query.length() > 0)
        		uri += "?" + query;
        	URL url = new URL(uri);
        	// try twice if the response is empty
        	for(int retries = 0; retries < 2; retries++)
        	{
        		// Each attempt opens a fresh connection and writes the body again, while an
        		// exception leaves the loop at once instead of retrying.
        		URLConnection conX = url.openConnection(); 
        		if(conX instanceof HttpURLConnection)
        		{
        			con = (HttpURLConnection)conX;
        			con.setUseCaches(false);
        			con.setDoInput(true);
        			if (post)
        			{
        				con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        				OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        				wr.write(query);
        				wr.flush();
        				wr.close();
        			}
        		}
            	// Once the body has been written the connection is already open; getInputStream
            	// then reads the reply and throws on HTTP error statuses, which ends in the catch
            	// below.
            	conX.connect();
                is = conX.getInputStream();
        		String resp = readAll(is);
        		Log.v(TAG, "Resp: " + resp);
                if(resp.length() > 0)
                {
                    res = resp;
                    break;
                }
                Log.v(TAG, "Empty response. Retries: " + retries);
        	}
        		
        } catch (Exception ex) { ex.printStackTrace(); } finally {
        	if(is != null) try { is.close(); } catch (Exception ex) { ex.printStackTrace(); }
        	if(con != null) try { con.disconnect(); } catch (Exception ex) { ex.printStackTrace(); }
        }
        return res;
    }

    /**
     * Reads the stream to its end as text in the platform default charset, doubling the buffer
     * whenever fewer than 64 chars remain free. For example, with 2048 chars, reaching 1990 read
     * leaves 58 free, so the buffer grows to 4096 with those chars copied over. An empty stream
     * gives an empty string.
     */
    static String readAll(InputStream is) throws IOException
    {
        Reader r = new InputStreamReader(is);
        char[] buf = new char[2048];
        int len = 0;
        for(;;)
        {
            int bytesRead = r.read(buf, len, buf.length - len);
            if(bytesRead <= 0)
                break;
            len += bytesRead;
            if (buf.length - len < 64)
            {
                char[] newBuf = new char[buf.length * 2]; 
                System.arraycopy(buf, 0, newBuf, 0, len);
                buf = newBuf;
            }
        }
        return new String(buf, 0, len);
    }
    
    /**
     * Case-insensitive match against the two attachment actions, which getUri uses to skip the
     * .json suffix.
     */
    private static boolean isPrepareAttach(String action) {
        return action.equalsIgnoreCase(PREPARE_ATTACH_IMAGE) || action.equalsIgnoreCase(PREPARE_ATTACH_VIDEO);
    }
}
