/*
 * Passes the result of one page fetch to the Audio25026 screen for the item it was built with: a
 * loaded page goes to showTrackInfo, while a failure at most records HTML.
 */
package com.cyrevik.kholafa2;

final class Audio25026StatusPageListener implements HtmlFetchTask.Listener {
    final Audio25026 audio;
    final AudioItem item;

    Audio25026StatusPageListener(Audio25026 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPageLoaded(IcyMetadata pageData) {
        audio.showTrackInfo(item, pageData);
    }

    @Override
    public final void onPageError(String html, int error) {
        // Only an unreachable or unreadable page keeps the failing HTML in lastBadHtml.
        switch (error) {
            case HtmlFetchTask.STATUS_UNREACHABLE:
            case HtmlFetchTask.STATUS_UNREADABLE:
                audio.lastBadHtml = html;
                return;
            // Any other status, a timeout included, leaves lastBadHtml unchanged and shows
            // nothing.
            default:
                return;
        }
    }
}
