/*
 * Receives the portal page's calls on a WebView binder thread, reads cardId and each job's
 * arguments from the JSON string, and posts the job to the UI thread through activity, while
 * resultActivity starts the screen or permission request whose answer it later gets. Request codes
 * 1, 60 and 70 and permission request 1 are how MainActivity tells the answers apart, so they must
 * stay matched with its handlers. Results are passed along through MainActivity's static fields,
 * starting with cardId.
 */
package app.webbridge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import app.pelvevo.online.UiActionRunnable;
import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.ICCardStartActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen.MKCYInputAssistanceAPICCardSetActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr.MKCYQrActivity;

/**
 * The portal page's JavaScript interface "AndroidWebView" (MainActivity). The page calls action(fnc, argumentJson)
 * with its cardId; each job ends in MainActivity.onActivityResult or onRequestPermissionsResult, which answer
 * through the page's Common.MK.*OnResponse callbacks.
 */
public final class JsBridge {
    public final MainActivity resultActivity; // 結果を受け取る Activity
    public final MainActivity activity;       // 画面を表示する Activity

    public JsBridge(final MainActivity result, final MainActivity ui) {
        resultActivity = result;
        activity = ui;
    }

    @JavascriptInterface
    public void action(final String fnc, final String argument) {
        try {
            // A null or empty argument becomes an empty object, so cardId is reset to "" instead
            // of keeping the previous call's value.
            final JSONObject json = argument != null && argument.length() != 0 ? new JSONObject(argument) : new JSONObject();
            MainActivity.cardId = json.optString("cardId", "");
            switch (fnc) {
                // 署名 (jpkiOnResponse)
                case "jpki":
                    // getString throws JSONException when "message" is absent, and the catch below
                    // then ends the call with no screen started; the four result fields start
                    // empty for this job before the card screen opens.
                    MainActivity.messageText = json.getString("message");
                    MainActivity.resultCode = "";
                    MainActivity.errorMessage = "";
                    MainActivity.certificate = "";
                    MainActivity.signature = "";
                    activity.runOnUiThread(() -> resultActivity.startActivityForResult(
                            new Intent(activity, ICCardStartActivity.class), 1));
                    break;
                // 画面保存 (screenshotOnResponse)
                case "screenshot":
                    activity.runOnUiThread(() -> {
                        // The screenshot is saved only while write permission is held; otherwise
                        // the answer arrives in onRequestPermissionsResult under code 1.
                        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            resultActivity.saveScreenshot();
                        } else {
                            resultActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    break;
                // QRコード読取 (readQRCodeOnResponse)
                case "readQRCode":
                    activity.runOnUiThread(() -> resultActivity.startActivityForResult(
                            new Intent(activity, MKCYQrActivity.class), 60));
                    break;
                // 券面入力補助 (inputAssistKenmenOnResponse)
                case "inputAssistKenmen": {
                    // The intent and randomNum are built here, on the bridge thread inside the
                    // try, so a missing randomNum is caught before any UI work is posted.
                    final Intent intent = new Intent(activity, MKCYInputAssistanceAPICCardSetActivity.class);
                    intent.putExtra("randomNum", json.getString("randomNum"));
                    activity.runOnUiThread(() -> resultActivity.startActivityForResult(intent, 70));
                    break;
                }
                // アカウント画面
                case "account":
                    activity.runOnUiThread(new UiActionRunnable(24, this));
                    break;
            }
        } catch (final JSONException e) {
            e.getMessage();
        }
    }
}
