package com.cyrevik.kholafa2;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2.
 */
final class Audio25025$17 implements TrackInfoTask.InfoListener {
	Audio25025$17(Audio25025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
	    TrackInfo trackInfo = info;
		audio.trackInfoTitle = item.title;
		// With no info, artist, album and year are cleared so values from an earlier track don't
		// show.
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

	final Audio25025 audio;
	final AudioItem item;
}
