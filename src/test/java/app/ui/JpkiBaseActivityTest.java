/*
 * Checks the base activity's static error dialog on a running screen. The test covers the codes,
 * message and exception class shown for a settings-load failure, and checks that OK closes the
 * dialog.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;

import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JpkiBaseActivityTest {
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void errorDialogShowsTheCodesAndOkClosesIt() {
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();

        // AsyncTask work runs at once on the calling thread, so anything showErrorDialog hands to
        // a task is done before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JpkiBaseActivity.showErrorDialog(new JpkiException(10, 12, 2, new IOException("no file")));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        // Major 10 shows as E0009, one less in four decimal digits; 12 and 2 show as 000C0002,
        // each in four hex digits.
        assertEquals("E0009", text(dialog, R.id.error_code_txt));
        assertEquals("000C0002", text(dialog, R.id.error_detail_code_txt));
        // The message is the text for a failure to load settings, chosen from the exception passed
        // in.
        assertEquals(screen.getString(R.string.failed_load_setting_msg), text(dialog, R.id.error_message_txt));
        // Only the cause's class name is shown, not its message "no file".
        assertEquals("java.io.IOException", text(dialog, R.id.error_exception_value_txt));
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
