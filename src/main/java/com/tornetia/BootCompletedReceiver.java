/*
 * Starts TornetiaService whenever a broadcast arrives, without reading the intent.
 */
package com.tornetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent unused)
	{
	    TornetiaService.actionStart(context);
	}
}
