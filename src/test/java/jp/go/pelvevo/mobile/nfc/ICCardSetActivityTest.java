/*
 * Checks ICCardSetActivity as CardReader.prepare opens it from a ScreenActivity caller. With NFC
 * on, the screen holds foreground dispatch, and a card held to the phone finishes it with result
 * code 0 and leaves a tag the reader can connect to. The bar's close button ends it with 2.
 * Started with NFC off, it ends at once with 1 and no card set.
 */
package jp.go.pelvevo.mobile.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.smartcard.CardReader;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiException;
import app.ui.ScreenActivity;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;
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
public class ICCardSetActivityTest {
    private ShadowNfcAdapter nfc;
    private ScreenActivity caller;

    @Before
    public void nfcOn() {
        nfc = Phone.nfcOn();
        Phone.newCardReader();
        // prepare starts the card-set screen for a result from this caller, and openCardSetScreen
        // reads the started intent back from the caller's shadow.
        caller = Robolectric.buildActivity(ScreenActivity.class).setup().get();
    }

    /** The card-set screen as CardReader.prepare opens it for the current screen. */
    private ActivityController<ICCardSetActivity> openCardSetScreen(int requestCode) throws JpkiException {
        CardReader.instance.prepare(requestCode);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The request code given to prepare must come back unchanged, since the caller matches the
        // card-set result by it.
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(ICCardSetActivity.class, started.intent).setup();
    }

    @Test
    public void takesTheTagAndroidDeliversAndReportsIt() throws JpkiException {
        ActivityController<ICCardSetActivity> screen = openCardSetScreen(8);
        // The adapter's enabled activity being the card-set screen is what lets Android deliver
        // the tag to that screen.
        assertSame(screen.get(), nfc.getEnabledActivity());

        // Android fills the tag into the foreground-dispatch intent and hands it to the singleTop screen
        Phone.holdCard(screen, new SimulatedCard());

        assertTrue(screen.get().isFinishing());
        assertEquals(0, shadowOf(screen.get()).getResultCode());
        assertTrue(CardReader.instance.isCardSet());
        // Connecting and activating an application on the tag shows the reader received a usable
        // card, not just a result code.
        assertTrue(JpkiSmartCardUtils.connect());
        JpkiSmartCardUtils.activateApp(1);
        JpkiSmartCardUtils.disconnect();
    }

    @Test
    public void closesWithOneWhenNfcIsOffAndTwoFromTheBarsCloseButton() throws JpkiException {
        ICCardSetActivity screen = openCardSetScreen(0).get();
        screen.findViewById(R.id.destroy_log_button).performClick();
        assertEquals(2, shadowOf(screen).getResultCode());

        nfc.setEnabled(false);
        // This screen is built without the intent prepare supplies, and its result is read
        // straight after setup.
        ICCardSetActivity nfcOff = Robolectric.buildActivity(ICCardSetActivity.class).setup().get();
        assertEquals(1, shadowOf(nfcOff).getResultCode());
        assertFalse(CardReader.instance.isCardSet());
    }
}
