package com.zalsavik.nfc.transport;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the card type setting that handleIntent reads on each tap.
 */
public class TransportPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// R.xml.preferences holds the selected_card_type_option list that handleIntent reads.
		addPreferencesFromResource(R.xml.preferences);
	}
}
