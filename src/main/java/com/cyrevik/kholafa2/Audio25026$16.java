package com.cyrevik.kholafa2;

final class Audio25026$16 implements HtmlFetchTask.Listener {
    final Audio25026 audio;
    final AudioItem item;

    Audio25026$16(Audio25026 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPageLoaded(IcyMetadata pageData) {
        audio.showTrackInfo(item, pageData);
    }

    @Override
    public final void onPageError(String html, int error) {
        // Only errors -3 and -1 keep the failing HTML in lastBadHtml; other codes are ignored.
        switch (error) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
