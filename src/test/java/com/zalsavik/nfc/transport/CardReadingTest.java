/*
 * Plays taps of a simulated card into a running SztDemo and checks what it sends and shows.
 * CardShadows stands in for IsoDep and NfcF. tapIntent queues the answers a test supplies, builds
 * a mock Tag and hands it to the activity through newIntent. Each transceive then records its
 * command and takes the next answer. The queues are static, so start clears them before each test,
 * and tests clear commands partway through when they look at a later tap.
 */
package com.zalsavik.nfc.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CardShadows.ShadowCardIsoDep.class, CardShadows.ShadowCardNfcF.class })
public class CardReadingTest {
	// The tag ID, also sent as EXTRA_ID; the FeliCa read is expected to copy it into its command.
	private static final byte[] ID = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FELICA = { (byte) 0x80, 0x08 };

	private ActivityController<SztDemo> controller;
	private SztDemo demo;

	@Before
	public void start() {
		CardShadows.answers.clear();
		CardShadows.commands.clear();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		// Every player gets a 100 ms sound, so its completion fires once the looper is idled past
		// that time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(SztDemo.class, new Intent(Intent.ACTION_MAIN)).setup();
		demo = controller.get();
	}

	private static Intent tapIntent(int[] techs, Bundle extras, byte[]... answers) {
		Collections.addAll(CardShadows.answers, answers);
		Bundle[] techExtras = new Bundle[techs.length];
		// One extras bundle serves every listed technology, so it must hold what each technology's
		// getter reads, such as NfcF's system code and PMm.
		Arrays.fill(techExtras, extras);
		Tag tag = Tag.createMockTag(ID, techs, techExtras, 0);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, ID);
	}

	private void tapIsoDep(byte[]... answers) {
		controller.newIntent(tapIntent(new int[] { TagTechnology.ISO_DEP }, new Bundle(), answers));
	}

	private void tapNfcF(byte[] systemCode, byte[]... answers) {
		Bundle extras = new Bundle();
		extras.putByteArray("systemcode", systemCode);
		extras.putByteArray("pmm", new byte[8]);
		controller.newIntent(tapIntent(new int[] { TagTechnology.NFC_F }, extras, answers));
	}

	// Four big-endian bytes of the balance in hundredths, then the 90 00 status; 1234 becomes 00
	// 00 04 D2 90 00 and shows as "12.34".
	private static byte[] balance(int hundredths) {
		return new byte[] { (byte) (hundredths >> 24), (byte) (hundredths >> 16), (byte) (hundredths >> 8),
				(byte) hundredths, (byte) 0x90, 0x00 };
	}

	/** A record answer of 23 bytes and the status word: 2012-05-20 08:30. */
	private static byte[] record(int op, int amount) {
		// The amount goes big-endian into bytes 5 to 8 and the operation into byte 9. Bytes 17 to
		// 21 hold the digits printed as year, month, day, hour and minute, so 0x12 shows as "12".
		byte[] r = new byte[25];
		r[5] = (byte) (amount >> 24);
		r[6] = (byte) (amount >> 16);
		r[7] = (byte) (amount >> 8);
		r[8] = (byte) amount;
		r[9] = (byte) op;
		r[17] = 0x12;
		r[18] = 0x05;
		r[19] = 0x20;
		r[20] = 0x08;
		r[21] = 0x30;
		return r;
	}

	private String balanceShown() {
		return ((TextView) demo.findViewById(R.id.balance_text_view)).getText().toString();
	}

	private Button button() {
		return demo.findViewById(R.id.Button01);
	}

	private List<String> recordsShown() {
		ListAdapter adapter = ((ListView) demo.findViewById(android.R.id.list)).getAdapter();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			lines.add((String) adapter.getItem(i));
		}
		return lines;
	}

	// Only the first byte of each recorded command is compared, as the marker of which command was
	// sent.
	private static int command(int i) {
		return CardShadows.commands.get(i)[0];
	}

	private static void selectCardType(int type) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selected_card_type_option", Integer.toString(type)).commit();
	}

	// The reading screen has no balance view, and its ad layout holds exactly one view, the
	// banner.
	private void assertReadingScreen() {
		assertNull(demo.findViewById(R.id.balance_text_view));
		assertEquals(1, ((LinearLayout) demo.findViewById(R.id.AdLinearLayout)).getChildCount());
	}

	@Test
	public void isoDepBalanceThenTransactionRecords() {
		tapIsoDep(OK, balance(1234));
		assertEquals("12.34", balanceShown());
		// A balance read sends a command starting with 1, then one starting with 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(command(0), command(1)));
		assertEquals(demo.getString(R.string.check_transaction_record), button().getText().toString());

		button().performClick();
		assertReadingScreen();
		assertEquals(demo.getString(R.string.check_transaction_record), demo.getTitle().toString());

		CardShadows.commands.clear();
		// The record read sends 3, then 4 with the record number in the third byte (1, then 2).
		// The trailing two-byte OK is shorter than a record and ends the list after one entry.
		tapIsoDep(OK, record(3, 200), OK);
		assertEquals(Collections.singletonList("12年05月20日 08:30 消费 2.00元"), recordsShown());
		assertEquals(demo.getString(R.string.transaction_record), demo.getTitle().toString());
		assertEquals(3, command(0));
		assertEquals(4, command(1));
		assertEquals(1, CardShadows.commands.get(1)[2]);
		assertEquals(2, CardShadows.commands.get(2)[2]);
	}

	@Test
	public void recordLabelsAndTheStopsOfTheList() {
		// Setting mode to 1 makes the next tap read records instead of the balance, as the button
		// click does.
		demo.mode = 1;
		int[] ops = { 3, 4, 5, 6, 8, 9, 1, 2, 7, 0 };
		List<byte[]> answers = new ArrayList<>(Collections.singletonList(OK));
		for (int op : ops) {
			answers.add(record(op, 1205));
		}
		answers.add(record(3, 100));
		tapIsoDep(answers.toArray(new byte[0][]));
		// Ten records at the most: the eleventh answer is never asked for.
		assertEquals(1, CardShadows.answers.size());
		List<String> lines = recordsShown();
		assertEquals(10, lines.size());
		for (int i = 0; i < ops.length; i++) {
			// Expected labels by position: operations 3, 4, 5, 6, 8 and 9 are consume, 1 and 2
			// recharge, 7 init, and 0 unknown.
			int label = i < 6 ? R.string.consume : i < 8 ? R.string.recharge : i < 9 ? R.string.init : R.string.unknown_op;
			assertEquals("12年05月20日 08:30" + demo.getString(label) + "12.05元", lines.get(i));
		}

		CardShadows.answers.clear();
		// A record with a zero amount ends the list, so the record after it is not shown.
		tapIsoDep(OK, record(1, 5), record(1, 0), record(1, 7));
		assertEquals(Collections.singletonList("12年05月20日 08:30 充值 0.05元"), recordsShown());
	}

	@Test
	public void cardTypeChoosesTheSelectCommandAndTheButton() {
		int[] types = { 0, 2, 4, 5, 6 };
		// Types 0 and 2 start with command 1, type 4 with 6, and types 5 and 6 with 7. Types 2, 5
		// and 6 offer a fresh balance read instead of the records.
		int[] selects = { 1, 1, 6, 7, 7 };
		for (int i = 0; i < types.length; i++) {
			selectCardType(types[i]);
			CardShadows.commands.clear();
			tapIsoDep(OK, balance(100));
			assertEquals(selects[i], command(0));
			boolean retry = types[i] == 2 || types[i] >= 5;
			assertEquals(demo.getString(retry ? R.string.check_balance_again : R.string.check_transaction_record),
					button().getText().toString());
		}

		selectCardType(4);
		demo.mode = 1;
		CardShadows.commands.clear();
		// In record mode, type 4 still opens with command 6.
		tapIsoDep(OK, OK);
		assertEquals(6, command(0));
	}

	@Test
	public void felicaBalance() {
		byte[] answer = new byte[17];
		answer[15] = 0x0F;
		answer[16] = (byte) 0xA0;
		tapNfcF(FELICA, answer);
		// Bytes 15 and 16 of the 17-byte answer give the balance shown as "365.0".
		assertEquals("365.0", balanceShown());
		assertEquals(5, command(0));
		assertArrayEquals(ID, Arrays.copyOfRange(CardShadows.commands.get(0), 2, 10));
		assertEquals(demo.getString(R.string.check_balance_again), button().getText().toString());
	}

	@Test
	public void cardRecognition() {
		// System code 80 05 gets the unsupported_szt message and 00 03 the unsupported_card
		// message, each in an error dialog.
		tapNfcF(new byte[] { (byte) 0x80, 0x05 });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(demo.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertEquals(demo.getString(R.string.unsupported_szt), shadowOf(dialog).getMessage().toString());

		tapNfcF(new byte[] { 0x00, 0x03 });
		assertEquals(demo.getString(R.string.unsupported_card),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Resetting makes the next check see a dialog from the NfcA tap, not the one left by the
		// previous tap.
		ShadowAlertDialog.reset();
		controller.newIntent(tapIntent(new int[] { TagTechnology.NFC_A }, new Bundle()));
		assertEquals(demo.getString(R.string.unsupported_card),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A tag with only NfcA is refused before any command is sent.
		assertTrue(CardShadows.commands.isEmpty());

		// A type A card lists NfcA before IsoDep.
		controller.newIntent(tapIntent(new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP }, new Bundle(), OK,
				balance(250)));
		// 250 shows as "2.5" and 300 later as "3.0", so the balance text is not fixed to two
		// decimals the way the record amounts (2.00) are.
		assertEquals("2.5", balanceShown());
	}

	@Test
	public void balanceAgainAndRetryReadTheBalanceOnTheNextTap() {
		tapIsoDep(OK, balance(100));
		button().performClick();
		assertEquals(1, demo.mode);
		byte[] answer = new byte[17];
		answer[16] = (byte) 0xFF;
		// The FeliCa tap in record mode still shows a balance. The button that follows switches
		// back to balance mode and the reading screen.
		tapNfcF(FELICA, answer);
		button().performClick();
		assertEquals(0, demo.mode);
		assertReadingScreen();
		assertEquals(demo.getString(R.string.app_title), demo.getTitle().toString());
		tapIsoDep(OK, balance(300));
		assertEquals("3.0", balanceShown());

		// With card type 2, the button after a balance leads back to the reading screen, and the
		// next tap reads the balance again.
		selectCardType(2);
		tapIsoDep(OK, balance(400));
		button().performClick();
		assertReadingScreen();
		tapIsoDep(OK, balance(500));
		assertEquals("5.0", balanceShown());
	}

	@Test
	public void eachTagPlaysTheSoundAndTheListenerReleasesThePlayer() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		tapNfcF(new byte[] { 0x00, 0x03 });
		assertEquals(1, players.size());
		assertEquals(AudioManager.STREAM_NOTIFICATION, players.get(0).getTheAudioStreamType());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Idling one second runs past the 100 ms sound, so completion fires and
		// SoundCompletionListener releases the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void aTagThatLaunchesTheAppIsReadAndOtherActionsFinish() {
		// An activity started by the tag intent reads the tag at once; one started for ACTION_VIEW
		// finishes.
		demo = Robolectric.buildActivity(SztDemo.class,
				tapIntent(new int[] { TagTechnology.ISO_DEP }, new Bundle(), OK, balance(99))).setup().get();
		assertEquals("0.99", balanceShown());

		SztDemo other = Robolectric.buildActivity(SztDemo.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		assertTrue(other.isFinishing());
	}
}
