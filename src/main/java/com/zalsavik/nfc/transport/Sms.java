/*
 * Native helpers from the "sms" library: sms1 gives command bytes by id, and sms2 turns reply
 * bytes into an int.
 */
package com.zalsavik.nfc.transport;

public class Sms {
	public static native byte[] sms1(int cmdId);

	public static native int sms2(byte[] input);

	static {
		System.loadLibrary("sms");
	}
}
