/*
 * Adapts PushHelper to ADM. register starts ADM registration when ADM holds no ID yet, with the
 * result arriving later through the handler's onRegistered; otherwise it runs the base flow.
 * doRegister only reads the ID ADM already holds.
 */
package com.tornetia.push;

import com.amazon.device.messaging.ADM;
import com.tornetia.util.Log;

public class AdmPushHelper extends PushHelper {


	private static final String TAG = "AdmPushHelper";

	ADM adm;
	
	@Override
	public void register() {
		
		Log.v(TAG, "adm.register called");
		
		if (adm == null) {
			adm = new ADM(this.context);
			if (adm.getRegistrationId() == null) {
				adm.startRegister();
			}
			else {
				super.register();
			}
		}
		
	}

	@Override
	public void unregister() {
		if (adm == null) {
			adm = new ADM(this.context);
		}
		adm.startUnregister();
	}
	
	@Override
	protected String doRegister() {
		if (adm == null) {
			adm = new ADM(this.context);
		}
		
		return adm.getRegistrationId();
	}


}
