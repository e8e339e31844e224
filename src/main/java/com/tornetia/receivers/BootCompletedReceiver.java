/*
 * Starts TornetiaService with the start action for every broadcast this receiver gets, whatever
 * its action.
 */
package com.tornetia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tornetia.services.TornetiaService;

public class BootCompletedReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		TornetiaService.actionStart(context);
	}

}
