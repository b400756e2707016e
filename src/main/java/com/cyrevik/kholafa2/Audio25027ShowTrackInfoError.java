/*
 * Runnable for the Audio25027 screen when track info can't be fetched; it changes no track info
 * field and only reports the failure.
 */
package com.cyrevik.kholafa2;

import android.widget.Toast;

final class Audio25027ShowTrackInfoError implements Runnable {
    final Audio25027 audio;

    Audio25027ShowTrackInfoError(Audio25027 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
