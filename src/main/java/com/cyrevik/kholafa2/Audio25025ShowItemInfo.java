/*
 * A Runnable that replaces the progress dialog with the track info dialog, showing only the item's
 * own title and description and blanking artist, album, year and shoutcast fields.
 */
package com.cyrevik.kholafa2;

final class Audio25025ShowItemInfo implements Runnable {
	Audio25025ShowItemInfo(Audio25025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio25025.DIALOG_TRACK_INFO_PROGRESS);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
		audio.showDialog(Audio25025.DIALOG_TRACK_INFO);
	}

	final Audio25025 audio;
	final AudioItem item;
}
