/*
 * Fills an Audio25027's track-info fields when a TrackInfoTask reports back, then swaps dialog 3
 * for dialog 2. Title and description always come from the AudioItem. Artist, album and year come
 * from the result, or are empty when it is null.
 */
package com.cyrevik.kholafa2;

final class Audio25027TrackInfoListener implements TrackInfoTask.InfoListener {
    final Audio25027 audio;
    final AudioItem item;

    Audio25027TrackInfoListener(Audio25027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
