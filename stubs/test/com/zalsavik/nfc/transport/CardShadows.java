/*
 * Stand-in for the card, a device that is not here: Robolectric shadows of IsoDep and NfcF whose
 * transceive records each command and answers with the next answer a test queued, failing with
 * an IOException when none is left. Compiled with the tests only.
 */
package com.zalsavik.nfc.transport;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

public class CardShadows {
	static final Queue<byte[]> answers = new ArrayDeque<>();
	static final List<byte[]> commands = new ArrayList<>();

	static byte[] answer(byte[] command) throws IOException {
		commands.add(Arrays.copyOf(command, command.length));
		byte[] answer = answers.poll();
		if (answer == null) {
			throw new IOException("the card has no answer left");
		}
		return answer;
	}

	@Implements(IsoDep.class)
	public static class ShadowCardIsoDep extends ShadowBasicTagTechnology {
		@Implementation
		protected byte[] transceive(byte[] data) throws IOException {
			return answer(data);
		}
	}

	@Implements(NfcF.class)
	public static class ShadowCardNfcF extends ShadowBasicTagTechnology {
		@Implementation
		protected byte[] transceive(byte[] data) throws IOException {
			return answer(data);
		}
	}
}
