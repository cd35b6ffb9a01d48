package standin.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card stand-in answers the byte sequences the app sends (notes 04 (a)) through IsoDep. */
@RunWith(RobolectricTestRunner.class)
public class SimulatedCardTest {
    private final SimulatedCard card = new SimulatedCard();

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String send(IsoDep isoDep, String apdu) throws Exception {
        return CardPki.hex(isoDep.transceive(bytes(apdu)));
    }

    private IsoDep connect() throws Exception {
        IsoDep isoDep = IsoDep.get(card.tap());
        isoDep.connect();
        return isoDep;
    }

    @Test
    public void passwordChangeTraces() throws Exception {
        IsoDep isoDep = connect();
        assertEquals("6A82", send(isoDep, "00A4020C020006"));
        assertEquals("9000", send(isoDep, "00A4040C0AD392F000260100000001"));
        assertEquals("9000", send(isoDep, "00A4020C020006"));
        assertEquals(CardPki.hex(SimulatedCard.TOKEN_INFO) + "9000", send(isoDep, "00B0000020"));
        assertEquals("9000", send(isoDep, "00A4020C020018"));
        assertEquals("9000", send(isoDep, "002000800431323334"));
        assertEquals("9000", send(isoDep, "002401800435363738"));
        assertEquals("63C2", send(isoDep, "002000800431323334"));
        assertEquals("9000", send(isoDep, "002000800435363738"));

        assertEquals("9000", send(isoDep, "00A4040C0AD3921000310001010100"));
        assertEquals("9000", send(isoDep, "00A4020C02001C"));
        assertEquals("63C2", send(isoDep, "002000800439393939"));
        assertEquals("9000", send(isoDep, "002000800431323334"));
        assertEquals("9000", send(isoDep, "803200800435363738"));
        assertEquals("5678", card.pin(SimulatedCard.JUKI_PIN));

        card.remove();
        assertThrows(TagLostException.class, () -> isoDep.transceive(bytes("00A4020C020006")));
    }

    @Test
    public void signingCertificateAndSignatureAfterSigningPin() throws Exception {
        IsoDep isoDep = connect();
        send(isoDep, "00A4040C0AD392F000260100000001");
        assertEquals("9000", send(isoDep, "00A4020C020001"));
        assertEquals("6982", send(isoDep, "00B0000001"));
        assertEquals("9000", send(isoDep, "00A4020C02001B"));
        assertEquals("63C4", send(isoDep, "0020008006585858585858"));
        assertEquals("63C4", send(isoDep, "00200080"));
        assertEquals("9000", send(isoDep, "0020008006" + CardPki.hex(SimulatedCard.DEFAULT_SIGN_PIN.getBytes())));

        send(isoDep, "00A4020C020001");
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        for (int offset = 0; offset < card.signCert.length; offset += 255) {
            int le = Math.min(255, card.signCert.length - offset);
            String reply = send(isoDep, String.format("00B0%04X%02X", offset, le));
            assertTrue(reply.endsWith("9000"));
            cert.writeBytes(bytes(reply.substring(0, reply.length() - 4)));
        }
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.toByteArray()));
        x509.verify(card.pki.signCaCert.getPublicKey());

        byte[] message = "署名対象".getBytes("UTF-8");
        String digestInfo = "3031300D060960864801650304020105000420"
                + CardPki.hex(MessageDigest.getInstance("SHA-256").digest(message));
        assertEquals("9000", send(isoDep, "00A4020C02001A"));
        String reply = send(isoDep, "802A008033" + digestInfo + "00");
        assertEquals(256 * 2 + 4, reply.length());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509.getPublicKey());
        verifier.update(message);
        assertTrue(verifier.verify(Arrays.copyOf(bytes(reply), 256)));

        assertEquals("9000", send(isoDep, "00A4020C020017"));
        assertEquals("6982", send(isoDep, "802A008033" + digestInfo + "00"));
    }
}
