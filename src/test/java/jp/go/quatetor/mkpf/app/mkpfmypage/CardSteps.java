package jp.go.quatetor.mkpf.app.mkpfmypage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.common.MkpfPasswordActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentService;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.ICCardStartActivity;
import standin.card.SimulatedCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The person and the phone in the portal's card steps: the IC card start screen's start button, the Intent API's
 * 4-digit PIN screen and the card held to the phone, each answered the way a person does it.
 */
public final class CardSteps {
    public final SimulatedCard card = new SimulatedCard();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNfcAdapter nfc;

    public CardSteps() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfc.setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CardReader.instance = null;
        JPKIIntentActivity.pendingException = null;
        JPKIIntentService service = Robolectric.buildService(JPKIIntentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JPKIIntentService.class),
                service.onBind(null));
    }

    /** Answers every screen the caller starts for a result until it starts none. */
    public void run(Activity caller) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            Activity screen = answer(next.intent);
            shadowOf(caller).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity answer(Intent started) {
        String name = started.getComponent().getClassName();
        if (name.equals(ICCardStartActivity.class.getName())) {
            ICCardStartActivity start = Robolectric.buildActivity(ICCardStartActivity.class, started).setup().get();
            start.findViewById(jp.go.quatetor.mkpf.app.mkpfmypage.R.id.start_button).performClick();
            return start;
        }
        if (name.equals(ICCardSetActivity.class.getName())) {
            ActivityController<ICCardSetActivity> set = Robolectric.buildActivity(ICCardSetActivity.class, started).setup();
            Intent delivered = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
            delivered.fillIn(card.tapIntent(), 0);
            set.newIntent(delivered);
            return set.get();
        }
        if (name.equals(MkpfPasswordActivity.class.getName())) {
            MkpfPasswordActivity pin = Robolectric.buildActivity(MkpfPasswordActivity.class, started).setup().get();
            ((EditText) pin.findViewById(R.id.MyPasswordEditTextPassword)).setText(SimulatedCard.DEFAULT_PIN);
            pin.findViewById(R.id.MyPasswordButtonOk).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return pin;
        }
        // the Intent API, named by class as the portal names it
        started.setComponent(new ComponentName(app, JPKIIntentActivity.class));
        JPKIIntentActivity api = Robolectric.buildActivity(JPKIIntentActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        run(api);
        return api;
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
