package review;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window-insets listener of the portal's WebView: pads it by the system bars.
 */
public final class ReviewFlowListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
