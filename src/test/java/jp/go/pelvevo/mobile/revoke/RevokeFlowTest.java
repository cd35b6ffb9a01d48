package jp.go.pelvevo.mobile.revoke;

import static jp.go.pelvevo.mobile.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Deque;
import java.util.List;

import app.nfc.JpkiUtil;
import app.ui.JpkiFormatUtil;
import jp.go.pelvevo.mobile.PhoneUser;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.Servers;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import standin.card.SimulatedCard;
import standin.online.ReceptionServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The revocation from its start screen to its end screen, as a user goes through it: the Intent
 * API screens with their card-set and PIN screens answer as the user and the stand-in card would,
 * and the revocation goes to the reception server stand-in the settings file names.
 */
@RunWith(RobolectricTestRunner.class)
public class RevokeFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedCard card = new SimulatedCard();
    /** The user goes through the screens; the card-set and PIN screens get the card and the PINs. */
    private final PhoneUser user = new PhoneUser(card);
    /** The PINs the signing PIN screens get in turn ("" presses cancel); then the card's PIN. */
    private final Deque<String> signPins = user.signPins;
    /** The running screens, newest first. */
    private final Deque<Activity> screens = user.screens;
    private final List<String> opened = user.opened;
    /** The servers the settings name, and the Intent API's service. */
    @Rule
    public final Servers servers = new Servers(card);
    private final ReceptionServer online = servers.online;

    private Activity click(int viewId) {
        screens.peek().findViewById(viewId).performClick();
        return user.settle();
    }

    /** The OK of the dialog the newest screen shows under this tag. */
    private Activity ok(String tag) {
        DialogFragment dialog = (DialogFragment) screens.peek().getFragmentManager().findFragmentByTag(tag);
        dialog.dismiss();
        ((app.ui.JpkiBaseActivity) screens.peek()).onActivityResult(dialog.getArguments().getInt("requestCode"), 0, new Intent().putExtra("result", true));
        return user.settle();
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
