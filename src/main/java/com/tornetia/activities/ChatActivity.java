package com.tornetia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.tornetia.R;
import com.tornetia.fragments.ChatFragment;

/**
 * Hosts ChatFragment, which reads the number and the rate extras from this activity's intent
 * (App.showChat). The call (MENU_CHAT_CALL) and attach (MENU_CHAT_UPLOAD) items are added here and
 * handled by the fragment.
 */
public class ChatActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new ChatFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_CHAT_CALL, Menu.NONE, R.string.chat_menu_call)
				.setIcon(R.drawable.ic_action_call), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_CHAT_UPLOAD, Menu.NONE, R.string.chat_menu_attach)
				.setIcon(R.drawable.ic_action_attach), MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// ChatFragment starts the photo pick (1), the video recording (4) and the photo capture (5)
		// through this activity, so their results arrive here.
		case 1:
		case 4:
		case 5:
			getSupportFragmentManager().findFragmentById(R.id.fragment_container)
					.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
