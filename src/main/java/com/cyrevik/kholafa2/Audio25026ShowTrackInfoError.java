/*
 * Runnable that removes Audio25026's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.cyrevik.kholafa2;

import android.widget.Toast;

final class Audio25026ShowTrackInfoError implements Runnable {
    final Audio25026 audio;

    Audio25026ShowTrackInfoError(Audio25026 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
