/*
 * Shows a list of share commands and sends a referral link by email, by SMS, or through a Facebook
 * or Twitter share page opened as a web page. onResume refreshes the link from the profile's
 * refer_url each time the screen returns, falling back to a default. onItemClick maps list
 * positions 0 to 3 to the four share methods, and each method logs an analytics event first.
 */
package com.tornetia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tornetia.Analytics;
import com.tornetia.R;

import org.json.JSONObject;

public class TellFriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener 
{
	private final static String TAG = TellFriendsActivity.class.getSimpleName();
	/**
	 * Format templates in which %1$s takes the encoded referral link and %2$s the encoded share
	 * text.
	 */
	private final static String fbURL = "http://m.facebook.com/sharer.php?u=%1$s&t=%2$s";
	private final static String twitterURL = "http://twitter.com/share?url=%1$s&text=%2$s";

	private String referURL;

	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.tell_friends );
		ListView shareMenu = (ListView)findViewById( R.id.sharemenu );
		shareMenu.setAdapter( new ArrayAdapter( TellFriendsActivity.this, android.R.layout.simple_list_item_1, getResources().getStringArray( R.array.share_cmds ) ) );
		shareMenu.setOnItemClickListener( this );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reset on every resume, so a profile without refer_url, or no profile at all, yields the
		// default link.
		this.referURL = "http://get.app.example";
		JSONObject profile = helper.getApp().getData().jsonData.optJSONObject( "profile" );

		if ( null != profile )
		{
			referURL = profile.optString( "refer_url" , referURL );
		}
	}

	public void onItemClick( AdapterView parent, View v, int position, long id )
	{
		// Positions must follow the order of the share_cmds string array; any other position is
		// ignored.
		switch ( position )
		{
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

	private void shareEmail()
	{
		Analytics.logEvent( "share_email" );
		String subject = getString( R.string.share_text_email_subject );
		String text = getString( R.string.share_text_email_body, referURL );
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType( "text/plain" );
		intent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
		intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
		try
		{
			// If no app can handle the intent, the exception is logged and nothing is shown.
			startActivity( intent );
		} catch (Exception e)
		{
			Log.e( TAG, e.getMessage() );
		}
	}

	private void shareSms()
	{
		Analytics.logEvent( "share_sms" );
		String smsText = getString( R.string.share_text_sms, referURL );
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData( Uri.parse("sms:") );
		it.putExtra( "sms_body", smsText);
		try
		{
			startActivity( it );
		} catch (Exception e)
		{
			Log.e( TAG, e.getMessage() );
		}
	}


	private void shareFb()
	{
		Analytics.logEvent( "share_fb" );
		// Both arguments are URI-encoded before formatting, so spaces or & in the link or text
		// cannot break the query string.
		String url = String.format( fbURL, Uri.encode( referURL ), Uri.encode( getString( R.string.share_text_fb ) ) );
		showWebPage( url );
	}

	private void shareTwitter()
	{
		Analytics.logEvent( "share_twitter" );
		String url = String.format( twitterURL, Uri.encode( referURL ), Uri.encode( getString( R.string.share_text_twitter ) ) );
		showWebPage( url );
	}

	private void showWebPage( String url )
	{
		// Starts a view intent for the page; unlike the email and SMS paths, it does not catch
		// exceptions from startActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
		startActivity( intent );
	}
}
