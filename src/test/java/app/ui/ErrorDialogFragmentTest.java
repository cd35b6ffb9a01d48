/*
 * Shows an error dialog fragment on a screen that records the pending-result requests made to it,
 * and checks the code the dialog displays. It then checks that OK closes the dialog and sends the
 * screen request code 24 with a true "result" extra.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFragmentTest {
    /** Records the pending result the dialog asks for (Robolectric's createPendingResult gives null). */
    public static class ResultScreen extends ScreenActivity {
        /**
         * Stays -1 until the dialog asks for a result, so the later check for 24 proves the
         * request was made.
         */
        int requestCode = -1;
        Intent data;

        @Override
        public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            this.requestCode = requestCode;
            this.data = data;
            // A real PendingIntent is still returned so the dialog has something to send; recent
            // Android releases require a mutability flag when creating one.
            return PendingIntent.getBroadcast(this, requestCode, data, PendingIntent.FLAG_IMMUTABLE);
        }
    }

    @Test
    public void okClosesTheDialogAndAnswersTheScreen() {
        ResultScreen screen = Robolectric.buildActivity(ResultScreen.class).setup().get();
        // Major code 49 is shown as E0048, one less and padded to four digits; 24 is the request
        // code the screen gets back.
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(24, new JpkiException(49, 84, 1, "no certificate"));
        fragment.show(screen.getFragmentManager(), "error");
        // Showing the fragment is posted to the main looper, so idling is needed before getDialog
        // returns the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = fragment.getDialog();
        assertEquals("E0048", ((TextView) dialog.findViewById(R.id.error_code_txt)).getText().toString());

        dialog.findViewById(R.id.ok_button).performClick();
        // The work from the click is posted as well, so the looper runs again before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(24, screen.requestCode);
        assertTrue(screen.data.getBooleanExtra("result", false));
    }
}
