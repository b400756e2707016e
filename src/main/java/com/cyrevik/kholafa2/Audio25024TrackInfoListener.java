/*
 * Handles the result of a TrackInfoTask lookup. A null result blanks artist, album and year so
 * nothing from an earlier track lingers in the dialog, and the shoutcast field is cleared on every
 * call.
 */
package com.cyrevik.kholafa2;

/**
 * Fills the track info fields from the item and the looked-up info, then shows DIALOG_TRACK_INFO.
 */
final class Audio25024TrackInfoListener implements TrackInfoTask.InfoListener {
	Audio25024TrackInfoListener(Audio25024 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio25024.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTitle = item.title;
		// Null means the lookup found nothing; the item still supplies title and description.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
		audio.showDialog(Audio25024.DIALOG_TRACK_INFO);
	}

	final Audio25024 audio;
	final AudioItem item;
}
