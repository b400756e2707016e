/*
 * Runnable that swaps dialog 3 for dialog 2 on the Audio25027 screen, taking only the item's title
 * and description.
 */
package com.cyrevik.kholafa2;

final class Audio25027ShowItemInfo implements Runnable {
    final Audio25027 audio;
    final AudioItem item;

    Audio25027ShowItemInfo(Audio25027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track don't
        // show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
