/*
 * Welcome screen whose two-line menu offers register, login and help. Register and login open
 * SigninActivity for a result, with a command extra that sets the mode. When either one returns
 * with the user logged in, this screen finishes with RESULT_OK. Help is shown by the helper
 * object.
 */
package com.tornetia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WelcomeActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
	private static final String TAG = "Welc";

	// check for programming errors when changing
	private static final int MAIN_MENU_REGISTER = 0;
	/**
	 * These values must match the row order of R.array.mainmenu_cmds, because onItemClick switches
	 * on the raw list position.
	 */
	private static final int MAIN_MENU_LOGIN = 1;
	private static final int MAIN_MENU_HELP = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);

		// Initialize main menu
		ListView mainMenu = (ListView)findViewById(R.id.mainmenu);
		mainMenu.setAdapter(new TwoLineListAdapter(this,
                        getResources().getTextArray(R.array.mainmenu_cmds),
                        getResources().getTextArray(R.array.mainmenu_msgs)));

		mainMenu.setOnItemClickListener(this);
	}

	protected void showSigninActivity(boolean register) {
		Intent toStart = new Intent();
		toStart.setClass(this, SigninActivity.class);
		// Register passes 7 and login passes 6 under this extra; the request codes differ as well,
		// but onActivityResult handles both alike.
		toStart.putExtra("com.tornetia.IntentCmd",
			(register ? 7 : 6)
		);
		startActivityForResult(toStart,
			(register? ACT_REQ_REGISTER : ACT_REQ_LOGIN)
		);
	}

	@Override
	protected void onActivityResult(int reqCode,
			int resultCode,
			Intent toEnd) {
		switch (reqCode) {
		case ACT_REQ_REGISTER:
		case ACT_REQ_LOGIN:
			// resultCode is ignored and only the login state decides; if the user is not logged
			// in, the welcome screen stays open.
			if(app.getData().isLoggedIn()) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			super.onActivityResult(reqCode, resultCode, toEnd);
		}
	}

    /**
     * Menu items.
     */
    public void onItemClick(AdapterView parentView,
		View childView,
		int position,
		long id) {
		switch (position) {
		case MAIN_MENU_LOGIN:
		case MAIN_MENU_REGISTER:
			showSigninActivity(position == MAIN_MENU_REGISTER);
			break;
		case MAIN_MENU_HELP:
			helper.showHelp();
			break;
		// Positions without a matching constant do nothing.
		default:
		    break;
		}
	}
}
