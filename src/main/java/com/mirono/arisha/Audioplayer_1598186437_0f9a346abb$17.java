package com.mirono.arisha;

final class Audioplayer_1598186437_0f9a346abb$17 implements WebServiceTrackListener {
    final Audioplayer_1598186437_0f9a346abb activity;
    final AudioItem item;

    Audioplayer_1598186437_0f9a346abb$17(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
        this.activity = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(WebServiceTrack webServiceTrack) {
        this.activity.removeDialog(3);
        Audioplayer_1598186437_0f9a346abb.cancelTrackInfoTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        if (webServiceTrack != null) {
            this.activity.infoArtist = webServiceTrack.artist;
            this.activity.infoAlbum = webServiceTrack.album;
            this.activity.infoGenre = webServiceTrack.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.fileName;
        Audioplayer_1598186437_0f9a346abb.buildInfoText(this.activity);
        // Set before showDialog so the dialog finds the info ready.
        this.activity.infoReady = true;
        Audioplayer_1598186437_0f9a346abb.removeInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
