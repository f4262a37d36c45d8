/*
 * Accept button of the NFC-off prompt: opens the system wireless settings, where NFC can be
 * switched on before returning.
 */
package com.zalsavik.nfc.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class SettingsListener implements DialogInterface.OnClickListener {
	private final SztDemo demo;
	
	SettingsListener(SztDemo demo) {
		this.demo = demo;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		demo.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
