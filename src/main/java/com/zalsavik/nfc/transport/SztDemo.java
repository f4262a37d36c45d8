/*
 * Reads the balance or recent transactions of a contactless transit card while this activity is in
 * front, and shows the result on screen. onCreate checks for an NFC adapter and builds the
 * foreground-dispatch setup that onResume enables and onPause disables. Each tag then reaches
 * handleIntent, through onNewIntent or as the launch intent. handleIntent picks a path by the
 * tag's techs, NfcF first and then IsoDep, sends commands built by the native Sms class, and swaps
 * in the card_info or transaction_record layout. The shared mode field, set by the button
 * listeners, decides whether the next IsoDep tap reads the balance or the records.
 */
package com.zalsavik.nfc.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.waps.AdView;
import cn.waps.AppConnect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SztDemo extends Activity {
	// Two hex digits of a byte, always zero-padded
	static String toHex(byte b) {
		// Adding 256 forces a three-digit hex string whose leading 1 is then dropped: 0x05 gives
		// 261 = "105" → "05", and 0xFF (-1 as a byte) gives 511 = "1ff" → "ff".
		int intBits = (b & 0x000000FF) + 0x00000100;
		return Integer.toString(intBits, 16).substring(1);
	}

	/**
	 * Null when the device has no NFC hardware; onCreate, onPause and onResume all check for this
	 * before using it.
	 */
	private NfcAdapter nfcAdapter;
	/**
	 * This field and the two below are built in onCreate only when an adapter exists, and are
	 * passed to enableForegroundDispatch in onResume.
	 */
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	private ListView listView;

	String logTag = "ShareMoreTransport";

	/**
	 * 0 makes the next IsoDep tap read the balance, and any other value makes it read transaction
	 * records. The button listeners set it and handleIntent reads it.
	 */
	int mode = 0;

	/**
	 * Shown from onKeyDown on Back. Yes ends the process through ExitAppListener, and No only
	 * closes the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.exit_title));

		builder.setMessage(this.getResources().getString(R.string.exit_text));

		builder.setPositiveButton(this.getResources().getString(R.string.yes),
				new ExitAppListener(this));
		builder.setNegativeButton(this.getResources().getString(R.string.no),
				new ExitCancelListener(this));
		AlertDialog ad = builder.create();
		ad.show();
	}

	public void showAd() {
		// Looks up AdLinearLayout in whatever layout is current, so it is called again after each
		// setContentView has replaced the views.
		LinearLayout linearLayout = findViewById(R.id.AdLinearLayout);
		AdView ad = new AdView(this, linearLayout);
		ad.DisplayAd(20);
	}

	void handleIntent(Intent intent) {
		// Handles one launch or tag intent. Only ACTION_TECH_DISCOVERED reads a card, ACTION_MAIN
		// does nothing, and any other action finishes the activity.
		String action = intent.getAction();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The preference must hold a decimal integer string. With nothing stored it falls back to
		// "0", and a non-numeric value makes parseInt throw here, before any card I/O.
		int cardType = Integer.parseInt(sp.getString(
				"selected_card_type_option", "0"));

		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();

			// A tag lists its techs in no set order, e.g. NfcA before IsoDep.
			boolean foundNfcF = Arrays.asList(techList).contains(
					"android.nfc.tech.NfcF");
			boolean foundIsoDep = Arrays.asList(techList).contains(
					"android.nfc.tech.IsoDep");

			// NfcF is checked before IsoDep, so a tag that lists both takes the NfcF path.
			if (foundNfcF) {
				// try-with-resources closes the connection on every exit, and any exception,
				// including a tag lost during transceive, is only logged.
				try (NfcF f = NfcF.get(tag)) {
					if (f != null) {
						f.connect();
						if (f.isConnected()) {
							byte[] systemCode = f.getSystemCode();
							// Only this system code is read. 0x80 0x05 gets its own unsupported
							// message, and any other code gets the generic one.
							if (Arrays.equals(systemCode, new byte[] {
									(byte) 0x80, (byte) 0x08 })) {
								// Command 5 is patched in place: bytes 2 to 9 receive the first 8
								// bytes of the tag ID, so the array must be at least 10 bytes long
								// and the ID at least 8.
								byte[] cmd = Sms.sms1(5);
								byte[] nfcid = intent
										.getByteArrayExtra(NfcAdapter.EXTRA_ID);
								for (int i = 0; i < 8; i++) {
									cmd[2 + i] = nfcid[i];
								}
								byte[] resp = f.transceive(cmd);
								// Bytes 13 to 16 of the reply form a big-endian int, e.g. 00 00 04
								// D2 gives 1234.
								int balance = ((resp[13] & 0x000000FF) << 24)
										+ ((resp[14] & 0x000000FF) << 16)
										+ ((resp[15] & 0x000000FF) << 8)
										+ (resp[16] & 0x000000FF);

								// A fixed 350 is taken off before display; continuing the example,
								// 1234 - 350 = 884.
								balance -= 350;

								this.setContentView(R.layout.card_info);
								this.setTitle(R.string.app_title);
								TextView tv = findViewById(R.id.balance_text_view);
								// Divides by 10, so 884 is shown as "88.4".
								tv.setText(Float.toString((float) (balance / 10.0)));

								Button button = findViewById(R.id.Button01);
								button.setText(R.string.check_balance_again);
								button.setOnClickListener(new BalanceAgainListener(
										this));

								showAd();
							} else if (Arrays.equals(systemCode, new byte[] {
									(byte) 0x80, (byte) 0x05 })) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setTitle(R.string.error).setMessage(
										R.string.unsupported_szt).show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setTitle(R.string.error).setMessage(
										R.string.unsupported_card).show();
							}
						}
					}
				} catch (Exception e) {
					Log.e(logTag, "Failed to connect tag", e);
				}
			} else if (foundIsoDep) {
				try (IsoDep f = IsoDep.get(tag)) {
					if (f != null) {
						f.connect();
						if (f.isConnected()) {
							byte[] resp;
							int balance;
							List<String> records;

							// mode selects the operation: 0 reads the balance, and anything else
							// reads the records.
							switch (mode) {
							case 0:
								// The first command depends on the card type: 4 uses command 6, 5
								// and 6 use command 7, and all others use command 1. Its reply is
								// not read; only the reply to command 2 is decoded.
								if (cardType == 4) {
									resp = f.transceive(Sms.sms1(6));
								} else if (cardType == 5) {
									resp = f.transceive(Sms.sms1(7));
								} else if (cardType == 6) {
									resp = f.transceive(Sms.sms1(7));
								} else {
									resp = f.transceive(Sms.sms1(1));
								}
								resp = f.transceive(Sms.sms1(2));
								// The int from sms2 is divided by 100 for display, e.g. 1234 shows
								// as "12.34" and 1200 as "12.0".
								balance = Sms.sms2(resp);
								this.setContentView(R.layout.card_info);
								this.setTitle(R.string.app_title);
								TextView tv = findViewById(R.id.balance_text_view);
								tv.setText(Float
										.toString((float) (balance / 100.0)));
								Button button = findViewById(R.id.Button01);
								// Types 2, 5 and 6 get a button that restarts a balance read. The
								// rest keep the layout's button text and open the
								// transaction-record flow, which sets mode to 1.
								if ((cardType == 2) || (cardType == 5)
										|| (cardType == 6)) {
									button.setText(R.string.check_balance_again);
									button.setOnClickListener(new BalanceRetryListener(
											this));
								} else {
									button.setOnClickListener(new TransactionRecordListener(
											this));
								}
								showAd();
								break;
							default:
								// Type 4 sends command 6 as its first step and the others send
								// command 3; as above, that reply is not read.
								if (cardType == 4) {
									resp = f.transceive(Sms.sms1(6));
								} else {
									resp = f.transceive(Sms.sms1(3));
								}
								// One command 4 array is reused for every record, with byte 2 set
								// to the record number, 1 to 10.
								byte[] cmd = Sms.sms1(4);
								records = new ArrayList<String>();
								for (int i = 1; i <= 10; i++) {
									cmd[2] = (byte) i;
									resp = f.transceive(cmd);
									// Reading stops at the first reply shorter than 20 bytes or
									// with a non-positive amount, so at most 10 records are listed
									// and the list may be empty.
									if (resp.length < 20) {
										break;
									}
									// The amount is bytes 5 to 8, big-endian. Bytes 16 to 19 are
									// then copied as the date and bytes 20 to 22 as the time.
									int amount = ((resp[5] & 0x000000FF) << 24)
											+ ((resp[6] & 0x000000FF) << 16)
											+ ((resp[7] & 0x000000FF) << 8)
											+ (resp[8] & 0x000000FF);
									if (amount <= 0) {
										break;
									}
									byte[] date = new byte[4];
									for (int j = 0; j < 4; j++) {
										date[j] = resp[16 + j];
									}
									byte[] time = new byte[3];
									for (int j = 0; j < 3; j++) {
										time[j] = resp[20 + j];
									}
									String[] opType = { "消费", "充值", "初始化", "未知类型" };
									// resp[9] chooses the label: 3 to 6, 8 and 9 consume; 1 and 2
									// recharge; 7 init; anything else unknown. Every entry
									// otherwise has the same form.
									switch (resp[9]) {
									case 3:
									case 6:
									case 5:
									case 4:
									case 8:
									case 9:
										// Date bytes 1 to 3 and time bytes 0 and 1 are printed as
										// raw hex pairs. The amount is split into whole and
										// hundredths parts, so 1250 gives "12.50" and 5 gives
										// "0.05".
										records.add(new StringBuilder()
												.append(toHex(date[1]))
												.append(this
														.getResources()
														.getString(R.string.year))
												.append(toHex(date[2]))
												.append(this
														.getResources()
														.getString(R.string.month))
												.append(toHex(date[3]))
												.append(this
														.getResources()
														.getString(R.string.date))
												.append(toHex(time[0]))
												.append(":")
												.append(toHex(time[1]))
												.append(this
														.getResources()
														.getString(
																R.string.consume))
												.append(Integer
														.toString(amount / 100))
												.append(".")
												.append(String
														.format("%02d", amount % 100))
												.append(this
														.getResources()
														.getString(R.string.dollar))
												.toString());
										break;
									case 2:
									case 1:
										records.add(new StringBuilder()
												.append(toHex(date[1]))
												.append(this
														.getResources()
														.getString(R.string.year))
												.append(toHex(date[2]))
												.append(this
														.getResources()
														.getString(R.string.month))
												.append(toHex(date[3]))
												.append(this
														.getResources()
														.getString(R.string.date))
												.append(toHex(time[0]))
												.append(":")
												.append(toHex(time[1]))
												.append(this
														.getResources()
														.getString(
																R.string.recharge))
												.append(Integer
														.toString(amount / 100))
												.append(".")
												.append(String
														.format("%02d", amount % 100))
												.append(this
														.getResources()
														.getString(R.string.dollar))
												.toString());
										break;
									case 7:
										records.add(new StringBuilder()
												.append(toHex(date[1]))
												.append(this
														.getResources()
														.getString(R.string.year))
												.append(toHex(date[2]))
												.append(this
														.getResources()
														.getString(R.string.month))
												.append(toHex(date[3]))
												.append(this
														.getResources()
														.getString(R.string.date))
												.append(toHex(time[0]))
												.append(":")
												.append(toHex(time[1]))
												.append(this
														.getResources()
														.getString(R.string.init))
												.append(Integer
														.toString(amount / 100))
												.append(".")
												.append(String
														.format("%02d", amount % 100))
												.append(this
														.getResources()
														.getString(R.string.dollar))
												.toString());
										break;
									default:
										records.add(new StringBuilder()
												.append(toHex(date[1]))
												.append(this
														.getResources()
														.getString(R.string.year))
												.append(toHex(date[2]))
												.append(this
														.getResources()
														.getString(R.string.month))
												.append(toHex(date[3]))
												.append(this
														.getResources()
														.getString(R.string.date))
												.append(toHex(time[0]))
												.append(":")
												.append(toHex(time[1]))
												.append(this
														.getResources()
														.getString(
																R.string.unknown_op))
												.append(Integer
														.toString(amount / 100))
												.append(".")
												.append(String
														.format("%02d", amount % 100))
												.append(this
														.getResources()
														.getString(R.string.dollar))
												.toString());
										break;
									}
								}
								// The list layout replaces the reading screen even when no record
								// was read.
								this.setContentView(R.layout.transaction_record);
								this.setTitle(R.string.transaction_record);
								listView = this
										.findViewById(android.R.id.list);
								listView.setAdapter(new ArrayAdapter<String>(
										this, R.layout.list_item, records));
								showAd();
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.e("SZT demo", "Failed to connect tag", e);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error).setMessage(
						R.string.unsupported_card).show();
			}
			// The sound plays after every tech-discovered intent, whatever the outcome of the
			// read.
			try {
				AssetFileDescriptor fd = this.getResources().openRawResourceFd(
						R.raw.discovered_tag_notification);
				if (fd != null) {
					MediaPlayer mp = new MediaPlayer();
					mp.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
					fd.close();
					mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mp.setOnCompletionListener(new SoundCompletionListener(this));
					// MediaPlayer needs setDataSource, then prepare, then start, in that order.
					mp.prepare();
					mp.start();
				}
			} catch (IOException e) {
				Log.d(logTag, "Unable to play sound for tag discovery", e);
			} catch (IllegalArgumentException e) {
				Log.d(logTag, "Unable to play sound for tag discovery", e);
			} catch (SecurityException e) {
				Log.d(logTag, "Unable to play sound for tag discovery", e);
			}
		} else if (!Intent.ACTION_MAIN.equals(action)) {
			Log.e("SZT demo", "Unknown intent " + intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reading_tag);
		AppConnect.getInstance(this);
		showAd();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without NFC, only the exit dialog is shown: no dispatch setup is built and the launch
		// intent is not handled.
		if (nfcAdapter == null) {
			new AlertDialog.Builder(this)
					.setMessage(
							this.getResources().getString(
									R.string.error_no_nfc_function))
					.setPositiveButton(this.getResources().getString(R.string.yes), new ExitConfirmListener(this))
					.show();
		} else {
			// A disabled adapter only triggers a prompt. Setup still continues, so dispatch is
			// ready when the user returns from Settings and onResume runs.
			if (!nfcAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(
						this.getResources().getString(R.string.nfc_not_open))
						.setMessage(
								this.getResources().getString(
										R.string.open_nfc_first))
						.setPositiveButton(
								this.getResources().getString(
										R.string.open_now),
								new SettingsListener(this))
						.setNegativeButton(
								this.getResources().getString(R.string.no),
								new NfcCancelListener(this)).show();
			}
			// SINGLE_TOP makes a tag tapped while this activity is on top come back to this same
			// instance through onNewIntent.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter filter = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			try {
				filter.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			intentFilters = new IntentFilter[] { filter };
			// Each inner array holds one tech, and a tag matches if it has every tech of any one
			// array. So a tag with any of these nine techs is dispatched here.
			techLists = new String[][] { new String[] { IsoDep.class.getName() }, new String[] { NfcA.class.getName() },
					new String[] {NfcB.class.getName()}, new String[] { NfcF.class.getName() },
					new String[] {NfcV.class.getName()}, new String[] { Ndef.class.getName() },
					new String[] { NdefFormatable.class.getName() }, new String[] { MifareClassic.class.getName() },
					new String[] { MifareUltralight.class.getName() }};
			// The launch intent is handled too, so an app started by a tag tap reads that tag at
			// once.
			handleIntent(getIntent());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		AppConnect.getInstance(this).finalize();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press opens the dialog, not key repeats, and every key is reported
		// as not consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			showExitDialog();
		}
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Tags that arrive while the activity is in front come here through the
		// foreground-dispatch PendingIntent.
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Opens the store page. An exception, such as no app able to handle the market URI, is
			// logged. Only this item returns true.
			if (item.getItemId() == R.id.about) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalsavik.nfc.transport"));
                startActivity(intent);
				return true;
			} else if (item.getItemId() == R.id.prefs) {
				startActivity(new Intent(this, TransportPreference.class));
			}
		} catch (Exception ex) {
			Log.e(logTag, "Failed to start activity for menu item", ex);
		}
		return false;
	}

	@Override
	public void onPause() {
		// Foreground dispatch may only be active while the activity is resumed, so it is turned
		// off here and back on in onResume.
		AppConnect.getInstance(this).finalize();
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		}
		// Gets AppConnect again after onPause finalized it.
		AppConnect.getInstance(this);
	}
}
