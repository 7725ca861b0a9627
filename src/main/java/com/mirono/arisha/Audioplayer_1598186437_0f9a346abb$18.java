package com.mirono.arisha;

final class Audioplayer_1598186437_0f9a346abb$18 implements Runnable {
    final Audioplayer_1598186437_0f9a346abb activity;
    final AudioItem item;

    Audioplayer_1598186437_0f9a346abb$18(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
        this.activity = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1598186437_0f9a346abb.cancelTrackInfoTimeout(this.activity);
        Audioplayer_1598186437_0f9a346abb.removeInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.fileName;
        Audioplayer_1598186437_0f9a346abb.buildInfoText(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
