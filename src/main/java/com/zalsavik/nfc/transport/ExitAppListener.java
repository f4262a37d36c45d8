/*
 * Yes button of the exit dialog: runs the activity's onPause, finalizes AppConnect, then kills the
 * current process and calls System.exit.
 */
package com.zalsavik.nfc.transport;

import android.content.DialogInterface;

import cn.waps.AppConnect;

class ExitAppListener implements DialogInterface.OnClickListener {
	private final SztDemo demo;

	ExitAppListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		demo.onPause();
		AppConnect.getInstance(demo).finalize();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
