/*
 * Runnable that swaps the progress dialog for the track-info dialog, filling the owner's
 * track-info fields from the item alone. It clears the pending item and the track-info task first,
 * then sets the fields, resets the scroll and marks the dialog as showing.
 */
package com.ixlerel.dev6880.app709388;

final class AudioplayerShowInfoTask implements Runnable {
    final Audioplayer_1590203610_d16b4d85dc owner;

    final AudioItem item;

    AudioplayerShowInfoTask(Audioplayer_1590203610_d16b4d85dc owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as AudioplayerTrackInfoCallback except the track-info task is cleared before
        // the fields are filled rather than just before showing.
        this.owner.removeDialog(Audioplayer_1590203610_d16b4d85dc.PROGRESS_DIALOG_ID);
        this.owner.clearPendingInfoItem();
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item never stay
        // in the dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1590203610_d16b4d85dc.TRACK_INFO_DIALOG_ID);
    }

}
