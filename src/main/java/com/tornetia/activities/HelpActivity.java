/*
 * Three-level help browser over a help tree parsed from a raw resource. The doc list shows the
 * root's children, the group list shows the children of the chosen doc, and the item screen shows
 * one entry's title and content. Utils.showScreen switches among the three screens, and Back steps
 * from item to group to doc before the superclass handling. A chosen entry with a url opens in a
 * web dialog instead of going deeper. Buttons start a support email with device details or view a
 * video, and an analytics session spans each start and stop.
 */
package com.tornetia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.helpers.HelpItem;
import com.tornetia.helpers.HelpParser;
import com.tornetia.util.Log;
import com.tornetia.util.Utils;

import java.io.InputStream;

public final class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "HelpA";

	private static final String SUPPORT_EMAIL = "support@helpdesk.example";
	private static final String SUPPORT_SUBJECT = "Help with Android App";

	// Views
	private View docScreen;
	private View groupScreen;
	private View itemScreen;
	
	private ListView docList;
	private ListView groupList;
	private TextView itemTitle;
	private TextView itemText;
	
	// Data
	private HelpItem helpRoot;
	/**
	 * The doc chosen last in the doc list; group-list clicks index into it, so it must be set
	 * before the group screen is shown.
	 */
	private HelpItem currentHelpGroup;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		docScreen = findViewById(R.id.doc_screen);
		groupScreen = findViewById(R.id.group_screen);
		itemScreen = findViewById(R.id.item_screen);
		
		// Load help items from the raw help resource
		helpRoot = loadHelpItems();
		docList = (ListView)findViewById(R.id.doc_list);
		// The doc titles are read once here, and list positions match child indexes in the same
		// order.
		docList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, helpRoot.getChildTitles()));
		docList.setOnItemClickListener(this);

		// Initialize item group list view
		groupList = (ListView)findViewById(R.id.group_list);
		groupList.setOnItemClickListener(this);

		// Initialize item content screen
        itemTitle = (TextView)findViewById(R.id.item_title);
        itemText = (TextView)findViewById(R.id.item_text);

		findViewById(R.id.b_contact_support).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { composeSupportEmail(); }});
		findViewById(R.id.b_watch_video).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=uKQqrPxEma4")));  }});
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// A session opens on each start and closes in onStop, and every start logs one "help"
		// event.
		Analytics.onStartSession(this);
		Analytics.logEvent("help");
	}

	@Override
	protected void onStop() {
		Analytics.onEndSession(this);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back checks the deepest visible screen first; only on the doc screen does the key
			// reach the superclass.
			if (itemScreen.getVisibility() == View.VISIBLE) {
				Utils.showScreen(this, R.id.group_screen);
				return ok;
			}
			else if (groupScreen.getVisibility() == View.VISIBLE) {
				Utils.showScreen(this, R.id.doc_screen);
				return ok;
			}
		}
		ok = super.onKeyDown(keyCode, event);
		
		return ok;
	}

	@Override
	public void onItemClick(AdapterView parentView, View childView, int position, long id) {
		// One listener serves both lists, told apart by which list was clicked.
		if (parentView == docList) {
			// A click on the third row picks child 2. currentHelpGroup changes even when the url
			// branch below opens a web dialog instead of the group list.
			currentHelpGroup = helpRoot.getChild(position);
			if (!TextUtils.isEmpty(currentHelpGroup.url)) {
				helper.showWebDialog(currentHelpGroup.url, currentHelpGroup.title);
			}
			else {
				// A new adapter is built from the chosen doc's child titles each time a doc is
				// opened.
				groupList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, currentHelpGroup.getChildTitles()));
				Utils.showScreen(this, R.id.group_screen);
			}
		}
		else if (parentView == groupList) {
			HelpItem item = currentHelpGroup.getChild(position);
			if (!TextUtils.isEmpty(item.url)) {
				helper.showWebDialog(item.url, item.title);
			}
			else {
				String title = item.title;
				String text = item.content;
				itemTitle.setText(title);
				itemText.setText(text);
				Utils.showScreen(this, R.id.item_screen);
			}
		}
	}

	// Parse the help items from the raw help resource.
	private HelpItem loadHelpItems() {
		HelpParser parser = new HelpParser();
		InputStream in = getResources().openRawResource(R.raw.help);
        // The resource is parsed on the UI thread during onCreate, before any list is filled.
        HelpItem root = parser.parse(in);
        Log.v(TAG, root.toString());
        return root;
	}

	/**
	 * Compose email to send to support
	 * Includes the Android version, device model and app version
	 */
	void composeSupportEmail() {
		StringBuilder val = new StringBuilder();
		// The body starts with release, API level and model, then the app version, e.g. "Android:
		// 4.4/19 <model>, App: <version>".
		val.append("Android: " + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT + " " + android.os.Build.MODEL);
		val.append(", App: ");
		val.append(((App)getApplication()).appVersionName);
        val.append("\n");
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("plain/text");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { SUPPORT_EMAIL });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUPPORT_SUBJECT);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,val.toString());
	    // If no app can take the intent, the exception is dropped and the button does nothing
	    // visible.
	    try {
	    	startActivity(emailIntent);
		} catch (Exception e) {
			// No app can handle the email intent.
		}
	}


}
