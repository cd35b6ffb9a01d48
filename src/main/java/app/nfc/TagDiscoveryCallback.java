/*
 * Forwards each discovered NFC tag to the NfcCardReader. It posts a UiActionRunnable with code 2
 * to the reader's activity UI thread, wraps the tag as IsoDep, and calls processCardStep with step
 * 2.
 */
package app.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.pelvevo.online.UiActionRunnable;

/**
 * ReaderCallback that hands the discovered IsoDep tag to the card reader.
 */
public final class TagDiscoveryCallback implements NfcAdapter.ReaderCallback {

    public final NfcCardReader activity;

    public TagDiscoveryCallback(NfcCardReader activity) {
        this.activity = activity;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        NfcCardReader reader = this.activity;
        reader.activity.runOnUiThread(new UiActionRunnable(2, this));
        final IsoDep isoDep = IsoDep.get(tag);
        // The timeout is in milliseconds, so each exchange may take up to 30 seconds.
        // processCardStep runs on the thread that delivered the tag, not on the UI thread.
        isoDep.setTimeout(30000);
        reader.processCardStep(2, isoDep, null);
    }
}
