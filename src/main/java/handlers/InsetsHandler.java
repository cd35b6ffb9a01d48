package handlers;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window-insets listener of the card and QR screens (kinds 10, 11, 20) and, as ReviewFlowListener (kind 0), of the
 * portal's WebView: pads the content by the system bars.
 */
public class InsetsHandler implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
