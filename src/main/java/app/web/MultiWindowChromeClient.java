/*
 * Lets pages open new windows by creating a fresh WebView on BaseActivity.current, turning on
 * multiple-window support for it and handing it back through the WebViewTransport in resultMsg.
 * Both kind branches do the same, and returning true tells WebView a window was created.
 */
package app.web;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webbridge.BaseActivity;

public final class MultiWindowChromeClient extends WebChromeClient {
    public final int kind;
    public MultiWindowChromeClient(final int k) { super(); kind = k; }
    @Override public final boolean onCreateWindow(final WebView ignored, final boolean arg1, final boolean arg2, final Message resultMsg){
        switch (kind) {
            case 0: {
                final WebView newWebView = new WebView(BaseActivity.current);
                newWebView.getSettings().setSupportMultipleWindows(true);
                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // sendToTarget delivers the message so WebView attaches the new view and loads the
                // new window's content into it; this code adds the view to no layout.
                resultMsg.sendToTarget();
                return true;
            }
            default: {
                final WebView newWebView = new WebView(BaseActivity.current);
                newWebView.getSettings().setSupportMultipleWindows(true);
                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        }
    }
}
