/*
 * Connects JavaScript in ConfirmActivity's WebView to a login-status request: action sends
 * getLoginInfo to requestLoginInfo, which builds a time-based HMAC-SHA256 hash, posts it as JSON
 * through FingerprintBridge and reads random_number and onetime_token from the reply. Results go
 * through ConfirmActivity's static fields, and a runnable posted to the current activity's UI
 * thread then reports failure or success. The close methods set RESULT_OK on resultActivity,
 * optionally with a DATA extra, and finish activity.
 */
package app.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.go.quatetor.mkpf.app.mkpfmypage.ConfirmActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.pelvevo.online.MultiTaskRunnable;
import app.pelvevo.online.UiActionRunnable;
import app.platform.util.FingerprintBridge;
import app.webbridge.BaseActivity;

/**
 * ConfirmActivity 用の JavascriptInterface。
 */
public final class LoginInfoBridge {
    public final ConfirmActivity resultActivity; // 結果を設定する Activity
    public final ConfirmActivity activity;       // 終了させる Activity

    public LoginInfoBridge(final ConfirmActivity result, final ConfirmActivity ui) { resultActivity = result; activity = ui; }

    /**
     * ログイン情報取得処理
     *
     * @param jsFuncKey 利用元にて指定されたコールバック関数定義
     */
    public final void requestLoginInfo(final String jsFuncKey) {
        // The shared static result fields are reset first so a failed run keeps nothing from an
        // earlier call; userInfo keeps the callback key passed in from JavaScript.
        ConfirmActivity.userInfo = jsFuncKey;
        ConfirmActivity.resultCode = "";
        ConfirmActivity.errorMessage = "";
        ConfirmActivity.certificate = "";
        ConfirmActivity.signature = "";
        ConfirmActivity.extraData = "";

        //戻り値を格納する map
        final Map<String, String> jsonMap = new HashMap<>();

        //  ログイン状況確認
        // [リクエストハッシュ取得]
        boolean resultFlag = true;

        //UTC時刻を取得
        final Calendar now = Calendar.getInstance();
        // The calendar works in GMT, so truncation and formatting both use UTC whatever the device
        // zone is.
        final TimeZone tz = TimeZone.getTimeZone("GMT");
        now.setTimeZone(tz);
        now.setTime(new Date());

        //30分単位に切り捨てる
        final int minute = 30;
        // Example: 14:47 becomes 14:30 and 14:12 becomes 14:00; seconds are not reset but the
        // format drops them, so the hash changes only every half hour.
        if (now.get(Calendar.MINUTE) < minute) {
            now.set(Calendar.MINUTE, 0);
        } else {
            now.set(Calendar.MINUTE, minute);
        }

        //yyyyMMddHHmmの文字列形式にする
        final SimpleDateFormat sdfmt = new SimpleDateFormat("yyyyMMddHHmm");
        // The formatter needs the same GMT zone, or it would print the instant in device local
        // time.
        sdfmt.setTimeZone(tz);

        //hash_cd生成
        String hash = "";
        try {
            //"MPPCI011"、yyyyMMddHHmm、の順で連結して
            //共通鍵で HMAC SHA256 を計算する
            final String concatenated = "MPPCI011" + sdfmt.format(now.getTime());
            hash = LoginInfoBridge.generateHash(concatenated);
        } catch (final Exception e) {
            // A hashing failure skips the request and leaves jsonMap empty, which leads to the
            // error path.
            hash = "";
            e.getMessage();
            resultFlag = false;
        }

        // [リクエスト実行]
        //サーバーにログイン状況確認
        if (resultFlag) {
            String result_content = "";

            String jsonestr = "";

            // The hash is lowercase hex, so plain concatenation gives well-formed JSON.
            jsonestr = "{\"hash_cd\":\"" + hash + "\"}";

            final String json_string = jsonestr;
            try {
                final FingerprintBridge mphttpClient = new FingerprintBridge();
                mphttpClient.httpPostJson(json_string);
                // The response bytes are read from the client's parent field after the post. A null
                // value counts as failure.
                final byte[] response = (byte[]) mphttpClient.parent;
                if (response == null) {
                    resultFlag = false;
                } else {
                    result_content = new String(response);
                }
            } catch (final Exception e) {
                e.getMessage();
                resultFlag = false;
            }

            // [レスポンス解釈]
            if (resultFlag) {
                String randNum = "";
                String ott = "";
                try {
                    final JSONObject json = new JSONObject(result_content);
                    // getString throws if either key is missing, which turns the whole response
                    // into a failure.
                    randNum = json.getString("random_number");
                    ott = json.getString("onetime_token");
                } catch (final JSONException e) {
                    resultFlag = false;
                    e.getMessage();
                }
                //取得した値を戻り値に設定する
                if (resultFlag) {
                    // status 0 is the only success marker checked below; on any failure the map
                    // stays empty.
                    jsonMap.put("status", "0");
                    jsonMap.put("message", "");
                    jsonMap.put("randNum", randNum);
                    jsonMap.put("ott", ott);
                }
            }
        }
        ConfirmActivity.resultCode = ConfirmActivity.getStringOrEmpty(resultActivity, jsonMap, "status");
        ConfirmActivity.extraData = ConfirmActivity.getStringOrEmpty(resultActivity, jsonMap, "ott");
        // A resultCode other than 0 takes the error path, which clears certificate, signature and
        // extraData again and posts UiActionRunnable 23; success stores the random number in
        // message and posts MultiTaskRunnable with the callback key.
        if (!"0".equals(ConfirmActivity.resultCode)) {
            ConfirmActivity.errorMessage = ConfirmActivity.getStringOrEmpty(resultActivity, jsonMap, "message");
            ConfirmActivity.certificate = "";
            ConfirmActivity.signature = "";
            ConfirmActivity.extraData = "";
            BaseActivity.current.runOnUiThread(new UiActionRunnable(23, this));
        } else {
            ConfirmActivity.message = ConfirmActivity.getStringOrEmpty(resultActivity, jsonMap, "randNum");
            BaseActivity.current.runOnUiThread(new MultiTaskRunnable(this, jsFuncKey, 12, false));
        }
    }

    //相手認証用のHMAC文字列(16進)を作成
    private static String generateHash(final String args_string) throws Exception{
        // Both the key and the message are turned into bytes with the platform default charset.
        final String cryptKey = "YOUR_HMAC_KEY";
        final byte[] key = cryptKey.getBytes();
        final SecretKeySpec signSpec = new SecretKeySpec(key, "HmacSHA256");
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signSpec);
        final byte[] result = mac.doFinal(args_string.getBytes());
        final StringBuilder sb = new StringBuilder(result.length * 2);
        for(final byte b : result)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @JavascriptInterface
    public void action(final String fnc, final String argument) {
        // Unknown fnc names fall through the switch and do nothing.
        JSONObject json = new JSONObject();
        try {
            // A null or empty argument leaves json empty, so getString for jsFuncKey throws and
            // the call ends quietly in the catch.
            if (argument != null && argument.length() != 0) {
                json = new JSONObject(argument);
            }
            //各関数で処理名によって処理をみわける

            switch (fnc) {
                //ログイン情報取得
                case "getLoginInfo":
                    final String jsFuncKey = json.getString("jsFuncKey");
                    // requestLoginInfo, including its network post, runs on the JavaScript bridge
                    // thread that calls action, and hands its UI work back through runOnUiThread.
                    requestLoginInfo(jsFuncKey);
                    break;
            }
        } catch (final JSONException e) {
            e.getMessage();
        }
    }

    @JavascriptInterface
    public void close() {
        final Intent intent = new Intent();
        // The result is set on resultActivity while activity is the one finished; the two may be
        // the same instance.
        resultActivity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @JavascriptInterface
    public void close(final String data) {
        final Intent intent = new Intent();
        // Same as close(), but puts data under the DATA extra.
        intent.putExtra("DATA", data);
        resultActivity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
