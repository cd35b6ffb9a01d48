package holders;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

import jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr.MKCYQrActivity;

/**
 * The QR screen's barcode callback (kind 1): the first code read ends the screen with result "0" and its text.
 */
public final class ActivityHolder implements BarcodeCallback {
    public final int kind;
    public final MKCYQrActivity activity;

    public ActivityHolder(int kind, MKCYQrActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        activity.finishWithResult("0", result.getText());
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
