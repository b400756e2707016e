package com.cyrevik.kholafa2;

/**
 * Fallback with no looked-up info. Only title and description come from the item; the other fields
 * are cleared.
 */
final class Audio25025$18 implements Runnable {
	Audio25025$18(Audio25025 audio, AudioItem item) {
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

	final Audio25025 audio;
	final AudioItem item;
}
