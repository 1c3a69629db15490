/*
 * Runnable that closes the progress dialog and opens the track-info dialog on the player, filling
 * it only from the item's own title and description.
 */
package com.ixlerel.dev6880.app709388;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1594280624_9625566930 player;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1594280624_9625566930 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer_1594280624_9625566930.DIALOG_GETTING_TRACK_INFO);
		player.clearPendingTrackInfoItem();
		player.clearTrackInfoTask();
		player.trackInfoTitle = item.title;
		// Details from any earlier lookup are blanked, so the dialog cannot show a previous
		// track's artist, album, year or stream data.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.isShowingTrackInfo = true;
		player.showDialog(Audioplayer_1594280624_9625566930.DIALOG_TRACK_INFO);
	}
}
