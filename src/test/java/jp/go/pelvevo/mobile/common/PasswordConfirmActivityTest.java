/*
 * Connects the reader to a SimulatedCard and activates a card application before the PIN screen
 * opens. The screen is recreated before the PIN is typed, so the test checks that the recreated
 * screen still verifies the PIN against the card and finishes with result code 0.
 */
package jp.go.pelvevo.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import app.smartcard.CardReader;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.ScreenActivity;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;
import standin.card.SimulatedCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordConfirmActivityTest {
    @Test
    public void checksThePinOnTheCardAlsoAfterTheScreenIsRecreated() throws Exception {
        Robolectric.buildActivity(ScreenActivity.class).setup();
        Phone.newCardReader();
        CardReader.instance.setTag(new SimulatedCard().tap());
        assertTrue(JpkiSmartCardUtils.connect());
        JpkiSmartCardUtils.activateApp(1);

        // turned while the PIN is asked: Android makes the screen anew and keeps its loader
        ActivityController<PasswordConfirmActivity> controller = Robolectric.buildActivity(PasswordConfirmActivity.class,
                new Intent().putExtra("passwordType", 2)).setup().recreate();
        PasswordConfirmActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.MyPasswordEditTextPassword)).setText(SimulatedCard.DEFAULT_PIN);
        screen.findViewById(R.id.MyPasswordButtonOk).performClick();
        // The check finishes asynchronously. The loop polls up to 50 times, 100 ms apart (about
        // five seconds at most), runs queued main-thread work through Phone.idle on each pass, and
        // stops as soon as the screen is finishing.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            Phone.idle();
        }
        assertEquals(0, shadowOf(screen).getResultCode());
        // Ends the card connection that connect opened at the start of the test.
        JpkiSmartCardUtils.disconnect();
    }
}
