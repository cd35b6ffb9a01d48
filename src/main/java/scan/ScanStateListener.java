package scan;

import android.Manifest;
import android.content.pm.PackageManager;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;

import jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr.MKCYQrActivity;

/**
 * Camera state of the QR screen: a camera that fails while the permission is granted ends the screen with "8"
 * (QR use error). Before the permission is answered the error is expected; onRequestPermissionsResult reports a
 * refusal.
 */
public final class ScanStateListener implements CameraPreview.StateListener {
    public final MKCYQrActivity activity;
    public final BarcodeView barcodeView;

    public ScanStateListener(MKCYQrActivity activity, BarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    @Override
    public void cameraError(Exception error) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.finishWithResult("8", "");
        }
    }

    @Override
    public void previewSized() {
    }

    @Override
    public void previewStarted() {
    }

    @Override
    public void previewStopped() {
    }

    @Override
    public void cameraClosed() {
    }
}
