/*
 * Types a PIN into MkpfPasswordActivity and presses OK. A four-digit entry must finish with result
 * code 0 and the PIN in the "password" extra, and a three-digit entry must finish with result code
 * 1.
 */
package jp.go.pelvevo.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MkpfPasswordActivityTest {
    /**
     * Each call sets up a new screen, so the two entries in the test share no state.
     */
    private static ShadowActivity enter(String pin) {
        MkpfPasswordActivity screen = Robolectric.setupActivity(MkpfPasswordActivity.class);
        ((EditText) screen.findViewById(R.id.MyPasswordEditTextPassword)).setText(pin);
        screen.findViewById(R.id.MyPasswordButtonOk).performClick();
        return shadowOf(screen);
    }

    @Test
    public void returnsTheFourDigitPinWithZeroAndAnythingElseWithOne() {
        ShadowActivity fourDigits = enter("1234");
        assertEquals(0, fourDigits.getResultCode());
        assertEquals("1234", fourDigits.getResultIntent().getStringExtra("password"));

        assertEquals(1, enter("123").getResultCode());
    }
}
