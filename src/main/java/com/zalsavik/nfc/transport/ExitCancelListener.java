/*
 * No button of the exit dialog; it does nothing, so the dialog just closes and the app keeps
 * running.
 */
package com.zalsavik.nfc.transport;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
	private final SztDemo demo;

	ExitCancelListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
	}
}
