package com.zalsavik.nfc.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class SztDemoTest {
	@Before
	public void nfcHardware() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void startShowsReadingScreenAndDispatchesTagsWhileResumed() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		ActivityController<SztDemo> controller = Robolectric
				.buildActivity(SztDemo.class, new Intent(Intent.ACTION_MAIN)).setup();
		SztDemo demo = controller.get();

		LinearLayout ad = demo.findViewById(R.id.AdLinearLayout);
		assertEquals(1, ad.getChildCount());
		assertNull(demo.findViewById(R.id.balance_text_view));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertSame(demo, shadowOf(adapter).getEnabledActivity());
		assertEquals(9, shadowOf(adapter).getTechLists().length);

		controller.pause();
		assertSame(demo, shadowOf(adapter).getDisabledActivity());
	}
}
