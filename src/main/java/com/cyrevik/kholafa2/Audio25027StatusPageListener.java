package com.cyrevik.kholafa2;

/**
 * Relays the HTML page fetch for one track item to the activity.
 */
final class Audio25027StatusPageListener implements HtmlFetchTask.Listener {
    final Audio25027 audio;
    final AudioItem item;

    Audio25027StatusPageListener(Audio25027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPageLoaded(IcyMetadata pageData) {
        audio.showTrackInfo(item, pageData);
    }

    @Override
    public final void onPageError(String html, int status) {
        // Only an unreachable or unreadable page keeps the failing HTML in lastBadHtml; a timeout
        // and every other code are ignored.
        switch (status) {
            case HtmlFetchTask.STATUS_UNREACHABLE:
            case HtmlFetchTask.STATUS_UNREADABLE:
                audio.lastBadHtml = html;
                return;
            case HtmlFetchTask.STATUS_TIMED_OUT:
            default:
        }
    }
}
