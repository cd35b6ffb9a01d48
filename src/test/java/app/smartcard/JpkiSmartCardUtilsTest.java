/*
 * Runs the card library against a simulated card tapped onto the card reader. Before each test a
 * screen is set up, a new reader is made, the card's tag is set and a connection is opened; after
 * each test the card is disconnected. The tests cover certificate reads, where the signing
 * certificate needs the signing PIN first, and signatures from each key checked against the
 * matching certificate. They also cover PIN retry and lock errors, and how status words and a
 * removed card turn into JpkiException codes.
 */
package app.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ui.JpkiException;
import app.ui.ScreenActivity;
import jp.go.pelvevo.mobile.Phone;
import jpki.util.JpkiUtil;
import standin.card.SimulatedCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The card jobs through CardReader and JpkiSmartCardUtils, with the stand-in card held to the reader. */
@RunWith(RobolectricTestRunner.class)
public class JpkiSmartCardUtilsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from the card's defaults even
     * though tests change its retries or remove it.
     */
    private final SimulatedCard card = new SimulatedCard();

    @Before
    public void holdCard() {
        Robolectric.buildActivity(ScreenActivity.class).setup();
        Phone.newCardReader();
        // The tag from tapping the card must be set before connect, which has nothing to reach
        // without it.
        CardReader.instance.setTag(card.tap());
        assertTrue(JpkiSmartCardUtils.connect());
    }

    @After
    public void release() {
        JpkiSmartCardUtils.disconnect();
    }

    @Test
    public void authCertificateWithoutPinSigningCertificateOnlyAfterSigningPin() throws JpkiException {
        JpkiSmartCardUtils.activateApp(1);
        // Certificate 2, the one the authentication PIN unlocks, reads with no PIN given and
        // matches the card's bytes.
        assertArrayEquals(card.authCert, JpkiSmartCardUtils.loadCert(2, 1));

        assertFalse(JpkiSmartCardUtils.getLoginStatus(1));
        // Before the signing PIN is given, reading certificate 1 is refused, with status word 6982
        // as the sub code.
        JpkiException refused = assertThrows(JpkiException.class, () -> JpkiSmartCardUtils.loadCert(1, 1));
        assertEquals(0x6982, refused.subCode);
        // typed in lower case: the card holds the PIN upper-cased
        JpkiSmartCardUtils.login(1, SimulatedCard.DEFAULT_SIGN_PIN.toLowerCase().toCharArray());
        assertTrue(JpkiSmartCardUtils.getLoginStatus(1));
        assertArrayEquals(card.signCert, JpkiSmartCardUtils.loadCert(1, 1));
    }

    @Test
    public void signatureOfEachKeyVerifiesAgainstItsCertificate() throws JpkiException {
        JpkiSmartCardUtils.activateApp(1);
        // The bytes use the platform's default charset, but signing and verifying get the same
        // array, so the charset does not change the result.
        byte[] data = "申請データ".getBytes();

        JpkiSmartCardUtils.login(1, SimulatedCard.DEFAULT_SIGN_PIN.toCharArray());
        // The signing key is usable only after login(1, ...); the same mechanism value goes to
        // signing and to verify.
        byte[] signature = JpkiUtil.signWithMechanism(0x800C, data);
        assertTrue(JpkiUtil.verify(0x800C, JpkiSmartCardUtils.getPubKey(card.signCert), data, signature));

        // The authentication key needs its own PIN, slot 2, before authSign.
        JpkiSmartCardUtils.login(2, SimulatedCard.DEFAULT_PIN.toCharArray());
        byte[] authSignature = JpkiUtil.authSign(0x800C, data);
        assertTrue(JpkiUtil.verify(0x800C, JpkiSmartCardUtils.getPubKey(card.authCert), data, authSignature));
        // Checked against the signing certificate, the authentication signature fails, so the two
        // keys are shown to differ.
        assertFalse(JpkiUtil.verify(0x800C, JpkiSmartCardUtils.getPubKey(card.signCert), data, authSignature));
    }

    @Test
    public void wrongPinReportsTheRetriesLeftAndALockedPinIsLocked() throws JpkiException {
        JpkiSmartCardUtils.activateApp(1);
        // A wrong PIN throws major 63, and the message ends with the status word. Under ISO
        // 7816-4, 63C2 means two tries are left.
        JpkiException wrong = assertThrows(JpkiException.class, () -> JpkiSmartCardUtils.login(2, "9999".toCharArray()));
        assertEquals(63, wrong.majorCode);
        assertTrue(wrong.getMessage(), wrong.getMessage().endsWith("(63C2)"));

        // With one retry set, the next wrong PIN uses it up and the code becomes 64.
        card.setRetries(SimulatedCard.AUTH_PIN, 1);
        JpkiException last = assertThrows(JpkiException.class, () -> JpkiSmartCardUtils.login(2, "9999".toCharArray()));
        assertEquals(64, last.majorCode);
        // Once the PIN is locked even the right PIN fails, with major 64 and status word 6984.
        JpkiException locked = assertThrows(JpkiException.class,
                () -> JpkiSmartCardUtils.login(2, SimulatedCard.DEFAULT_PIN.toCharArray()));
        assertEquals(64, locked.majorCode);
        assertTrue(locked.getMessage(), locked.getMessage().endsWith("(6984)"));
    }

    @Test
    public void statusWordsAndALostCard() throws JpkiException {
        // 9000 with no data: null
        assertNull(JpkiSmartCardUtils.transmit((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C,
                JpkiSmartCardUtils.JPKI_AP_AID, 0));
        // VERIFY without a PIN asks the state: 63C3, not yet verified
        assertEquals(63, assertThrows(JpkiException.class, () -> JpkiSmartCardUtils.login(2, null)).majorCode);
        // any other status word: major 62 with the status word as sub code
        JpkiException missing = assertThrows(JpkiException.class, () -> JpkiSmartCardUtils.selectFile(new byte[] {0x00, 0x55}));
        assertEquals(62, missing.majorCode);
        assertEquals(0x6A82, missing.subCode);

        // After removal, the next card job fails with major 9 and the reader no longer holds a
        // card.
        card.remove();
        JpkiException lost = assertThrows(JpkiException.class, JpkiSmartCardUtils::getTokenInfo);
        assertEquals(9, lost.majorCode);
        assertFalse(CardReader.instance.isCardSet());

        // held to the reader again, the card connects anew
        CardReader.instance.setTag(card.tap());
        // A new tag leaves the reader unconnected until connect is called.
        assertFalse(CardReader.instance.isConnected());
        assertTrue(JpkiSmartCardUtils.connect());
        // activateApp working again shows the new connection is usable.
        JpkiSmartCardUtils.activateApp(1);
    }
}
