package jp.go.pelvevo.mobile.revoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import app.nfc.JpkiUtil;
import app.smartcard.CardReader;
import app.ui.JpkiFormatUtil;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentService;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import standin.card.SimulatedCard;
import standin.online.ReceptionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The revocation from its start screen to its end screen, as a user goes through it: the Intent
 * API screens with their card-set and PIN screens answer as the user and the stand-in card would,
 * and the revocation goes to the reception server stand-in the settings file names.
 */
@RunWith(RobolectricTestRunner.class)
public class RevokeFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedCard card = new SimulatedCard();
    private ShadowNfcAdapter nfc;
    private ReceptionServer online;
    /** The PINs the signing PIN screens get in turn ("" presses cancel); then the card's PIN. */
    private final Deque<String> signPins = new ArrayDeque<>();
    /** The running screens, newest first, with the requests they were started for. */
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private final List<String> opened = new ArrayList<>();

    @Before
    public void cardServiceAndServer() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfc.setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        online = new ReceptionServer(card.pki.signCaCert, card.pki.authCaCert);
        try (FileWriter writer = new FileWriter(new File(app.getDir("jpki", Context.MODE_PRIVATE), "jpki.properties"))) {
            writer.write("ONLINE_URL=" + online.getUrl() + "\nPROXY_HOST=\n");
        }
        JPKIPropertyFileManager.getInstance().initSetting(app);
        CardReader.instance = null;
        JPKIIntentActivity.pendingException = null;
        JPKIIntentService service = Robolectric.buildService(JPKIIntentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JPKIIntentService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        online.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens what the newest screen starts and hands back the results of those that finish, until one waits for the user. */
    private Activity settle() {
        while (true) {
            idle();
            Activity top = screens.peek();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                requests.push(next);
                screens.push(open(next.intent));
            } else if (top.isFinishing() && screens.size() > 1) {
                screens.pop();
                shadowOf(screens.peek()).receiveResult(requests.pop().intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } else {
                return top;
            }
        }
    }

    /** The card-set screen gets the card; a PIN screen gets its PIN. */
    private Activity open(Intent started) {
        opened.add(started.getComponent().getClassName());
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity screen = controller.get();
        if (screen instanceof ICCardSetActivity) {
            Intent delivered = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
            delivered.fillIn(card.tapIntent(), 0);
            controller.newIntent(delivered);
        } else if (screen instanceof PasswordConfirmActivity) {
            String pin = started.getIntExtra("passwordType", 2) == 2 ? SimulatedCard.DEFAULT_PIN
                    : signPins.isEmpty() ? SimulatedCard.DEFAULT_SIGN_PIN : signPins.poll();
            ((EditText) screen.findViewById(R.id.MyPasswordEditTextPassword)).setText(pin);
            screen.findViewById(pin.isEmpty() ? R.id.MyPasswordButtonCancel : R.id.MyPasswordButtonOk).performClick();
        }
        return screen;
    }

    private Activity click(int viewId) {
        screens.peek().findViewById(viewId).performClick();
        return settle();
    }

    /** The OK of the dialog the newest screen shows under this tag. */
    private Activity ok(String tag) {
        DialogFragment dialog = (DialogFragment) screens.peek().getFragmentManager().findFragmentByTag(tag);
        dialog.dismiss();
        ((app.ui.JpkiBaseActivity) screens.peek()).onActivityResult(dialog.getArguments().getInt("requestCode"), 0, new Intent().putExtra("result", true));
        return settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static BigInteger serial(byte[] der) throws Exception {
        return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))).getSerialNumber();
    }

    /** From the start screen through the choice of the certificate (1 signing, 2 authentication) to its revocation screen. */
    private Activity start(int certType) {
        screens.push(Robolectric.buildActivity(RevokeStartActivity.class).setup().get());
        assertTrue(click(R.id.button_bottom) instanceof ICCardSetOrderActivity);
        Activity choice = click(R.id.button_bottom);
        ((RadioGroup) choice.findViewById(R.id.certif_radio)).check(certType == 1 ? R.id.certif_radio_USER2 : R.id.certif_radio_USER);
        Activity next = click(R.id.cert_separate_button);
        if (certType == 1) {
            assertTrue(next instanceof CreateRevokeSignActivity);
            next = click(R.id.button_bottom);
        }
        return next;
    }

    /** The revocation screen makes the signed request, the send screen sends it after its question. */
    private Activity send(Activity revocation) {
        Activity send = click(R.id.button_bottom);
        assertEquals(revocation instanceof RevokeAuthActivity ? SendRevokeAuthActivity.class : SendRevokeSignActivity.class, send.getClass());
        send.findViewById(R.id.button_bottom).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_submit_revoke), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_view));
        return ok("SEND");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void revokesTheAuthenticationCertificateScreenByScreen() throws Exception {
        Activity revocation = start(2);
        String serialNumber = JpkiFormatUtil.getSerialNumber2(card.authCert);
        assertEquals(serialNumber, text(revocation, R.id.textView_serialNumber));

        Activity end = send(revocation);
        assertTrue(end instanceof RevokeAuthEndActivity);
        assertEquals(app.getString(R.string.revoke_auth_end_success_message), text(end, R.id.textView_result));
        assertEquals(serialNumber, text(end, R.id.textView_serialNumber));
        assertEquals(View.GONE, end.findViewById(R.id.textView_applyDate).getVisibility());
        assertTrue(online.isRevoked(serial(card.authCert)));
        assertFalse(online.isRevoked(serial(card.signCert)));

        // closing the end screen closes every screen of the revocation
        click(R.id.button_bottom);
        assertEquals(1, screens.size());
        assertTrue(screens.peek().isFinishing());
    }

    @Test
    public void revokesTheSigningCertificateScreenByScreen() throws Exception {
        Activity revocation = start(1);
        assertTrue(revocation instanceof RevokeSignActivity);
        assertEquals(card.holder.name, text(revocation, R.id.textView_name));
        assertEquals("女", text(revocation, R.id.textView_gender));
        assertEquals(card.holder.address, text(revocation, R.id.textView_address));

        Activity end = send(revocation);
        assertTrue(end instanceof RevokeSignEndActivity);
        assertEquals(app.getString(R.string.revoke_sign_end_success_message), text(end, R.id.textView_result));
        assertEquals(card.holder.name, text(end, R.id.textView_name));
        assertTrue(online.isRevoked(serial(card.signCert)));
        assertFalse(online.isRevoked(serial(card.authCert)));
    }

    @Test
    public void revokingARevokedCertificateShowsTheServersErrorText() throws Exception {
        online.markRevoked(serial(card.authCert));
        Activity end = send(start(2));
        assertEquals(app.getString(R.string.jpki_server_revoked_error_str) + "(607)\n\n" + app.getString(R.string.revoke_error_msg4),
                text(end, R.id.textView_result));
        assertEquals(R.string.revoke_title_error, ((RevokeAuthEndActivity) end).titleBarId);
        assertTrue(text(end, R.id.textView_applyDate), text(end, R.id.textView_applyDate)
                .matches(app.getString(R.string.text_label_apply_date_time) + "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aWrongPinStopsTheRevocationWithItsMessage() throws Exception {
        Activity revocation = start(2);
        signPins.add("WRONG1");
        signPins.add("");
        Activity intentScreen = click(R.id.button_bottom);
        assertTrue(intentScreen instanceof JPKIIntentActivity);
        assertEquals(JpkiUtil.getMessageText(63), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.error_message_txt));
        assertEquals(4, card.retries(SimulatedCard.SIGN_PIN));

        // OK asks for the PIN again, which the user cancels: back on the revocation screen, nothing sent
        assertEquals(revocation, ok("INTENT"));
        assertFalse(opened.contains(SendRevokeAuthActivity.class.getName()));
        assertFalse(online.isRevoked(serial(card.authCert)));
    }
}
