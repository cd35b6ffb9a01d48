/*
 * A ValueCallback<String> that ignores its value: every kind case, the default included, only
 * breaks, so it can be passed where a callback is required without acting on the result.
 */
package app.web;

import android.webkit.ValueCallback;

/**
 * 受け取った String の値を使わない ValueCallback。
 */
public final class StringValueCallback implements ValueCallback<String> {
    public final int kind;
    public StringValueCallback(final int k) { kind = k; }

    @Override public final void onReceiveValue(final String dummy) {
        switch (kind) {
            case 0: break;
            case 1: break;
            case 2: break;
            case 3: break;
            case 4: break;
            case 5: break;
            case 6: break;
            default: break;
        }
    }
}
