package com.ixlerel.dev6880.app709388;

final class TrackInfoLoadCallback implements ShoutcastInfoTask.Callback {
	final Audioplayer_1594280624_9625566930 player;
	final AudioItem item;

	TrackInfoLoadCallback(Audioplayer_1594280624_9625566930 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only ERROR_NOT_SHOUTCAST and ERROR_BAD_RESPONSE keep the stream URL, so it is not asked
		// again; other codes are ignored.
		if (code == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST || code == ShoutcastInfoTask.ERROR_BAD_RESPONSE) {
			player.lastBadHtml = url;
		}
	}
}
