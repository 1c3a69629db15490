package com.ixlerel.dev6880.app709388;

/**
 * Callback for loading an item's track info; success shows it, and only error codes -3 and -1 keep
 * the message.
 */
final class AudioplayerLoadCallback implements ShoutcastInfoTask.Callback {
    final Audioplayer_1590203610_d16b4d85dc owner;

    final AudioItem item;

    AudioplayerLoadCallback(
            Audioplayer_1590203610_d16b4d85dc owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult res) {
        this.owner.showTrackInfo(this.item, res);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadHtml unchanged.
            this.owner.lastBadHtml = message;
        }
    }
}
