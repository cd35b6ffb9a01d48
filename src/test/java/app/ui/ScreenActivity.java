package app.ui;

import jp.go.pelvevo.mobile.R;

/** A screen on the base activity (type 3 bar with a title), for the tests. */
public class ScreenActivity extends JpkiBaseActivity {
    public ScreenActivity() {
        super(R.string.failed_other_title, 3);
    }

    @Override
    public void onContentReady() {
    }
}
