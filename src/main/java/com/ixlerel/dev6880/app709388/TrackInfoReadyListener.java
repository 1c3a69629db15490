/*
 * Listener that, when track details arrive, fills the player's track-info fields from those
 * details and the item, then opens the track-info dialog.
 */
package com.ixlerel.dev6880.app709388;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audioplayer_1594280624_9625566930 player;
	final AudioItem item;

	TrackInfoReadyListener(Audioplayer_1594280624_9625566930 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is dismissed before the track-info dialog is shown with the collected
		// details.
		player.removeDialog(Audioplayer_1594280624_9625566930.DIALOG_GETTING_TRACK_INFO);

		player.clearPendingTrackInfoItem();
		player.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty rather than
		// holding an earlier track's values.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		// This path carries no stream details, so the stream field is always blank here.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.isShowingTrackInfo = true;
		player.clearTrackInfoTask();
		player.showDialog(Audioplayer_1594280624_9625566930.DIALOG_TRACK_INFO);
	}
}
