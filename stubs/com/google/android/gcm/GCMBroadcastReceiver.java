/*
 * Stand-in (not Google's code): the old GCM client library's broadcast receiver, which the app
 * declares in its manifest for GCM's REGISTRATION and RECEIVE intents. It hands each intent to the
 * app's GCMBaseIntentService, the class named by the meta-data "service" of its manifest entry.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String service = context.getPackageManager().getReceiverInfo(new ComponentName(context, getClass()),
					PackageManager.GET_META_DATA).metaData.getString("service");
			context.startService(new Intent(intent).setClassName(context, service));
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
