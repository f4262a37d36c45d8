/*
 * Button handler that sets mode back to 0 and shows the reading screen again, so the next tap
 * reads the balance.
 */
package com.zalsavik.nfc.transport;

import android.view.View;

class BalanceAgainListener implements View.OnClickListener {
	private final SztDemo demo;
	
	BalanceAgainListener(SztDemo demo) {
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
