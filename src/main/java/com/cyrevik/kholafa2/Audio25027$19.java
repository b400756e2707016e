package com.cyrevik.kholafa2;

import android.widget.Toast;

final class Audio25027$19 implements Runnable {
    final Audio25027 outer;

    Audio25027$19(Audio25027 audio25027) {
        this.outer = audio25027;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
