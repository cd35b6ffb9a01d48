package jp.go.pelvevo.mobile.certview;

import static jp.go.pelvevo.mobile.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import standin.card.CardPki;
import standin.ocsp.OcspResponder;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElviRioOtherActivityTest extends CertScreenRun {
    private static final BigInteger SERIAL = BigInteger.valueOf(0x5eed);

    /** A server certificate of an issuer outside JPKI: the screen's "other" kind. */
    private static byte[] serverCertificate() throws Exception {
        // This key pair only signs the certificate and gives the authority key identifier; no
        // issuer certificate is built.
        KeyPair issuer = CardPki.newKeyPair();
        // Subject and issuer names lie outside the card's PKI, and validity runs from one day back
        // to 365 days ahead, so the certificate is current when the test runs.
        return new JcaX509v3CertificateBuilder(new X500Name("C=JP,O=Example Trust,CN=Example Server CA"), SERIAL,
                CardPki.daysFromNow(-1), CardPki.daysFromNow(365), new X500Name("C=JP,O=Example,CN=www.example.jp"), CardPki.newKeyPair().getPublic())
                .addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.getPublic()))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())).getEncoded();
    }

    /** The screen itself; Robolectric makes no pending results, so the one asked for is answered as Android would. */
    public static class OtherScreen extends ElviRioOtherActivity {
        @Override
        public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // The result is posted to the main looper rather than delivered at once, so it arrives
            // after the screen has finished asking for it; it carries result code 0 and the
            // request's own data.
            new Handler(getMainLooper()).post(() -> onActivityResult(requestCode, 0, data));
            // A real PendingIntent is still returned so the caller gets an object back;
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets.
            return PendingIntent.getBroadcast(this, requestCode, data, PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /** The menu's start: the file list of the app's files directory, where the file is picked. */
    private ElviRioOtherActivity openFile(String name, byte[] content) throws Exception {
        // The file is written into the external files directory, which is the folder the file list
        // opens on.
        Files.write(new File(app.getExternalFilesDir(null), name).toPath(), content);
        // The execAppli extra of 0 opens the screen at its file list, which is the latest
        // AlertDialog Robolectric recorded.
        ElviRioOtherActivity screen = open(OtherScreen.class, new Intent().putExtra("execAppli", 0));
        AlertDialog files = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(files).getView();
        // ".." first, then the file
        list.performItemClick(null, 1, 1);
        // Picking the file loads the certificate; drive answers whatever that starts.
        drive(screen);
        return screen;
    }

    @Test
    public void opensACertificateFileAndItsConfirmButtonReportsTheValidationServersStatus() throws Exception {
        ElviRioOtherActivity screen = openFile("server.cer", serverCertificate());
        assertEquals(app.getString(R.string.title_cert_other), text(screen, R.id.view_cert_content_title));
        assertEquals(app.getString(R.string.button_verify), ((Button) screen.findViewById(R.id.cert_view_confirm_but)).getText().toString());
        List<String> rows = rows(screen, R.id.listViewCertificateView);
        assertTrue(rows.get(0), rows.get(0).contains("CN=www.example.jp"));
        assertTrue(rows.get(3), rows.get(3).contains("CN=Example Server CA"));
        screenshot(screen, "other-cert");

        // Three presses against three server answers: good, revoked, then an OCSP response status
        // of internal error in place of any certificate status.
        cvs.setStatus(SERIAL, OcspResponder.GOOD);
        confirm(screen);
        cvs.setStatus(SERIAL, OcspResponder.REVOKED);
        confirm(screen);
        cvs.setResponseStatus(OCSPRespBuilder.INTERNAL_ERROR);
        confirm(screen);
        // Each press yields one result-screen message, in order: success, the error text with its
        // code, then the failure text with its code.
        assertEquals(List.of(app.getString(R.string.jpki_msg_confirm_success),
                String.format(app.getString(R.string.jpki_msg_confirm_error), 100203),
                String.format(app.getString(R.string.jpki_msg_confirm_fail), 400002)), results);
        // After the failed check the screen also keeps the last message in its warning text.
        assertEquals(results.get(2), text(screen, R.id.warn_text));
    }

    private void confirm(ElviRioOtherActivity screen) {
        // Pressing confirm only starts the check; drive answers the result screen so that its
        // message lands in results.
        screen.findViewById(R.id.cert_view_confirm_but).performClick();
        drive(screen);
    }

    @Test
    public void aUserCertificateFilesConfirmButtonReportsTheOnlineServersStatus() throws Exception {
        ElviRioOtherActivity screen = openFile("sign.cer", card.signCert);
        assertEquals(app.getString(R.string.title_cert_usersign), text(screen, R.id.view_cert_content_title));

        // The first press is with the certificate unmarked, the second after marking its serial
        // (read from the DER) revoked, and the third with the server closed so the check cannot
        // reach it.
        confirm(screen);
        online.markRevoked(((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(card.signCert))).getSerialNumber());
        confirm(screen);
        online.close();
        confirm(screen);
        // 706: the server's time could not be had; shown with its prefix 300
        assertEquals(List.of(app.getString(R.string.cert_view_confirm_result_ok),
                app.getString(R.string.cert_view_confirm_result_done_revoke),
                String.format(app.getString(R.string.cert_view_confirm_result_failed_get), "300706")), results);
    }

    @Test
    public void anUnreadableFileShowsTheErrorDialogWhichClosesTheScreen() throws Exception {
        ElviRioOtherActivity screen = openFile("broken.cer", "not a certificate".getBytes());
        // The error dialog is a DialogFragment, so it is found by its fragment tag and not through
        // ShadowAlertDialog.
        DialogFragment error = (DialogFragment) screen.getFragmentManager().findFragmentByTag("VIEW_CERT");
        Dialog dialog = error.getDialog();
        // error 55 (FAILED_CERT_DECODE_VIEWCERT), shown as E0054
        assertEquals("E0054", ((TextView) dialog.findViewById(R.id.error_code_txt)).getText().toString());

        // OK dismisses the dialog; idle runs the dismissal, then drive lets the screen finish.
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        drive(screen);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void throughTheIntentApiItShowsTheCallersCertificateAndConfirmsIt() throws Exception {
        // The status is set before the request so the later confirm sees GOOD.
        cvs.setStatus(SERIAL, OcspResponder.GOOD);
        byte[] cert = serverCertificate();
        // The API screen gets the caller's certificate in the cert extra along with a command
        // type, and must pass both on to the viewer.
        JPKIIntentActivity api = Robolectric.buildActivity(JPKIIntentActivity.class, new Intent(app, JPKIIntentActivity.class)
                .putExtra("command_type", 16789505).putExtra("cert", cert)).setup().get();
        idle();
        // Robolectric starts nothing itself, so the started-for-result intent is taken and the
        // viewer is built from it by hand.
        ShadowActivity.IntentForResult viewer = shadowOf(api).getNextStartedActivityForResult();
        assertEquals("jp.go.pelvevo.mobile.certview.ElviRioOtherActivity", viewer.intent.getComponent().getClassName());
        assertEquals(16, viewer.requestCode);
        assertEquals(16789505, viewer.intent.getIntExtra("command_type", 0));
        assertArrayEquals(cert, viewer.intent.getByteArrayExtra("cert"));
        // The plain screen class is used here, because no file pick needs a pending result.
        ElviRioOtherActivity screen = Robolectric.buildActivity(ElviRioOtherActivity.class, viewer.intent).setup().get();
        assertTrue(rows(screen, R.id.listViewCertificateView).get(0).contains("CN=www.example.jp"));

        confirm(screen);
        assertEquals(List.of(app.getString(R.string.jpki_msg_confirm_success)), results);
        screen.findViewById(R.id.cert_view_close).performClick();
        // The viewer's result code is fed back to the API screen as the system would on close; the
        // API screen must then end with 0.
        shadowOf(api).receiveResult(viewer.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(0, shadowOf(api).getResultCode());
    }
}
