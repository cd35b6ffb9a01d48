/*
 * Checks the certificate type picker, opened with a title, message, button label and caller code
 * in its intent extras. The bar's help button opens a web page. The bar's other button closes the
 * screen with result code 2 and a selected type of 0. Pressing select with no type checked keeps
 * the screen open behind an E0015 error dialog.
 */
package jp.go.pelvevo.mobile.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JPKIGetCertTypeActivityTest {

    private static JPKIGetCertTypeActivity open() {
        // The button extra becomes the cancel button's label, which the first test reads back.
        Intent intent = new Intent().putExtra("JPKI_GET_CERT_TYPE_TITLE", R.string.title_cert_type)
                .putExtra("JPKI_GET_CERT_TYPE_MESSAGE", "message").putExtra("JPKI_GET_CERT_TYPE_BUTTON", "cancel")
                .putExtra("JPKI_GET_CERT_TYPE_CALLER_FUNC", 1);
        return Robolectric.buildActivity(JPKIGetCertTypeActivity.class, intent).setup().get();
    }

    @Test
    public void barHelpOpensTheCertificatePageAndBarBackReturnsNoType() {
        JPKIGetCertTypeActivity screen = open();
        assertEquals("cancel", ((Button) screen.findViewById(R.id.cert_cancel_button)).getText().toString());
        screen.findViewById(R.id.help_button).performClick();
        assertEquals("http://www.pelvevo.go.jp/download/howto_android/index.html#cert",
                shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.app_information_button).performClick();
        assertTrue(screen.isFinishing());
        // The default of -1 makes a missing extra fail the check instead of reading as 0.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("JPKI_SELECTED_CERT_TYPE", -1));
    }

    @Test
    public void selectingWithNothingCheckedShowsTheErrorAndStays() {
        // AsyncTask work runs inline, so idling the main looper is enough for the dialog to
        // appear.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JPKIGetCertTypeActivity screen = open();
        screen.findViewById(R.id.cert_separate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("E0015", ((TextView) error.findViewById(R.id.error_code_txt)).getText().toString());
    }
}
