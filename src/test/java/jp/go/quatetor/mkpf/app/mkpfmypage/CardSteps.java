package jp.go.quatetor.mkpf.app.mkpfmypage;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.PhoneUser;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.ICCardStartActivity;
import standin.card.SimulatedCard;

/**
 * The person and the phone in the portal's card steps: the IC card start screen's start button, the Intent API's
 * 4-digit PIN screen and the card held to the phone, each answered the way a person does it.
 */
public final class CardSteps extends PhoneUser {

    public CardSteps() {
        super(new SimulatedCard());
        Phone.nfcOn();
        Phone.bindIntentService();
    }

    @Override
    protected void answer(Activity screen) {
        if (screen instanceof ICCardStartActivity) {
            screen.findViewById(R.id.start_button).performClick();
        }
    }

    /** Whether a Base64 signature the page got verifies over the text with the Base64 certificate's key. */
    public static boolean verifies(String certificate, String text, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))).getPublicKey());
        verifier.update(text.getBytes());
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
