/*
 * Shows a list of sharing options and sends the referral link by email, by SMS, or through the
 * Facebook and Twitter web share pages. onResume refreshes referURL from the profile's refer_url,
 * falling back to a default. Each share therefore uses the link current when the screen last came
 * to the front.
 */
package com.tornetia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

public class TellFriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener  {

	/**
	 * %1$s takes the link and %2$s the share text; both are encoded before formatting.
	 */
	private static final String twitterURL="http://twitter.com/share?url=%1$s&text=%2$s";
	private static final String fbURL="http://m.facebook.com/sharer.php?u=%1$s&t=%2$s";
	private String referURL;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tell_friends);
		ListView lv=(ListView)findViewById(R.id.sharemenu);
		lv.setAdapter(new ArrayAdapter<CharSequence>(this,android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.share_cmds)));
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		referURL="http://www.callservice.example";
		Data d=helper.getApp().getData();
		// When the profile or its refer_url is missing, the default link stays in place.
		JSONObject jprofile=d.jsonData.optJSONObject("profile");
		if (jprofile!=null) {
			referURL=jprofile.optString("refer_url",referURL);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions follow the order of the share_cmds array; any other position does nothing.
		switch (position) {
		case 0:
			shareEmail();
			break;
		case 1:
			shareSms();
			break;
		case 2:
			shareFb();
			break;
		case 3:
			shareTwitter();
			break;				
		}
	}

	private void shareEmail() {
		Analytics.logEvent("share_email");
		String subject=getString(R.string.share_text_email_subject);
		String email=getString(R.string.share_text_email_body,referURL);
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(Intent.EXTRA_TEXT,email);
		try {
			// If no app can handle the intent, startActivity throws and the exception is
			// discarded, so the screen stays open.
			startActivity(intent);
		} catch (Exception ex) {
		}
	}

	private void shareSms() {
		Analytics.logEvent("share_sms");
		String sms=getString(R.string.share_text_sms,referURL);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The bare "sms:" URI opens the messaging app with no recipient and only the body filled
		// in.
		intent.setData(Uri.parse("sms:"));
		intent.putExtra("sms_body",sms);
		try {
			startActivity(intent);
		} catch (Exception ex) {
		}
	}

	private void shareFb() {
		Analytics.logEvent("share_fb");
		// Uri.encode turns characters such as "&" and spaces into %26 and %20, so the link and the
		// text cannot break the query string.
		String url=String.format(fbURL,Uri.encode(referURL),Uri.encode(getString(R.string.share_text_fb)));
		showWebPage(url);
	}

	private void shareTwitter() {
		Analytics.logEvent("share_twitter");
		String url=String.format(twitterURL,Uri.encode(referURL),Uri.encode(getString(R.string.share_text_twitter)));
		showWebPage(url);
	}

	private void showWebPage(String url) {
		Intent intentToStart=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		startActivity(intentToStart);
	}
}
