/*
 * Base class for the app's fragments: onCreate wires the shared App, an ActivityHelper, a Dialer
 * and one reusable progress dialog, and later steps look up the host activity's floating button
 * and toolbar. It serves as the CommCallback for server requests, so each response or failure goes
 * first to the helper and then closes the progress dialog. A "callthrough" reply that carries a
 * local number also starts a phone call. Subclasses reuse its helpers to show call rates from the
 * rate cache, format prices and list call permissions that are not granted.
 */
package com.tornetia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tornetia.App;
import com.tornetia.Comm;
import com.tornetia.CommCallback;
import com.tornetia.Dialer;
import com.tornetia.R;
import com.tornetia.Rate;
import com.tornetia.activities.ActivityHelper;
import com.tornetia.activities.EditContactActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.dialogs.AlertDialogFragment;
import com.tornetia.dialogs.ProgressDialogFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements CommCallback, Constants {

    private static final String TAG = "BaseFragment";

    protected JSONObject mRates;
    protected ImageView mFAB;
    protected ProgressDialogFragment mProgressDialog;
    private Toolbar mToolbar;
    protected boolean mIsVisible;

    protected ActivityHelper helper;
    protected Dialer dialer;

    protected App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu stays disabled here and is enabled only at the end of
        // onActivityCreated.
        setHasOptionsMenu(false);
        app = (App)getActivity().getApplication();
        helper = new ActivityHelper(getActivity(), app);
        dialer = new Dialer(this);
        // One progress dialog instance is kept per fragment and reused by showProgressDialog and
        // hideProgressDialog.
        mProgressDialog = ProgressDialogFragment.newInstance(null);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button belongs to the host activity's layout, not to this fragment. It is updated
        // now only if the visibility hint already marked the page visible, because that hint can
        // arrive while mFAB is still null.
        mFAB = getActivity().findViewById(R.id.fab);
        if (mIsVisible) {
            updateFAB();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mIsVisible is kept so that onActivityCreated can apply a visibility that arrived before
        // the button was found.
        mIsVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (mFAB != null) {
                updateFAB();
            }
        }
    }

    /**
     * The default hides the shared button; an override can show it, and it runs each time the
     * fragment becomes visible once the button is known.
     */
    protected void updateFAB() {
        mFAB.setVisibility(View.GONE);
    }

    /**
     * The toolbar is looked up again on every call, and its menu clicks are routed to this
     * fragment's onOptionsItemSelected. Every click is reported as handled, whatever that method
     * returns.
     */
    protected Toolbar getToolbar() {
        mToolbar = getActivity().findViewById(R.id.topToolbar);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });

        return mToolbar;
    }

    /*
    * Contacts handling
    */
    void addContact(String contactNumber) {
        // Opens the contact editor with the number prefilled through the "contactNumber" extra.
        Intent addContactIntent = new Intent();
        addContactIntent.setClass(getActivity(), EditContactActivity.class);
        addContactIntent.putExtra("contactNumber", contactNumber);
        startActivity(addContactIntent);
    }

    /*
     ** CommCallback
     */

    @Override
    public Activity getUiThreadRunner() {
        // Server callbacks use the host activity to get back onto the UI thread; getActivity() is
        // null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void onCommFailure(String cmd, String message) {
        // The helper handles the error first, and then the dialog is closed so that a failed
        // request does not leave the spinner showing.
        helper.onCommFailure(cmd, message);
        hideProgressDialog();
    }

    @Override
    public void onCommResponse(String cmd, JSONObject response) {
        helper.onCommResponse(cmd, response);
        hideProgressDialog();

        // The null fallback lets a missing "call_local_did" be told apart from a present one, and
        // an empty value is skipped as well, so no call is placed without a number.
        JSONObject action = response.optJSONObject("action");
        if (action != null) {
            // For callthrough, dial the returned local access number
            if ("callthrough".equals(cmd)) {
                String local = action.optString("call_local_did", null);
                if (local != null && local.length() > 0) {
                    helper.makePhoneCall(local);
                }
            }
        }
    }

    public Prefs getPrefs() {
        return app.getPrefs();
    }

    public Comm getComm() {
        return app.getComm();
    }

    public ActivityHelper getHelper() {
        return helper;
    }

    public App getApp() {
        return app;
    }

    public void showProgressDialog() {
        try {
            // The isAdded check stops a second request from showing the same dialog again; any
            // exception from showing it is logged rather than thrown.
            if (!mProgressDialog.isAdded()) {
                mProgressDialog.show(getFragmentManager(), "progress");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void hideProgressDialog() {
        try {
            // Dismisses only when the dialog is attached, so a repeated hide after a response or
            // failure does nothing.
            if (mProgressDialog.isAdded()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void showAlertDialog(int dialogId, String message){
        AlertDialogFragment f = AlertDialogFragment.newInstance(dialogId, this, message);
        f.show(getFragmentManager(), "dialog");
    }

    public Dialer getDialer() {
        return dialer;
    }

    public JSONObject getRates() {
        return mRates;
    }

    /**
     * Returns before touching the view when the destination is empty. With no cached rate the
     * value stays 0, and formatPrice returns "", which clears the text. Otherwise the callback or
     * local rate is chosen by the call method and multiplied by 100, so 0.045 becomes 4.5 before
     * formatting.
     */
    protected void uiUpdateCallRates(String destination, int viewId) {
        String rateText;
        double rateValue = 0;
        int selectedMethod = getPrefs().getCallMethod();
        if (TextUtils.isEmpty(destination)) {
            return;
        }
        Rate rate = CachingManager.getRate(destination);
        if (rate != null) {
            if (selectedMethod == Prefs.CALL_METHOD_CALLBACK) {
                rateValue = rate.getCallbackRate();
            } else {
                rateValue = rate.getLocalRate();
            }
        }
        rateText = formatPrice(R.string.format_call_rate, rateValue * 100, 0);
        helper.setTextViewText(viewId, rateText);
    }

    protected String formatPrice(int formatId, double price, int always)  {
        // When always is 0, a zero price gives an empty string; any other always value forces
        // formatting even for 0. The format string receives the price and then the currency_minor
        // text.
        if (price == 0 && always == 0) {
            return "";
        } else {
            return String.format(getString(formatId), price, getString(R.string.currency_minor));
        }
    }

    protected List<String> getRevokedPermsForCall() {
        // Returns, in this order, those of CALL_PHONE, RECORD_AUDIO, READ_CONTACTS and USE_SIP
        // that are not granted; an empty list means all four are granted.
        List<String> perms = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CALL_PHONE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.USE_SIP);
        }
        return perms;
    }
}
