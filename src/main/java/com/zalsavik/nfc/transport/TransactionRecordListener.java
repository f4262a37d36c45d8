/*
 * Sets mode to 1 and shows the reading screen with the record title, so the next IsoDep tap lists
 * transactions instead of the balance.
 */
package com.zalsavik.nfc.transport;

import android.view.View;

class TransactionRecordListener implements View.OnClickListener {
		private final SztDemo demo;
		
		TransactionRecordListener(SztDemo demo) {
			this.demo = demo;
		}
 
		@Override
		public void onClick(View v) {
			demo.mode = 1;
			demo.setContentView(R.layout.reading_tag);
			demo.setTitle(R.string.check_transaction_record);
			demo.showAd();
		}
	}
