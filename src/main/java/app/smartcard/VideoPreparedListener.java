package app.smartcard;

import android.media.MediaPlayer;

/**
 * The card-set screen's setup movie: once prepared, it plays over and over while the screen waits
 * for the card.
 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
    }
}
