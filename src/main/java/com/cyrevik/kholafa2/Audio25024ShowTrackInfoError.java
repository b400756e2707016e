package com.cyrevik.kholafa2;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info can't be fetched.
 */
final class Audio25024ShowTrackInfoError implements Runnable {
	Audio25024ShowTrackInfoError(Audio25024 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio25024.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio25024 audio;
}
