/*
 * Runs the user-certificate screen on the simulated card: the authentication certificate read
 * without a PIN, the signing certificate read after the PIN screen, export to a chosen folder in
 * three forms, and the help and close buttons. It also reads back the history file the screen
 * writes under the app's private jpki directory. It checks that file's first line and the first
 * record's fields against the certificate itself.
 */
package jp.go.pelvevo.mobile.certview;

import static jp.go.pelvevo.mobile.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElviRioUserCertActivityTest extends CertScreenRun {

    /**
     * Parses DER bytes with the platform's X.509 factory, so the serial and expiry can be compared
     * with what the screen recorded.
     */
    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private List<String> history() throws Exception {
        // The history is read as text lines from jpki.dc_list in the app's private jpki directory.
        return Files.readAllLines(new File(app.getDir("jpki", Context.MODE_PRIVATE), "jpki.dc_list").toPath());
    }

    @Test
    public void readsTheAuthenticationCertificateWithoutPinShowsBothTabsAndRecordsIt() throws Exception {
        // With certType left at 2 the chooser picks authentication, which needs no PIN, so the PIN
        // screen must not appear among the opened screens.
        ElviRioUserCertActivity screen = open(ElviRioUserCertActivity.class, new Intent());

        assertArrayEquals(card.authCert, screen.certData);
        assertFalse(opened.contains(PasswordConfirmActivity.class.getName()));
        assertEquals(app.getString(R.string.title_cert_userauth), text(screen, R.id.view_cert_content_title));
        List<String> basic = rows(screen, R.id.listViewCertificateView);
        // The basic tab lists four rows, with the subject first and the issuer fourth.
        assertEquals(4, basic.size());
        assertTrue(basic.get(0), basic.get(0).startsWith("主体者=") && basic.get(0).contains("CN="));
        assertTrue(basic.get(3), basic.get(3).startsWith("発行者=") && basic.get(3).contains("OU=Simulated Authentication CA"));
        screenshot(screen, "user-cert-basic");

        // The detail tab fills a second list view; idle lets the tab change run before its rows
        // are read.
        screen.findViewById(R.id.cert_view_tab_detail).performClick();
        idle();
        List<String> detail = rows(screen, R.id.listViewCertificate);
        assertTrue(detail.get(0), detail.get(0).startsWith("sha256フィンガープリント="));
        assertTrue(detail.toString(), detail.contains("バージョン=V3"));
        screenshot(screen, "user-cert-detail");

        // the history: reminder flag, then one record of the authentication certificate
        X509Certificate cert = certificate(card.authCert);
        // Today's date is taken in the JAPAN locale's format, and the record's date field is
        // compared by prefix only.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(new java.util.Date());
        List<String> lines = history();
        assertEquals("0", lines.get(0));
        String[] record = lines.get(1).split(",");
        // Record fields are: the type letter (A for authentication), the serial, the expiry date
        // and the record date.
        assertEquals("A", record[0]);
        // The serial is written as upper-case hex of BigInteger.toByteArray, so a leading 00 byte
        // appears when the top bit is set; for example, serial 0x80 gives "0080".
        assertEquals(HexFormat.of().withUpperCase().formatHex(cert.getSerialNumber().toByteArray()), record[1]);
        SimpleDateFormat japanDate = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        // Expiry is formatted in Tokyo time, so a notAfter near midnight UTC is expected on the
        // Tokyo date.
        japanDate.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(japanDate.format(cert.getNotAfter()), record[2]);
        assertTrue(record[3], record[3].startsWith(today));
    }

    @Test
    public void readsTheSigningCertificateAfterThePin() throws Exception {
        // Type 1 selects signing, which needs the signing PIN; the user enters it on the password
        // screen.
        certType = 1;
        ElviRioUserCertActivity screen = open(ElviRioUserCertActivity.class, new Intent());

        assertArrayEquals(card.signCert, screen.certData);
        assertTrue(opened.contains(PasswordConfirmActivity.class.getName()));
        assertEquals(app.getString(R.string.title_cert_usersign), text(screen, R.id.view_cert_content_title));
        List<String> basic = rows(screen, R.id.listViewCertificateView);
        // The signing certificate's basic tab shows the holder's name first, the address among its
        // rows, and the issuer by name only.
        assertEquals("氏名=" + card.holder.name, basic.get(0));
        assertTrue(basic.toString(), basic.contains("住所=" + card.holder.address));
        assertTrue(basic.toString(), basic.contains("発行者=Simulated Signing CA"));
        // The signing record starts with S.
        assertTrue(history().get(1).startsWith("S,"));
    }

    @Test
    public void exportsTheCertificateAsCerAndItsTabsAsTextIntoTheChosenFolder() throws Exception {
        // mkdirs must succeed, so the folder is new and empty; it is the folder the export's
        // dialog steps into.
        File folder = new File(app.getExternalFilesDir(null), "exports");
        assertTrue(folder.mkdirs());
        ElviRioUserCertActivity screen = open(ElviRioUserCertActivity.class, new Intent());

        // Three exports: the certificate as .cer, then the basic tab as text, then the detail tab
        // as text after switching tabs.
        export(screen, R.id.jpki_sign);
        fileFormat = R.id.jpki_auth;
        export(screen, R.id.jpki_auth);
        screen.findViewById(R.id.cert_view_tab_detail).performClick();
        idle();
        export(screen, R.id.jpki_auth);

        File[] files = folder.listFiles();
        // Sorting by path gives .cer, Basic, Detail, because after the shared CertUserAuth prefix
        // the digits sort before B and D.
        java.util.Arrays.sort(files);
        assertEquals(3, files.length);
        // Each name carries fourteen digits before its extension.
        assertTrue(files[0].getName(), files[0].getName().matches("CertUserAuth\\d{14}\\.cer"));
        assertArrayEquals(card.authCert, Files.readAllBytes(files[0].toPath()));
        assertTrue(files[1].getName(), files[1].getName().matches("CertUserAuthBasic\\d{14}\\.txt"));
        // The text exports are decoded as UTF-16, which takes the byte order from a leading BOM
        // when there is one.
        String basic = new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_16);
        assertTrue(basic, basic.startsWith("公的個人認証サービス　利用者の利用者証明用電子証明書　基本情報") && basic.contains("[発行者]"));
        assertTrue(files[2].getName(), files[2].getName().matches("CertUserAuthDetail\\d{14}\\.txt"));
        String detail = new String(Files.readAllBytes(files[2].toPath()), StandardCharsets.UTF_16);
        assertTrue(detail, detail.contains("[シリアル番号]") && detail.contains("[sha256フィンガープリント]"));
        // Each export ends on the result screen with the same completion message.
        assertEquals(List.of(app.getString(R.string.certview_output_edit_io_complete_message),
                app.getString(R.string.certview_output_edit_io_complete_message),
                app.getString(R.string.certview_output_edit_io_complete_message)), results);
    }

    @Test
    public void helpOpensTheUserCertificatePageAndCloseEndsTheSessionWithZero() {
        ElviRioUserCertActivity screen = open(ElviRioUserCertActivity.class, new Intent());
        // Help starts a VIEW intent for the user-certificate section of the online help;
        // Robolectric only records it.
        screen.findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.pelvevo.go.jp/download/howto_android/index.html#ee_cert", help.getDataString());

        // Close must finish with result 0 and end the card session.
        screen.findViewById(R.id.cert_view_close).performClick();
        drive(screen);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultCode());
        assertFalse(CardReader.instance.isCardSet());
    }

    /** Output button, the format chooser, then the folder dialog: into "exports", then save. */
    private void export(ElviRioUserCertActivity screen, int format) {
        // The format is set before pressing output, since the chooser reads the field when it
        // opens.
        fileFormat = format;
        screen.findViewById(R.id.cert_view_output_but).performClick();
        drive(screen);
        // The folder dialog starts in the app's external files directory.
        AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(folders).getView();
        // ".." first, then the folders of the app's files directory
        list.performItemClick(null, 1, 1);
        // idle lets the click open the next dialog, which now lists the exports folder.
        idle();
        AlertDialog exports = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(exports.isShowing());
        // The positive button saves into the folder the dialog shows; drive then answers the
        // result screen.
        exports.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive(screen);
    }
}
