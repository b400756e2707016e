package com.cyrevik.kholafa2;

final class Audio25027$18 implements Runnable {
    final Audio25027 outer;
    final AudioItem val$item;

    Audio25027$18(Audio25027 audio25027, AudioItem audioItem) {
        this.outer = audio25027;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
