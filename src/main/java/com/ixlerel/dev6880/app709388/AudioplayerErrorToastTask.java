package com.ixlerel.dev6880.app709388;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched; removes the progress dialog and reports the failure
 * with a long toast.
 */
final class AudioplayerErrorToastTask implements Runnable {
    final Audioplayer_1590203610_d16b4d85dc owner;

    AudioplayerErrorToastTask(Audioplayer_1590203610_d16b4d85dc owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1590203610_d16b4d85dc.PROGRESS_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
