/*
 * Bridges device features to a web page. It queries fingerprint support through the platform
 * FingerprintManager, sends results into the page by evaluating JavaScript on the MainActivity's
 * WebView, and performs HTTP GET and JSON POST requests. All of these share the single parent
 * field. The fingerprint and callback methods cast it to Context or MainActivity, while
 * readResponse overwrites it with the response body bytes. After a request, the Context-based
 * calls therefore need a bridge whose parent is still a Context.
 */
package app.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.nfc.JpkiUtil;
import app.web.StringValueCallback;
import app.webbridge.BaseActivity;

import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;

public final class FingerprintBridge {
    // Context, or the bytes of the last HTTP response
    public Object parent;
    public FingerprintBridge(Context context) {
        this.parent = context;
    }
    public FingerprintBridge() {
    }

    /*SDKバージョンが23の時はそのまま取得し、
    23より大きい時はandroid.hardware.fingerprint機能がある場合のみ取得する*/
    public static FingerprintManager getFingerprintManager(Context context) {
        // Below API 23 null is returned, the same as on later versions without the fingerprint
        // feature.
        FingerprintManager fingerprintManager = null;
        if (Build.VERSION.SDK_INT == 23) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        } else if (Build.VERSION.SDK_INT > 23 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    /**
     * Needs parent to be a Context. When there is no manager, the answer is false, just as for no
     * enrolled fingerprints.
     */
    public boolean hasEnrolled() {
        Context context = (Context) this.parent;

        FingerprintManager fm = getFingerprintManager(context);
        if( fm != null) {
            return fm.hasEnrolledFingerprints();
        }
        return false;
    }

    public boolean isHardwareAvailable() {
        Context context = (Context) this.parent;

        FingerprintManager fm = getFingerprintManager(context);
        if( fm != null) {
            return fm.isHardwareDetected();
        }
        return false;
    }

    public void callBiometricOnResponse(String firstArg, String secondArg, String thirdArg) {
        boolean startupFlag = MainActivity.startupFlag;
        String cardId = MainActivity.cardId;

        MainActivity activity = (MainActivity) parent;

        // Each value is escaped by escapeForJs and wrapped in single quotes, so it enters the
        // script as a JavaScript string literal. The card id always comes from the static
        // MainActivity.cardId, not from the arguments.
        cardId = ("'" + MainActivity.escapeForJs(cardId)) + "'";
        firstArg = JpkiUtil.concat3("'",MainActivity.escapeForJs(firstArg),"'");
        secondArg = JpkiUtil.concat3("'",MainActivity.escapeForJs(secondArg),"'");
        thirdArg = JpkiUtil.concat3("'",MainActivity.escapeForJs(thirdArg),"'");

        String sb = "Common.MK.biometricOnResponse(" + cardId +
                ", " + firstArg +
                ", " + secondArg +
                ", " + thirdArg +
                ");";
        // Runs on the WebView, so the call has to come from the thread that owns that view, and
        // parent must be the MainActivity.
        activity.webView.evaluateJavascript(sb, new StringValueCallback(7));
    }
    public void callSetBiometricOnResponse(String arg) {
        boolean startupFlag = MainActivity.startupFlag;
        String cardId = MainActivity.cardId;

        MainActivity activity = (MainActivity) parent;

        cardId = ("'" + MainActivity.escapeForJs(cardId)) + "'";
        arg = JpkiUtil.concat3("'",MainActivity.escapeForJs(arg),"'");
        String sb = "Common.MK.setBiometricOnResponse(" + cardId +
                ", " + arg +
                ");";
        activity.webView.evaluateJavascript(sb, new StringValueCallback(6));
    }

    public void callDeviceIdOnResponse(String firstArg, String secondArg, long numberArg) {
        boolean startupFlag = MainActivity.startupFlag;
        String cardId = MainActivity.cardId;

        MainActivity activity = (MainActivity) parent;

        cardId = ("'" + MainActivity.escapeForJs(cardId)) + "'";
        firstArg = JpkiUtil.concat3("'",MainActivity.escapeForJs(firstArg),"'");
        secondArg = JpkiUtil.concat3("'",MainActivity.escapeForJs(secondArg),"'");
        // The number is quoted too, so the page receives a string: 42 becomes '42'.
        String c_str = ("'" + numberArg) + "'";
        String sb= "Common.MK.getDeviceIdOnResponse(" + cardId +
                ", " + firstArg +
                ", " + secondArg +
                ", " + c_str +
                ");";
        activity.webView.evaluateJavascript(sb, new StringValueCallback(5));
    }

    public void httpGet(String url, String username, String password) {
        HttpURLConnection httpConn = null;

        boolean isAuth = false;

        // A Basic authentication header is added only when both username and password are
        // non-null.
        if (username != null && password != null) {
            isAuth = true;
        }

        try {
            /* setup connection */
            URL targetConnUrl = new URL(url);
            httpConn = (HttpURLConnection) targetConnUrl.openConnection();

            if (isAuth) {
                /* setup Basic Auth */
                String userpass = username + ":" + password;
                // The credentials are turned into bytes with the platform default charset. NO_WRAP
                // keeps the Base64 text on one line, as a header value needs.
                String basicAuth = ("Basic " + Base64.encodeToString(new String(userpass).getBytes(), Base64.NO_WRAP));
                httpConn.setRequestProperty("Authorization", basicAuth);
            }

            httpConn.setRequestMethod("GET");

            /* disable cache */
            httpConn.setUseCaches(false);

            httpConn.connect();

            try {
                // The body is read whatever the status. For an error status getInputStream throws,
                // and that exception passes out through rethrow.
                readResponse(httpConn);

            } catch (Exception exc) {
                throw exc;
            } finally {
                httpConn.disconnect();
            }
        } catch (Throwable e) {
            // Checked exceptions such as IOException leave unchecked, so callers are not forced to
            // declare or catch them.
            throw rethrow(e);
        }
    }
    public void httpPostJson(String jsonStr)
    {
        HttpURLConnection conn = null;
        try {
            // the random-number API: the setting "Random number URL", by default the portal's API
            String urlString = PreferenceManager.getDefaultSharedPreferences(BaseActivity.current)
                    .getString("Random number URL", "https://api.portal.example/api/pay/v2/random_number");
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // Opening the output stream already connects, so the later connect call has no further
            // effect. The JSON is written in the platform default charset.
            OutputStream out = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(out);
            try {
                osw.write(jsonStr);
            } finally {
                osw.close();
            }

            conn.connect();
            // Only a 200 response is read. Any other code ends without an exception and leaves
            // parent unchanged; the finally below disconnects in every case.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                readResponse(conn);
            }

        } catch (Throwable exc) {
            throw rethrow(exc);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void readResponse(HttpURLConnection httpConn) throws IOException {
        byte[] readBuf = new byte[1024 * 4];
        int readLen = 0;
        int offset = 0;
        byte[] buf = null;

        try {
            DataInputStream inputStream = new DataInputStream(

                    httpConn.getInputStream());

            while ((readLen = inputStream.read(readBuf)) != -1) {
                // Each read grows the buffer by copying. For a 5000-byte body read as 4096 then
                // 904 bytes, buf is first 4096 long and then 5000, and offset always equals
                // buf.length.
                byte[] tempBuf = new byte[(buf == null ? 0 : buf.length) + readLen];
                if (buf != null) {
                    System.arraycopy(buf, 0, tempBuf, 0, buf.length);
                }
                System.arraycopy(readBuf, 0, tempBuf, offset, readLen);

                offset += readLen;
                buf = tempBuf;
            }
            inputStream.close();
            // An empty body leaves buf null, so parent becomes null. The stream is closed only
            // when reading ends without an error.
            parent = buf;

        } catch (Exception exc) {
            exc.getMessage();
            throw exc;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call site, so the
        // compiler asks for no throws clause. The return type exists only so callers can write
        // throw rethrow(e) and the compiler sees that path end.
        throw (T) thrown;
    }
}
