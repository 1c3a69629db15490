package com.ixlerel.dev6880.app709388;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1594280624_9625566930 player;

	TrackInfoFailedRunnable(Audioplayer_1594280624_9625566930 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer_1594280624_9625566930.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog is dismissed first so the toast is not shown over it.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
