/*
 * Robolectric tests of the card-face reading screen. readCardFace, which MainActivityTest also
 * uses, builds the screen from the given intent and expects it to start the PIN screen first, with
 * request code 10. It then types the PIN, presses next and returns that result to the card screen.
 * Finally it dispatches the card's tag through the NFC adapter shadow and returns the card
 * screen's result intent. One test checks the returned holder fields and their HMAC. The other
 * checks the codes for a wrong PIN and for a PIN with no tries left. NFC is switched on before
 * each test.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.go.pelvevo.mobile.Phone;
import jp.go.quatetor.mkpf.app.mkpfmypage.R;
import standin.card.SimulatedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MKCYInputAssistanceAPICCardSetActivityTest {

    @Before
    public void nfcOn() {
        Phone.nfcOn();
    }

    /** The card-face screens as a person uses them: the PIN on the PIN screen, then the card held to the phone. */
    public static Intent readCardFace(Intent screenIntent, String pin, SimulatedCard card) {
        MKCYInputAssistanceAPICCardSetActivity screen =
                Robolectric.buildActivity(MKCYInputAssistanceAPICCardSetActivity.class, screenIntent).setup().get();
        ShadowActivity.IntentForResult pinScreen = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10, pinScreen.requestCode);
        MKCYInputAssistanceAPPasswordConfirmActivity pinEntry =
                Robolectric.buildActivity(MKCYInputAssistanceAPPasswordConfirmActivity.class, pinScreen.intent).setup().get();
        ((EditText) pinEntry.findViewById(R.id.password_text)).setText(pin);
        pinEntry.findViewById(R.id.next_button).performClick();
        // The PIN screen's result is delivered with the same intent that was started, so the card
        // screen matches it to request code 10.
        shadowOf(screen).receiveResult(pinScreen.intent, shadowOf(pinEntry).getResultCode(),
                shadowOf(pinEntry).getResultIntent());
        // The tap comes only after the PIN is accepted; the screen then reads the card and sets
        // its result synchronously, so the result intent can be read at once.
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(card.tap());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void readsTheCardFaceWithThePinAndReturnsItWithItsHmac() throws Exception {
        SimulatedCard card = new SimulatedCard();
        Intent start = new Intent().putExtra("randomNum", "5F3A9C");
        Intent result = readCardFace(start, "1234", card);

        assertEquals("0", result.getStringExtra("result"));
        assertEquals(card.holder.name, result.getStringExtra("name"));
        assertEquals(card.holder.address, result.getStringExtra("address"));
        assertEquals(card.holder.birthDate, result.getStringExtra("birthday"));
        assertEquals(card.holder.gender, result.getStringExtra("sex"));
        // The certificate is returned as upper-case hex here, not as Base64 as in the portal's
        // other flows.
        String certHex = HexFormat.of().withUpperCase().formatHex(card.authCert);
        assertEquals(certHex, result.getStringExtra("authCert"));
        // the page's verifier recomputes the HMAC over the values, the certificate and its own random number
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC input is the fields joined with no separators in this order, with the caller's
        // randomNum last: name, address, birth date, gender, certificate hex, then "5F3A9C".
        String signed = card.holder.name + card.holder.address + card.holder.birthDate + card.holder.gender
                + certHex + "5F3A9C";
        assertEquals(HexFormat.of().withUpperCase().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))),
                result.getStringExtra("hash"));
    }

    @Test
    public void aWrongPinEndsWithItsCodeAndTheLastTryWithTheLockCode() {
        SimulatedCard card = new SimulatedCard();
        // A wrong PIN ends the read with result "2" and an empty name, and the card is left with 2
        // tries.
        Intent wrong = readCardFace(new Intent().putExtra("randomNum", "00"), "9999", card);
        assertEquals("2", wrong.getStringExtra("result"));
        assertEquals("", wrong.getStringExtra("name"));
        assertEquals(2, card.retries(SimulatedCard.CARD_FACE_PIN));

        // With the try count set to 0, even the right PIN gives "3"; no randomNum extra is needed
        // to reach that code.
        card.setRetries(SimulatedCard.CARD_FACE_PIN, 0);
        assertEquals("3", readCardFace(new Intent(), "1234", card).getStringExtra("result"));
    }
}
