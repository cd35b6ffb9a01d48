package app.webbridge;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;

/**
 * Decides whether ConfirmActivity opens the page a calling app names. It gets the caller's package, the SHA-256 of
 * its signing certificate and the URL; no list of allowed callers exists, so it decides by the URL's host alone,
 * with the portal's host check: a portal page loads, anything else closes the screen.
 */
public final class UrlCheckTask extends AsyncTask<String, Void, String> {
    public Activity activity;
    public WebView webView;

    @Override
    protected String doInBackground(String... params) {
        String url = params[2];
        return MainActivity.isMykeyHost(url) ? url : null;
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null) {
            webView.loadUrl(url);
        } else {
            activity.finish();
        }
    }
}
