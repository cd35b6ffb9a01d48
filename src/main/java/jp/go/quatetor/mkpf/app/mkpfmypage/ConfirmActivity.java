/*
 * Shows a web page in a WebView and drives a chain of calls to an external JPKI intent activity,
 * then reports the outcome to the page's JavaScript. onCreate sets up the WebView and decodes the
 * targeturl extra. It then hashes the calling package's first signing certificate with SHA-256 and
 * hands name, hash and URL to UrlCheckTask. onActivityResult moves the chain forward by request
 * code, reusing one commandIntent with a new command_type each step and recording outcomes in
 * static fields. A chain ends when the result of request 20 calls notifyLoginInfo, or when request
 * 1 calls it directly.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bluetooth.AcceptAsyncTask;
import app.web.AppWebViewClient;
import app.web.LoginInfoBridge;
import app.web.MultiWindowChromeClient;
import app.web.StringValueCallback;
import app.webbridge.BaseActivity;
import app.webbridge.UrlCheckTask;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.MKCYJpkiMng;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Result state lives in static fields, so it is shared by all instances and outlives any one
 * activity.
 */
public class ConfirmActivity extends BaseActivity {

    // JavaScriptに引き渡す値
    public static String resultCode    = "";       // 処理結果
    /**
     * Set together with resultCode "2" from a string resource; no shown code resets it.
     */
    public static String errorMessage  = "";       // エラーメッセージ
    /**
     * Holds encoded p_cert bytes from request 30 or 50, and is blanked by notifyLoginInfo unless
     * resultCode is "0".
     */
    public static String certificate   = "";       // 証明書
    public static String signature     = "";       // 署名
    /**
     * No shown code assigns it a value; notifyLoginInfo blanks it on any result other than "0".
     */
    public static String extraData     = "";

    public static boolean initialized = true;
    /**
     * Assigned in onCreate and read by onKeyDown and UrlCheckTask, so onCreate must have run
     * first.
     */
    public static WebView webView;
    /**
     * notifyLoginInfo evaluates its script on this view, so it must be set before any chain ends.
     */
    public        WebView javascriptWebView;

    public boolean active = true;
    public static String userInfo          = "";
    /**
     * Its bytes in the default charset are sent as the message extra in the steps leading to
     * requests 40 and 50.
     */
    public static String message           = "";   // 署名対象文字列
    /**
     * Null means no chain is running: requests 0 and 10 ignore results when it is null, request 1
     * builds a new one, and request 20 and the request 1 failure paths reset it.
     */
    public Intent commandIntent = null;            // JPKIインテント

    /**
     * Turns both a missing key and a null value into "", so callers never get null; the activity
     * argument is not read.
     */
    public static String getStringOrEmpty(ConfirmActivity activity, Map<String, String> map, String key) {
        String str = map.get(key);
        return str == null ? "" : str;
    }

    /**
     * Clears certificate data on any non-"0" result so the page is not handed partial output. For
     * example, request 30 sets certificate, then request 40 fails, and certificate is blanked
     * before the call.
     */
    public final void notifyLoginInfo() {

        if (!"0".equals(resultCode)) {
            certificate = "";
            signature = "";
            extraData = "";
        }

        String userInfoescapedParam = "";
        String escaped = escapeJsString(userInfo);
        userInfoescapedParam += "'" + escaped + "'";

        // The page function receives six single-quoted string arguments in this order: userInfo,
        // resultCode, errorMessage, certificate, signature and extraData.
        String jsFmt = "javascript:Common.MK.getLoginInfoOnResponse(%s, %s, %s, %s, %s, %s);";

        String js = String.format(
                jsFmt,
                userInfoescapedParam,
                JpkiUtil.appendTwo(new StringBuilder().append("'"), escapeJsString(resultCode), "'"),
                JpkiUtil.appendTwo(new StringBuilder().append("'"), escapeJsString(errorMessage), "'"),
                JpkiUtil.appendTwo(new StringBuilder().append("'"), escapeJsString(certificate), "'"),
                JpkiUtil.appendTwo(new StringBuilder().append("'"), escapeJsString(signature), "'"),
                JpkiUtil.appendTwo(new StringBuilder().append("'"), escapeJsString(extraData), "'")
        );

        // WebView requires evaluateJavascript to run on the thread that owns the view; the callers
        // here run from onActivityResult.
        javascriptWebView.evaluateJavascript(js, new StringValueCallback(0));
    }

    /**
     * Makes a value safe to place inside a quoted JavaScript string literal and returns null for
     * null.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again. For example, a'b\ becomes a\'b\\. The U+2028 and U+2029 separators end a
        // line in JavaScript, and escaping ${ keeps template syntax inert.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
                .replace("${", "\\${");
    }

    // アクティビティ結果
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The int parameter resultCode shadows the static String field, so writes go through
        // ConfirmActivity.resultCode while comparisons such as 0 == resultCode read the code
        // returned by the started activity.
        switch (requestCode) {
            case 0:
                if (commandIntent != null) {

                    // The boolean "result" extra decides between "0" and "2"; either way the chain
                    // continues to request 20.
                    boolean result = intent.getBooleanExtra("result", false);
                    if (result) {
                        ConfirmActivity.resultCode = "0";
                    } else {
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_intent);
                    }

                    commandIntent.putExtra("command_type", 16793602);
                    startActivityForResult(commandIntent, 20);
                }
                break;

            case 1: // JPKIアプリ起動
                if (0 == resultCode) {

                    // Builds an explicit intent for the named component only when none exists, so
                    // one Intent object carries the whole chain.
                    if (commandIntent == null) {
                        MKCYJpkiMng.getInstance();
                        Intent intent2 = new Intent(Intent.ACTION_SEND);
                        intent2.setAction(Intent.CATEGORY_LAUNCHER);
                        intent2.setClassName("jp.go.quatetor.mkpf.mkpfmypage", "jp.go.pelvevo.mobile.intent.JPKIIntentActivity");
                        commandIntent = intent2;
                    }

                    commandIntent.putExtra("command_type", 16793601);

                    // 起動に失敗した場合はエラーを通知
                    try {
                        // If the component cannot be started, the exception path resets the chain
                        // and notifies directly, because no request 20 result will arrive.
                        startActivityForResult(commandIntent, 10);
                    } catch (Exception e) {
                        commandIntent = null;
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_intent);
                        notifyLoginInfo();
                    }

                } else {
                    // Any returned code other than 0 ends the chain at once with "1" and no
                    // further activity call.
                    ConfirmActivity.resultCode = "1";
                    commandIntent = null;
                    notifyLoginInfo();
                }
                break;

            case 10:   // JPKI起動
                if (commandIntent != null) {

                    // A true result moves on to request 50 with the message bytes and the password
                    // returned by this step. Otherwise a returned code of 1 maps to "1", 3 maps to
                    // "2" with the PIN-lock message, and any other code maps to "2" with the
                    // generic error, each continuing to request 20.
                    boolean result = intent.getBooleanExtra("result", false);
                    if (result) {
                        commandIntent.putExtra("command_type", 16781317);
                        commandIntent.putExtra("message", message.getBytes());
                        commandIntent.putExtra("password", intent.getStringExtra("password"));
                        startActivityForResult(commandIntent, 50);

                    } else {

                        if (1 == resultCode) {
                            ConfirmActivity.resultCode = "1";
                            commandIntent.putExtra("command_type", 16793602);
                            startActivityForResult(commandIntent, 20);

                        } else if (3 == resultCode) {
                            ConfirmActivity.resultCode = "2";
                            errorMessage = getString(R.string.error_lock_pin);
                            commandIntent.putExtra("command_type", 16793602);
                            startActivityForResult(commandIntent, 20);

                        } else {
                            ConfirmActivity.resultCode = "2";
                            errorMessage = getString(R.string.error_intent);
                            commandIntent.putExtra("command_type", 16793602);
                            startActivityForResult(commandIntent, 20);
                        }
                    }
                }
                break;

            case 30:    // 証明書取得
                if (0 == resultCode) {

                    // A missing p_cert counts as failure even when the code is 0.
                    byte[] pcert = intent.getByteArrayExtra("p_cert");

                    if (pcert != null) {
                        certificate = android.support.v4.media.session.a_2.encodeBase64(pcert);

                        // With the certificate stored, the next step asks for the signature over
                        // message with alg_id 1 as request 40.
                        commandIntent.putExtra("command_type", 16781315);
                        commandIntent.putExtra("message", message.getBytes());
                        commandIntent.putExtra("alg_id", 1);
                        startActivityForResult(commandIntent, 40);

                    } else {
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_jpki_sign);
                        commandIntent.putExtra("command_type", 16793602);
                        startActivityForResult(commandIntent, 20);
                    }

                } else {
                    // Returned code 1 maps to "1"; every other non-zero code maps to "2" with the
                    // signing error.
                    if ( 1 == resultCode ) {
                        ConfirmActivity.resultCode = "1";
                        commandIntent.putExtra("command_type", 16793602);
                        startActivityForResult(commandIntent, 20);

                    } else {
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_jpki_sign);
                        commandIntent.putExtra("command_type", 16793602);
                        startActivityForResult(commandIntent, 20);
                    }
                }
                break;

            case 40:    // 任意署名
                // resultCode becomes "0" only when the signature extra is present; both outcomes
                // then continue to request 20.
                if (0 == resultCode) {

                    byte[] sig = intent.getByteArrayExtra("signature");

                    if (sig != null) {
                        signature = android.support.v4.media.session.a_2.encodeBase64(sig);
                        ConfirmActivity.resultCode = "0";
                    } else {
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_jpki_sign);
                    }

                    commandIntent.putExtra("command_type", 16793602);
                    startActivityForResult(commandIntent, 20);

                } else {
                    if (1 == resultCode) {
                        ConfirmActivity.resultCode = "1";
                        commandIntent.putExtra("command_type", 16793602);
                        startActivityForResult(commandIntent, 20);

                    } else {
                        ConfirmActivity.resultCode = "2";
                        errorMessage = getString(R.string.error_jpki_sign);
                        commandIntent.putExtra("command_type", 16793602);
                        startActivityForResult(commandIntent, 20);
                    }
                }
                break;

            case 50:   // 証明書・署名の取得
                // Both p_cert and signature extras are read and encoded without a null check in
                // this branch.
                if (0 == resultCode) {
                    certificate = android.support.v4.media.session.a_2.encodeBase64(intent.getByteArrayExtra("p_cert"));
                    signature = android.support.v4.media.session.a_2.encodeBase64(intent.getByteArrayExtra("signature"));
                    ConfirmActivity.resultCode = "0";
                    commandIntent.putExtra("command_type", 16793602);
                    startActivityForResult(commandIntent, 20);

                } else if (1 == resultCode) {
                    ConfirmActivity.resultCode = "1";
                    commandIntent.putExtra("command_type", 16793602);
                    startActivityForResult(commandIntent, 20);

                } else {
                    ConfirmActivity.resultCode = "2";
                    // Only jpki_code values E0062 and E0063 get their own messages; a null or any
                    // other value falls back to the generic signing error.
                    String jpkiCode = intent.getStringExtra("jpki_code");
                    if (jpkiCode == null) {
                        errorMessage = getString(R.string.error_jpki_sign);
                    } else if (jpkiCode.equals("E0062")) {
                        errorMessage = getString(R.string.error_jpki_sign_e0062);
                    } else if (jpkiCode.equals("E0063")) {
                        errorMessage = getString(R.string.error_jpki_sign_e0063);
                    } else {
                        errorMessage = getString(R.string.error_jpki_sign);
                    }
                    commandIntent.putExtra("command_type", 16793602);
                    startActivityForResult(commandIntent, 20);
                }
                break;

            case 20:   // アプリクローズ
                // Cleared before notifying so that a later request 1 builds a fresh intent.
                commandIntent = null;
                notifyLoginInfo();
                break;

            // Unknown request codes are ignored and leave all state unchanged.
            default:
                break;
        }
    }

    // onCreate
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        WebView webView = (WebView) findViewById(R.id.webview);
        // This static switch applies only to WebViews created after it is called, so it has to
        // come before setContentView inflates the layout.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_confirm);

        // The layout must be set before this lookup, or findViewById finds no view.
        ConfirmActivity.webView = (WebView) findViewById(R.id.webview);

        // JavaScript を有効に
        final WebSettings settings = ConfirmActivity.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Fixing text zoom at 100 keeps the system font scale from resizing page text.
        settings.setTextZoom(100);

        // キャッシュをクリア
        ConfirmActivity.webView.clearCache(true);

        // WebViewにセット
        ConfirmActivity.webView.setWebChromeClient(new MultiWindowChromeClient(0));
        ConfirmActivity.webView.setWebViewClient(new AppWebViewClient(this, 0));

        // JavaScriptのインターフェースを追加
        final LoginInfoBridge loginInfoBridge = new LoginInfoBridge(this, this);
        // The bridge is reachable from page scripts as window.AndroidWebView.
        ConfirmActivity.webView.addJavascriptInterface(loginInfoBridge, "AndroidWebView");

        // User-Agentを識別する文字列
        String ua = ConfirmActivity.webView.getSettings().getUserAgentString();
        // The added marker lets the server tell this app's requests apart from a plain browser.
        ConfirmActivity.webView.getSettings().setUserAgentString(ua + " START_APP_V004");

        // Cookieをクリア
        CookieManager.getInstance().removeAllCookies(null);
        // removeAllCookies runs asynchronously; flush then writes the cookie store to disk.
        CookieManager.getInstance().flush();

        // Without a targeturl extra the activity finishes before starting any task.
        String tmpUrl = getIntent().getStringExtra("targeturl");
        if (tmpUrl == null) {
            finish();
            return;
        }
        String targetUrl = null;
        try {
            // The extra arrives URL-encoded; for example, %2F decodes to a slash.
            targetUrl = URLDecoder.decode(tmpUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            finish();
            return;
        }

        (new AcceptAsyncTask(this)).execute();

        // 呼び出し元のパッケージ名と署名のSHA-256値を取得
        String packageName = "";
        String packageHash = null;
        try {
            // getCallingActivity returns null when the activity was not started for a result, and
            // that case, like any lookup failure, lands in the catch block and finishes.
            packageName = getCallingActivity().getPackageName();
            // Only the first entry of the signatures array is hashed.
            byte[] signatureByte = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

            // SHA-256を取得
            final MessageDigest msgdig = MessageDigest.getInstance("SHA-256");
            byte[] hashValue = msgdig.digest(signatureByte);
            if (hashValue != null) {
                StringBuilder hashValueBuf = new StringBuilder();
                // Each byte becomes two uppercase hex digits, so the 32-byte digest gives 64
                // characters. For example, byte -1 gives FF and 10 gives 0A.
                for (byte b: hashValue) {
                    hashValueBuf.append(String.format("%02X", b));
                }
                packageHash = hashValueBuf.toString();
            }

        } catch ( Exception e) {
            finish();
            e.getMessage();
            return;
        }

        // パッケージ名・ハッシュ値・URLを渡してタスクを実行
        UrlCheckTask urlCheckTask = new UrlCheckTask();
        // The task's fields are set before execute; its arguments are package name, hash and
        // decoded URL, in that order.
        urlCheckTask.activity = this;
        urlCheckTask.webView = ConfirmActivity.webView;
        urlCheckTask.execute(new String[]{packageName, packageHash, targetUrl});
    }

    // onKeyDown
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // When the page has history the key is not consumed here and super is skipped;
            // otherwise super handles it.
            if (ConfirmActivity.webView.canGoBack()) {
                return false;
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    // 戻るボタンは無効
    @Override
    public final void onBackPressed() {
    }
}
