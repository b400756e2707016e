package com.cyrevik.kholafa2;

/**
 * Relays the HTML page fetch for one track item to the activity.
 */
final class Audio25027$16 implements HtmlFetchTask.Listener {
    final Audio25027 outer;
    final AudioItem val$item;

    Audio25027$16(Audio25027 audio25027, AudioItem audioItem) {
        this.outer = audio25027;
        this.val$item = audioItem;
    }

    @Override
    public final void onPageLoaded(IcyMetadata pageData) {
        this.outer.showTrackInfo(this.val$item, pageData);
    }

    @Override
    public final void onPageError(String str, int i) {
        // Only codes -3 and -1 keep the failing HTML in lastBadHtml; -2 and every other code are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this.outer.lastBadHtml = str;
                return;
            case -2:
            default:
        }
    }
}
