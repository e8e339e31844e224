/*
 * Shows a web payment page full-screen: the url extra sent by
 * AddInappCreditActivity.beginWebPurchase is loaded in a WebView with JavaScript on and an
 * Authorization header built from prefs, load errors appear as short toasts, and the home button
 * closes the screen.
 */
package com.tornetia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tornetia.R;
import com.tornetia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AddWebCreditActivity extends BaseActivity
{
	private static final String TAG = "AddWebCredit";
	private WebView mWebview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		helper.updateActivityTitle(R.string.add_credit_title);

		Intent intent = getIntent();
		String key="", url="";
		if (intent != null) {
			key = intent.getStringExtra("key");
			url = intent.getStringExtra("url");
			// A missing url becomes an empty string, so loadUrl always gets a non-null argument.
			if (url == null) {
				url = "";
				Log.e(TAG, "No URL for product");
			}
		}
		Log.e(TAG, url);

		Map<String, String> extraHeaders = new HashMap<String, String>();
		String header = app.getPrefs().createAuthHeaderForWebLogin();

		// Headers passed to loadUrl go only with this first request, not with pages reached later
		// by following links.
		extraHeaders.put("Authorization", header);

		mWebview = new WebView(this);
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(AddWebCreditActivity.this, description, Toast.LENGTH_SHORT).show();
			}
		});
		mWebview.loadUrl(url, extraHeaders);

		setContentView(mWebview);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
