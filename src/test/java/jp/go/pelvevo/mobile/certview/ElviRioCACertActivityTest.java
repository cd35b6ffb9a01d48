/*
 * Reads both CA certificates off the simulated card through the CA screen, once for each
 * certificate type. It checks the bytes the screen holds, the title, the rows listed, the hidden
 * confirm button and that the card session has ended. The chooser's answer comes from certType,
 * which the base run's user reads each time the type screen opens.
 */
package jp.go.pelvevo.mobile.certview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElviRioCACertActivityTest extends CertScreenRun {

    @Test
    public void showsTheSigningAndTheAuthenticationCaCertificate() throws Exception {
        // Type 1 makes the type chooser check the signing radio, so the screen reads the signing
        // CA certificate.
        certType = 1;
        ElviRioCACertActivity sign = open(ElviRioCACertActivity.class, new Intent());
        assertArrayEquals(card.pki.signCaCert.getEncoded(), sign.certData);
        assertEquals(app.getString(R.string.title_cert_ca), text(sign, R.id.view_cert_content_title));
        List<String> rows = rows(sign, R.id.listViewCertificateView);
        assertTrue(rows.get(0), rows.get(0).contains("OU=Simulated Signing CA"));
        assertTrue(rows.get(4), rows.get(4).startsWith("sha256フィンガープリント="));
        // The CA screen offers no confirmation, so its button stays gone.
        assertEquals(View.GONE, sign.findViewById(R.id.cert_view_confirm_but).getVisibility());
        // the card session ended once the certificate was shown
        assertFalse(CardReader.instance.isCardSet());
        screenshot(sign, "ca-cert-sign");

        // Setting the field before the second open is enough, since the same user object reads it
        // when the new chooser opens.
        certType = 2;
        ElviRioCACertActivity auth = open(ElviRioCACertActivity.class, new Intent());
        assertArrayEquals(card.pki.authCaCert.getEncoded(), auth.certData);
        assertEquals(app.getString(R.string.title_cert_ca_sign_verify), text(auth, R.id.view_cert_content_title));
        assertTrue(rows(auth, R.id.listViewCertificateView).get(0).contains("OU=Simulated Authentication CA"));
    }
}
