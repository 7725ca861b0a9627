package com.mirono.arisha;

final class Audioplayer_1598186437_0f9a346abb$16 implements LastFmClient.Callback {
    final Audioplayer_1598186437_0f9a346abb activity;
    final AudioItem item;

    Audioplayer_1598186437_0f9a346abb$16(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
        this.activity = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LastFmUpdater lastFmUpdater) {
        // Passes the finished lookup on together with the item it was started for.
        Audioplayer_1598186437_0f9a346abb.onSearchResult(this.activity, this.item, lastFmUpdater);
    }

    /**
     * Status codes -3 and -1 keep the error message on the activity. All other codes are ignored.
     */
    @Override
    public final void onStatus(String error, int status) {
        switch (status) {
            case -3:
            case -1:
                this.activity.trackInfoError = error;
                return;
            default:
                return;
        }
    }
}
