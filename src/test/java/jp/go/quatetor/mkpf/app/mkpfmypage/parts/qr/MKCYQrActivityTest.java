/*
 * Robolectric tests of MKCYQrActivity, which scans through a ZXing BarcodeView. The first test
 * grants the camera permission and registers one back camera. It then finds the preview
 * TextureView inside the barcode view and reports its surface as available, which starts the
 * camera. A loop idles the main looper, fetches the opened Camera by reflection and feeds it NV21
 * frames that show a QR code, until the screen finishes with result "0" and the code's text. The
 * second test checks the back key, which gives "7", and a refused camera permission, which gives
 * "8".
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MKCYQrActivityTest {

    @Test
    public void aQrCodeInFrontOfTheCameraComesBackAsItsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        MKCYQrActivity activity = Robolectric.buildActivity(MKCYQrActivity.class).setup().get();
        BarcodeView barcodeView = activity.barcodeScannerView.getBarcodeView();
        TextureView preview = find(TextureView.class, barcodeView);
        // the window system's part: the preview surface becomes available
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // This callback normally comes from the window system; calling it by hand lets the barcode
        // view open the camera and start the preview.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        // the camera's part: frames showing the code until the screen ends
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Camera camera = openedCamera(barcodeView);
            if (camera != null && barcodeView.isPreviewActive()) {
                // The frame is built at the camera's preview size because the decoder reads the
                // bytes as an image of exactly those dimensions.
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame("https://example.jp/qr?id=42", size.width, size.height));
            }
            Thread.sleep(20);
        }
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0", result.getStringExtra("result"));
        assertEquals("https://example.jp/qr?id=42", result.getStringExtra("qrData"));
    }

    @Test
    public void backCancelsAndARefusedCameraEndsWithItsCode() {
        MKCYQrActivity activity = Robolectric.buildActivity(MKCYQrActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals("7", shadowOf(activity).getResultIntent().getStringExtra("result"));

        MKCYQrActivity refused = Robolectric.buildActivity(MKCYQrActivity.class).setup().get();
        // A denied CAMERA permission ends the screen with result "8".
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("8", shadowOf(refused).getResultIntent().getStringExtra("result"));
    }

    private static Camera openedCamera(BarcodeView barcodeView) {
        Object instance = barcodeView.getCameraInstance();
        // Reads the library's private cameraManager and camera fields; a null at either step
        // returns null, and that round is skipped.
        Object manager = instance == null ? null : ReflectionHelpers.getField(instance, "cameraManager");
        return manager == null ? null : (Camera) ReflectionHelpers.getField(manager, "camera");
    }

    private static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop only runs for a ViewGroup, so a leaf view that does not match returns null;
        // otherwise the search is depth-first in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // an NV21 camera frame whose luminance shows the QR code of the text in the middle
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn at half the shorter side and centred; for 640x480 that gives side 240,
        // left 200 and top 120.
        int side = Math.min(width, height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane followed by interleaved chroma at quarter size, so
        // 640x480 takes 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luminance 0xFF is white and chroma 0x80 is neutral, so the frame is white except for the
        // dark modules.
        Arrays.fill(nv21, 0, width * height, (byte) 0xFF);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Dark modules get luminance 0 at offset row times width plus column.
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
