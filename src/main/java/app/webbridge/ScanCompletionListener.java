package app.webbridge;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * The media scan of a saved screenshot needs no answer: the page is told by MainActivity.sendScreenshotResult.
 */
public final class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
