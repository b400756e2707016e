/*
 * Runnable that fills Audio25026's track-info fields from an AudioItem alone, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.cyrevik.kholafa2;

final class Audio25026ShowItemInfo implements Runnable {
    final Audio25026 audio;
    final AudioItem item;

    Audio25026ShowItemInfo(Audio25026 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
