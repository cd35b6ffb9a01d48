// Stand-in for the portal's web pages: under Robolectric the WebView loads nothing, so this driver does what the
// page and the WebView would: it calls the page's bridge "AndroidWebView" by name, reports the page's resource loads
// to the app's WebViewClient, and reads the JavaScript the app evaluates in the page (Robolectric's ShadowWebView).
package standin.portal;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class PortalPage {
    public final WebView webView;

    public PortalPage(WebView webView) {
        this.webView = webView;
    }

    /** The page's JavaScript calls AndroidWebView.method(args...); only methods the app exposes to pages answer. */
    public void call(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method exposed = bridge.getClass().getMethod(method, types);
        if (!exposed.isAnnotationPresent(JavascriptInterface.class)) {
            throw new NoSuchMethodException("not exposed to the page: " + method);
        }
        exposed.invoke(bridge, (Object[]) args);
    }

    /** The WebView loads a resource for the page (the page itself, or a URL the page navigates to). */
    public void load(String url) {
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
    }

    /** The WebView engine takes the frame its parent gives it (Robolectric's WebView keeps 0 x 0). */
    public void fill() {
        View parent = (View) webView.getParent();
        webView.setRight(parent.getWidth());
        webView.setBottom(parent.getHeight());
    }

    /** The last script the app evaluated in the page. */
    public String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The last URL the app loaded (pages and javascript: URLs). */
    public String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
