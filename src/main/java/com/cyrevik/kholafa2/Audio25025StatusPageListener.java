package com.cyrevik.kholafa2;

/**
 * Hands the fetched track info page for one item to the activity.
 */
final class Audio25025StatusPageListener implements HtmlFetchTask.Listener {
	Audio25025StatusPageListener(Audio25025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPageLoaded(IcyMetadata pageData) {
		audio.showTrackInfo(item, pageData);
	}

	@Override
	public final void onPageError(String html, int status) {
		// Only an unreachable or unreadable page keeps the page html. Other errors are dropped.
		switch (status) {
		case HtmlFetchTask.STATUS_UNREACHABLE:
		case HtmlFetchTask.STATUS_UNREADABLE:
			audio.lastBadHtml = html;
			break;
		}
	}

	final Audio25025 audio;
	final AudioItem item;
}
