/*
 * Decline button of the NFC-off prompt; it does nothing, and onCreate has already gone on with
 * setup without waiting for this answer.
 */
package com.zalsavik.nfc.transport;

import android.content.DialogInterface;

class NfcCancelListener implements DialogInterface.OnClickListener {
	@SuppressWarnings("unused")
	private final SztDemo demo;

	NfcCancelListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
	}
}
