/*
 * Drives SztDemo's start and menu paths under Robolectric with NFC hardware present. Covered are
 * the reading screen with its ad banner, foreground tag dispatch tied to resume and pause, and the
 * dialogs shown when NFC is off or missing. The settings and about menu items and the back key's
 * exit prompt are covered too. Each test launches a fresh activity with a main intent, and NFC
 * stays disabled unless launchWithNfcOn turns it on before launch.
 */
package com.zalsavik.nfc.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class SztDemoTest {
	private NfcAdapter adapter;

	/**
	 * Runs before each test; the hardware flag and the package feature are both set so the adapter
	 * the tests shadow can be obtained, then enabled or left off.
	 */
	@Before
	public void nfcHardware() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
	}

	private static ActivityController<SztDemo> launch() {
		return Robolectric.buildActivity(SztDemo.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	private ActivityController<SztDemo> launchWithNfcOn() {
		shadowOf(adapter).setEnabled(true);
		return launch();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling the main looper lets work posted by the click, such as dismissing the dialog or
	 * starting an activity, run before the asserts.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsReadingScreenAndDispatchesTagsWhileResumed() {
		ActivityController<SztDemo> controller = launchWithNfcOn();
		SztDemo demo = controller.get();

		LinearLayout ad = demo.findViewById(R.id.AdLinearLayout);
		assertEquals(1, ad.getChildCount());
		assertNull(demo.findViewById(R.id.balance_text_view));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// While resumed, foreground dispatch is enabled for this activity with nine tech lists.
		assertSame(demo, shadowOf(adapter).getEnabledActivity());
		assertEquals(9, shadowOf(adapter).getTechLists().length);

		// Pausing must turn foreground dispatch off for the same activity.
		controller.pause();
		assertSame(demo, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void nfcOffAsksToOpenTheSettings() {
		SztDemo demo = launch().get();
		AlertDialog dialog = dialog();
		assertEquals(demo.getString(R.string.nfc_not_open), shadowOf(dialog).getTitle().toString());
		assertEquals(demo.getString(R.string.open_nfc_first), shadowOf(dialog).getMessage().toString());
		// Declining closes the dialog but leaves the activity running and starts no settings
		// screen.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(demo.isFinishing());
		assertNull(shadowOf(demo).getNextStartedActivity());

		// A second launch gives a new dialog, since the first one was dismissed.
		demo = launch().get();
		dialog = dialog();
		assertEquals(demo.getString(R.string.open_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(demo).getNextStartedActivity().getAction());
	}

	@Test
	public void noNfcHardwareOffersOnlyToExit() {
		ShadowNfcAdapter.setNfcHardwareExists(false);
		SztDemo demo = launch().get();
		AlertDialog dialog = dialog();
		assertEquals(demo.getString(R.string.error_no_nfc_function), shadowOf(dialog).getMessage().toString());
		assertEquals(demo.getString(R.string.yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Without hardware the only way out is the positive button; the negative one is hidden.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void menuOpensSettingsWhereTheCardTypeIsStoredAndAbout() {
		SztDemo demo = launchWithNfcOn().get();
		Menu menu = new RoboMenu(demo);
		assertTrue(demo.onCreateOptionsMenu(menu));
		// The menu holds two items, settings and about.
		assertEquals(2, menu.size());

		demo.onOptionsItemSelected(menu.findItem(R.id.prefs));
		Intent prefs = shadowOf(demo).getNextStartedActivity();
		assertEquals(TransportPreference.class.getName(), prefs.getComponent().getClassName());
		TransportPreference settings = Robolectric.buildActivity(TransportPreference.class, prefs).setup().get();
		ListPreference cardType = (ListPreference) settings.findPreference("selected_card_type_option");
		// Index 4 is stored as the text "4" under the card type key, the same key CardReadingTest
		// writes directly through selectCardType.
		cardType.setValueIndex(4);
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(demo)
				.getString("selected_card_type_option", null));

		// The about item opens a store page for this package through an ACTION_VIEW intent.
		assertTrue(demo.onOptionsItemSelected(menu.findItem(R.id.about)));
		Intent about = shadowOf(demo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("market://details?id=com.zalsavik.nfc.transport", about.getDataString());
	}

	@Test
	public void backKeyAsksBeforeExiting() {
		SztDemo demo = launchWithNfcOn().get();
		demo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = dialog();
		assertEquals(demo.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
		assertEquals(demo.getString(R.string.exit_text), shadowOf(dialog).getMessage().toString());
		assertEquals(demo.getString(R.string.yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Declining the exit prompt closes it and keeps the activity running.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(demo.isFinishing());
	}
}
