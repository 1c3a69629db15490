package com.ixlerel.dev6880.app709388;

/**
 * Callback for loading an item's track info; success shows it, and only the error codes
 * ERROR_NOT_SHOUTCAST and ERROR_BAD_RESPONSE keep the stream URL.
 */
final class AudioplayerLoadCallback implements ShoutcastInfoTask.Callback {
    final Audioplayer_1590203610_d16b4d85dc owner;

    final AudioItem item;

    /**
     * One callback per load, so the answer stays tied to the item it was asked for.
     */
    AudioplayerLoadCallback(
            Audioplayer_1590203610_d16b4d85dc owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        if(errorCode == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST || errorCode == ShoutcastInfoTask.ERROR_BAD_RESPONSE) {
            // Other error codes leave lastBadHtml unchanged.
            this.owner.lastBadHtml = url;
        }
    }
}
