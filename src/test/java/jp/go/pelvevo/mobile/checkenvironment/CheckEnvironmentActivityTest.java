/*
 * Drives the environment-check screen under Robolectric with a shadow NFC adapter and checks the
 * message text and result icon it shows. With NFC off, the screen reports the NG message and icon
 * and opens no other screen. With NFC on, it starts the card-set screen for a result. The test
 * then holds a card to that screen, feeds its result code back to the check screen and restarts
 * it, so the screen shows the OK message and icon.
 */
package jp.go.pelvevo.mobile.checkenvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import standin.card.SimulatedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class CheckEnvironmentActivityTest {
    private ShadowNfcAdapter nfc;

    @Before
    public void nfcHardware() {
        nfc = Phone.nfcHardware();
        // Clears the static reader so that each test starts without a reader carried over from
        // another test.
        CardReader.instance = null;
    }

    private static void assertReport(CheckEnvironmentActivity screen, int message, int image) {
        assertEquals(screen.getString(message),
                ((TextView) screen.findViewById(R.id.CheckEnvironmentTextView01)).getText().toString());
        ImageView icon = screen.findViewById(R.id.CheckEnvironmentImageView01);
        // Compares the resource id the icon's drawable was created from, so a report passes only
        // when both the text and the picture match.
        assertEquals(image, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportsNgWithNfcOff() {
        nfc.setEnabled(false);
        CheckEnvironmentActivity screen = Robolectric.setupActivity(CheckEnvironmentActivity.class);
        assertReport(screen, R.string.CheckEnvironmentMessage01, R.drawable.check_environment_result_ng);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void reportsOkWithTheCardHeldToTheReader() {
        nfc.setEnabled(true);
        ActivityController<CheckEnvironmentActivity> check = Robolectric.buildActivity(CheckEnvironmentActivity.class).setup();
        ShadowActivity.IntentForResult opened = shadowOf(check.get()).getNextStartedActivityForResult();
        ActivityController<ICCardSetActivity> cardSet = Robolectric.buildActivity(ICCardSetActivity.class, opened.intent).setup();
        // Pausing and stopping the check screen before the result arrives follows the order
        // Android uses while another screen is in front. The result is then delivered before
        // restart and resume run, so the screen reads it on its way back to the foreground.
        check.pause().stop();

        Phone.holdCard(cardSet, new SimulatedCard());
        shadowOf(check.get()).receiveResult(opened.intent, shadowOf(cardSet.get()).getResultCode(), null);
        check.restart().resume();

        assertReport(check.get(), R.string.CheckEnvironmentMessage03, R.drawable.check_environment_result_ok);
    }
}
