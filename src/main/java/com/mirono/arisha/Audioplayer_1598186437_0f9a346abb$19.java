package com.mirono.arisha;

import android.widget.Toast;

final class Audioplayer_1598186437_0f9a346abb$19 implements Runnable {
    final Audioplayer_1598186437_0f9a346abb activity;

    Audioplayer_1598186437_0f9a346abb$19(Audioplayer_1598186437_0f9a346abb audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
