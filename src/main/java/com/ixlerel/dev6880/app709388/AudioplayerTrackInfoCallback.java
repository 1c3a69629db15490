package com.ixlerel.dev6880.app709388;

/**
 * Fills the owner's track-info fields from a lookup result and opens dialog 2 in place of dialog
 * 3.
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
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoDialog();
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
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.dismissProgressDialog();
        this.owner.showDialog(2);
    }
}
