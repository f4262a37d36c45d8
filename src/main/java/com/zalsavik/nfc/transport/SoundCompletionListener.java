package com.zalsavik.nfc.transport;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * Releases the tag sound's player once the sound has played.
 */
class SoundCompletionListener implements OnCompletionListener {
	@SuppressWarnings("unused")
	private final SztDemo demo;

	SoundCompletionListener(SztDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After release the player reaches its end state and cannot be started again.
		mp.release();
	}
}
