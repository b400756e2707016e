/*
 * Receives a TrackInfoTask result for one AudioItem and copies it into Audio25026's track-info
 * fields, then removes dialog 3 and shows dialog 2. Title and description always come from the
 * item, and shoutcast is always blanked.
 */
package com.cyrevik.kholafa2;

final class Audio25026TrackInfoListener implements TrackInfoTask.InfoListener {
    final Audio25026 audio;
    final AudioItem item;

    Audio25026TrackInfoListener(Audio25026 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of failing, so the dialog still
        // opens with the item's own title and description.
        if (newTrackInfo != null) {
            audio.trackInfoArtist = newTrackInfo.artist;
            audio.trackInfoAlbum = newTrackInfo.album;
            audio.trackInfoYear = newTrackInfo.year;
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
