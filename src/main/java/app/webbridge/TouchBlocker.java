package app.webbridge;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the portal's WebView: kind 0 takes every touch (settings overlay open), kind 1 lets them through.
 */
public final class TouchBlocker implements View.OnTouchListener {
    public final int kind;

    public TouchBlocker(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return kind == 0;
    }
}
