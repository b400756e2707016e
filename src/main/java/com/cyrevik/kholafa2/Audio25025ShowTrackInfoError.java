package com.cyrevik.kholafa2;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info can't be fetched.
 */
final class Audio25025ShowTrackInfoError implements Runnable {
	Audio25025ShowTrackInfoError(Audio25025 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio25025.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio25025 audio;
}
