package app.webbridge;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the portal's WebView screens (MainActivity, ConfirmActivity): keeps the one in front in current, for
 * the page's new windows and the bridges' UI work.
 */
public class BaseActivity extends Activity {
    public static BaseActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }
}
