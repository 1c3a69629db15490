package com.ixlerel.dev6880.app709388;

/**
 * Fills the owner's track-info fields from a lookup result and opens the track-info dialog in
 * place of the progress dialog.
 */
final class AudioplayerTrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1590203610_d16b4d85dc owner;

    final AudioItem item;

    AudioplayerTrackInfoCallback(Audioplayer_1590203610_d16b4d85dc owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // The progress dialog is removed before the track-info dialog is shown, so the two are never
        // up together.
        this.owner.removeDialog(Audioplayer_1590203610_d16b4d85dc.PROGRESS_DIALOG_ID);
        this.owner.clearPendingInfoItem();
        this.owner.trackInfoTitle = item.title;
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoTask();
        this.owner.showDialog(Audioplayer_1590203610_d16b4d85dc.TRACK_INFO_DIALOG_ID);
    }
}
