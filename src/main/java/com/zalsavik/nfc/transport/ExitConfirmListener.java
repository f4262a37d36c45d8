/*
 * Only button of the no-NFC dialog: finalizes AppConnect, then ends the process, because without
 * an adapter no card can be read.
 */
package com.zalsavik.nfc.transport;

import android.content.DialogInterface;

import cn.waps.AppConnect;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	private final SztDemo demo;

	ExitConfirmListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		AppConnect.getInstance(demo).finalize();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
