// Library-only part of app.pelvevo.online.MultiTaskRunnable, kept out of the build (README, "Files kept out of
// the build"). R8 merged these lambdas of library classes into MultiTaskRunnable; no app code constructs these
// kinds. Moved here verbatim from MultiTaskRunnable.java (PLAN 3.3); they do not compile on their own.
// Origin by kind: 0 androidx.core font callback, 1 consumer, 2 queued delivery, 3 material SwipeDismissBehavior
// settle (with its constructor), 4-6 androidx.biometric, 7 journeyapps CaptureManager result intent,
// 8 journeyapps CameraInstance, 9-11 androidx.core ActivityRecreator.
package app.pelvevo.online;

import viewstate.ViewStateHolder;

import font.FontRequestCallback;

import queue.QueuedRequest;
import queue.SyncRequestQueue;

import drag.SwipeDismissTracker;

import auth.AuthEventHandler;

import holder.ActivityHolder;

import barcode.ResultMetadataType;
import barcode.ScanResult;

import app.log.CameraHandler;
import app.platform.util.FingerprintBridge;

import imageutil.CaptureFrame;
import imageutil.CaptureResultHandler;
import imageutil.YuvFrame;

import recreation.ActivityLifecycleHolder;
import recreation.RecreationHelper;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs one of twelve actions chosen by kind, 0 to 11, each casting payload and target to the types
 * that case expects; any other kind does nothing, and a wrong type fails with ClassCastException.
 */
public final class MultiTaskRunnable implements Runnable {

    /**
     * What payload and target hold depends on kind, so callers must pass them in the roles the
     * chosen case casts them to.
     */
    public MultiTaskRunnable(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Kind 3 keeps the behavior in target and the view in payload; marker is not stored.
     */
    public MultiTaskRunnable(SwipeDismissBehavior swipeDismissBehavior0, View view0, boolean marker) {
        this.kind = 3;
        this.target = swipeDismissBehavior0;
        this.payload = view0;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                // Kind 0 hands the typeface in target to the callback held by the payload's host,
                // doing nothing when no callback is set.
                FingerprintBridge fingerprintBridge0 = (FingerprintBridge)this.payload;
                FontRequestCallback fontRequestCallback0 = (FontRequestCallback)fingerprintBridge0.host;
                if(fontRequestCallback0 != null) {
                    fontRequestCallback0.onTypefaceLoaded(((Typeface)this.target));
                }
                return;
            }
            case 1: {
                ((ValueReceiver)this.payload).accept(this.target);
                return;
            }
            case 2: {
                // Kind 2 delivers the queued request while holding the queue's lock, so delivery
                // does not interleave with other code synchronized on that lock.
                synchronized(((SyncRequestQueue)this.target).lock) {
                    ((SyncRequestQueue)this.target).delegate.deliver(((QueuedRequest)this.payload));
                }
                return;
            }
            case 3: {
                SwipeDismissTracker swipeDismissTracker0 = ((SwipeDismissBehavior)this.target).a;
                // Kind 3 reposts this same runnable on the view's next animation frame for as long
                // as the tracker reports it is still settling; it stops when settling ends or
                // there is no tracker.
                if(swipeDismissTracker0 != null && swipeDismissTracker0.continueSettling()) {
                    WeakHashMap weakHashMap0 = ViewStateHolder.viewStates;
                    ((View)this.payload).postOnAnimation(this);
                    return;
                }
                return;
            }
            case 4: {
                ((androidx.biometric.c_2)this.target).a.Y.A0(((AuthEventHandler)this.payload));
                return;
            }
            case 5: {
                ((androidx.biometric.k_2)this.target).c.onCancel(((DialogInterface)this.payload));
                return;
            }
            case 6: {
                ((androidx.biometric.p_2)((ActivityHolder)this.target).value).W.A0(((AuthEventHandler)this.payload));
                return;
            }
            case 7: {
                // Builds the scan result intent, optionally saving the cropped preview frame as a JPEG file.
                CaptureResultHandler captureResultHandler0 = (CaptureResultHandler)((ActivityHolder)this.target).value;
                String s = null;
                CaptureFrame captureFrame0 = (CaptureFrame)this.payload;
                CaptureActivity captureActivity0 = captureResultHandler0.activity;
                if(captureResultHandler0.returnImagePath) {
                    YuvFrame yuvFrame0 = captureFrame0.frame;
                    Rect rect0 = yuvFrame0.cropRect;
                    // pixelStride is used as a rotation in degrees here: when it is not a multiple
                    // of 180, e.g. 90 or 270, the crop rectangle's x and y coordinates are swapped
                    // before compression.
                    if(yuvFrame0.pixelStride % 180 != 0) {
                        rect0 = new Rect(rect0.top, rect0.left, rect0.bottom, rect0.right);
                    }
                    YuvImage yuvImage0 = new YuvImage(yuvFrame0.data, yuvFrame0.rowStride, yuvFrame0.width, yuvFrame0.height, null);
                    ByteArrayOutputStream byteArrayOutputStream0 = new ByteArrayOutputStream();
                    // The cropped frame is compressed at quality 90, then decoded with
                    // inSampleSize 2, so each side of the bitmap is half the crop size.
                    yuvImage0.compressToJpeg(rect0, 90, byteArrayOutputStream0);
                    byte[] arr_b = byteArrayOutputStream0.toByteArray();
                    android.graphics.BitmapFactory.Options bitmapFactory$Options0 = new android.graphics.BitmapFactory.Options();
                    bitmapFactory$Options0.inSampleSize = 2;
                    Bitmap bitmap0 = BitmapFactory.decodeByteArray(arr_b, 0, arr_b.length, bitmapFactory$Options0);
                    int v = yuvFrame0.pixelStride;
                    // A nonzero pixelStride rotates the bitmap by that many degrees before it is
                    // saved at JPEG quality 100.
                    if(v != 0) {
                        Matrix matrix0 = new Matrix();
                        matrix0.postRotate(((float)v));
                        bitmap0 = Bitmap.createBitmap(bitmap0, 0, 0, bitmap0.getWidth(), bitmap0.getHeight(), matrix0, false);
                    }
                    try {
                        // The image goes to a new temp file in the activity's cache directory; on
                        // IOException the path stays null and the result carries no image path.
                        File file0 = File.createTempFile("barcodeimage", ".jpg", captureActivity0.getCacheDir());
                        FileOutputStream fileOutputStream0 = new FileOutputStream(file0);
                        bitmap0.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream0);
                        fileOutputStream0.close();
                        s = file0.getAbsolutePath();
                    }
                    catch(IOException iOException0) {
                        iOException0.toString();
                    }
                }
                // The result always holds the text and format; raw bytes are added only when
                // non-empty, and metadata extras only for entries present in the map.
                Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
                intent1.addFlags(0x80000);
                intent1.putExtra("SCAN_RESULT", captureFrame0.result.text);
                ScanResult scanResult0 = captureFrame0.result;
                intent1.putExtra("SCAN_RESULT_FORMAT", scanResult0.format.toString());
                byte[] arr_b1 = scanResult0.rawBytes;
                if(arr_b1 != null && arr_b1.length > 0) {
                    intent1.putExtra("SCAN_RESULT_BYTES", arr_b1);
                }
                Map map0 = scanResult0.metadata;
                if(map0 != null) {
                    ResultMetadataType resultMetadataType0 = ResultMetadataType.UPC_EAN_EXTENSION;
                    if(map0.containsKey(resultMetadataType0)) {
                        intent1.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", map0.get(resultMetadataType0).toString());
                    }
                    Number number0 = (Number)map0.get(ResultMetadataType.ORIENTATION);
                    if(number0 != null) {
                        intent1.putExtra("SCAN_RESULT_ORIENTATION", number0.intValue());
                    }
                    String s1 = (String)map0.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if(s1 != null) {
                        intent1.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", s1);
                    }
                    Iterable iterable0 = (Iterable)map0.get(ResultMetadataType.BYTE_SEGMENTS);
                    if(iterable0 != null) {
                        int v1 = 0;
                        // Byte segments become numbered extras starting at 0, e.g.
                        // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1 for two
                        // segments.
                        for(Object object0: iterable0) {
                            intent1.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + v1, ((byte[])object0));
                            ++v1;
                        }
                    }
                }
                if(s != null) {
                    intent1.putExtra("SCAN_RESULT_IMAGE_PATH", s);
                }
                // -1 is RESULT_OK; the result is set before closeAndFinish so it is in place when
                // the activity ends.
                captureActivity0.setResult(-1, intent1);
                captureResultHandler0.closeAndFinish();
                return;
            }
            case 8: {
                CameraHandler cameraHandler0 = (CameraHandler)this.target;
                // Kind 8 queues a follow-up action on the camera thread only while the camera is
                // open; otherwise nothing happens.
                if(cameraHandler0.opened) {
                    cameraHandler0.cameraThread.enqueue(new UiActionRunnable(22, this));
                }
                return;
            }
            case 9: {
                ((ActivityLifecycleHolder)this.payload).activity = this.target;
                return;
            }
            case 10: {
                ((Application)this.payload).unregisterActivityLifecycleCallbacks(((ActivityLifecycleHolder)this.target));
                return;
            }
            case 11: {
                // Stops the activity reflectively; failures are ignored except a plain "Unable to stop" error.
                RuntimeException runtimeException0;
                try {
                    // Prefers the stop method that takes a reason string and falls back to the
                    // two-argument one; either is invoked reflectively on the payload with the
                    // target and false.
                    Method method0 = RecreationHelper.stopWithReasonMethod;
                    if(method0 != null) {
                        method0.invoke(this.payload, this.target, Boolean.FALSE, "AppCompat recreation");
                        return;
                    }
                    RecreationHelper.stopMethod.invoke(this.payload, this.target, Boolean.FALSE);
                    return;
                }
                catch(RuntimeException e) {
                    runtimeException0 = e;
                }
                catch(Throwable throwable0) {
                    return;
                }
                // The class check is exact, so a subclass of RuntimeException is swallowed even
                // when its message starts with "Unable to stop".
                if(runtimeException0.getClass() == RuntimeException.class && runtimeException0.getMessage() != null && runtimeException0.getMessage().startsWith("Unable to stop")) {
                    throw runtimeException0;
                }
                return;
            }
        }
    }
}
