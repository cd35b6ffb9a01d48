/*
 * Scans QR codes with the camera and returns the outcome through setResult. Only QR_CODE is
 * decoded; decoding runs continuously with activityHolder as the callback, and a ScanStateListener
 * is attached to the underlying BarcodeView. The scanner preview follows the activity lifecycle
 * through resume and pause. Every exit goes through finishWithResult, which uses RESULT_OK each
 * time and puts the status in the "result" extra and the scanned text in "qrData".
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr;

import handlers.InsetsHandler;

import holders.ActivityHolder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import com.google.zxing.BarcodeFormat;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

import scan.ScanStateListener;

import java.util.ArrayList;
import java.util.List;

public class MKCYQrActivity extends Activity {
    public static final int unset = 0;  // 0x00000000
    public DecoratedBarcodeView barcodeScannerView;
    public final ActivityHolder activityHolder = new ActivityHolder(1, this);
    public String resultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // カメラ権限がなければ権限を改めて取得する
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 ties this request to the check in onRequestPermissionsResult; the
            // layout is still set up while the dialog is open.
            ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.CAMERA}, 1);
        }
        setContentView(R.layout.qr);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.qr_layout);
        barcodeScannerView = findViewById(R.id.mkpfQrScannerView);

        // QRコードのみを対象とする
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);

        // スキャン対象のバーコードセット
        BarcodeView barcodeView = barcodeScannerView.getBarcodeView();
        DefaultDecoderFactory defaultDecoderFactory = new DefaultDecoderFactory(formats);
        barcodeView.setDecoderFactory(defaultDecoderFactory);

        // スキャン操作の生成
        barcodeScannerView.decodeContinuous(activityHolder); // スキャン操作を有効化

        ScanStateListener statusMessage = new ScanStateListener(this, barcodeView);

        // 状態リスナーを登録する
        barcodeView.addStateListener(statusMessage);

        // インセット設定
        layout.setOnApplyWindowInsetsListener(new InsetsHandler(20));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // カメラの権限が付与されなかった場合
        if (requestCode == 1) {
            // An empty result array counts as a denial too.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // カメラ利用許可されなかった場合、QR利用時エラーで戻す
                finishWithResult("8", "");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the camera preview paused in onPause.
        barcodeScannerView.resume();
    }

    /**
     * The view parameter is not read, so the Back key can call this with null.
     */
    public void back(View view) {
        // 戻ったときに「7:キャンセル」状態に戻す
        finishWithResult("7", "");
    }

    @Override
    public void onPause() {
        super.onPause();

        barcodeScannerView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers tell success from cancel or error by the "result" string, not by the result code;
     * the cancel and error paths pass an empty QR string.
     */
    public final void finishWithResult(String result, String QRCode) {
        Intent intent = new Intent();
        intent.putExtra("qrData", QRCode);
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
