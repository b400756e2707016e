package com.cyrevik.kholafa2;

final class Audio25027$17 implements TrackInfoTask.InfoListener {
    final Audio25027 outer;
    final AudioItem val$item;

    Audio25027$17(Audio25027 audio25027, AudioItem audioItem) {
        this.outer = audio25027;
        this.val$item = audioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2 showing the loaded info; artist, album and year fall back to
     * empty strings when trackInfo is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
