/*
 * Puts the activity back into balance reading: mode 0, the reading layout and title, and a new ad
 * for the replaced layout.
 */
package com.zalsavik.nfc.transport;

import android.view.View;

class BalanceRetryListener implements View.OnClickListener {
	private final SztDemo demo;
	
	BalanceRetryListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onClick(View v) {
		demo.mode = 0;
		demo.setContentView(R.layout.reading_tag);
		demo.setTitle(R.string.app_title);
		demo.showAd();
	}

}
