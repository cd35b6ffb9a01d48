/*
 * Sends Intent commands to JPKIIntentActivity and checks the result code and reply extras of each.
 * The commands cover certificate reads, signatures over a message or a DigestInfo, signature
 * verification, the portal's login sequence, basic data, card type, certificate validity through
 * OCSP, signing-key status from the online server, and a PIN lock. run builds the activity for one
 * intent and hands it to PhoneUser, which records the class name of each screen it answers in
 * opened, so tests can assert which screens a command needed. The Servers rule is built with the
 * same card, and its OCSP responder and reception server are held as fields so tests can change
 * their answers between commands. Within one test, the card, the reader and what the service keeps
 * all carry over from one command to the next.
 */
package jp.go.pelvevo.mobile.intent;

import static jp.go.pelvevo.mobile.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;

import app.smartcard.CardReader;
import app.smartcard.JpkiSmartCardUtils;
import jp.go.pelvevo.mobile.PhoneUser;
import jp.go.pelvevo.mobile.Servers;
import jp.go.pelvevo.mobile.common.MkpfPasswordActivity;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import standin.card.CardPki;
import standin.card.SimulatedCard;
import standin.ocsp.OcspResponder;
import standin.online.ReceptionServer;

import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each Intent command as a caller sends it, through JPKIIntentActivity, its service and loader,
 * with the stand-in card and the stand-in servers the settings file names; the screens the
 * command opens (card set, PIN) are answered as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class JPKIIntentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedCard card = new SimulatedCard();
    /** The user answers the card-set and PIN screens the commands open. */
    private final PhoneUser user = new PhoneUser(card);
    /** Class names of the screens the commands opened, in order. */
    private final List<String> opened = user.opened;
    /** The servers the settings name, and the Intent API's service. */
    @Rule
    public final Servers servers = new Servers(card);
    /**
     * Tests set a certificate's status here by serial number, force an error response status, or
     * close the responder to make requests fail.
     */
    private final OcspResponder cvs = servers.cvs;
    /**
     * Tests mark a serial number revoked here or close the server to make it unreachable.
     */
    private final ReceptionServer online = servers.online;

    /** Sends one command, answers the screens it opens and returns the finished Intent API screen. */
    private JPKIIntentActivity run(Intent intent) {
        // An explicit component targets JPKIIntentActivity even when the intent also carries an
        // action, such as the launcher category the portal test uses.
        intent.setComponent(new ComponentName(app, JPKIIntentActivity.class));
        JPKIIntentActivity screen = Robolectric.buildActivity(JPKIIntentActivity.class, intent).setup().get();
        user.drive(screen);
        return screen;
    }

    private JPKIIntentActivity run(int commandType, Bundle extras) {
        // command_type is added after the bundle's extras, so it replaces any command_type the
        // bundle carries.
        return run(new Intent().putExtras(extras).putExtra("command_type", commandType));
    }

    /**
     * Reads the arguments in key/value pairs, so they must come in pairs. An Integer value goes in
     * with putInt and a String value with putString; any other value is cast to byte[]. For
     * example, bundle("alg_id", 1, "message", bytes) holds one int and one byte array.
     */
    private static Bundle bundle(Object... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                extras.putInt((String) keysAndValues[i], (Integer) value);
            } else if (value instanceof String) {
                extras.putString((String) keysAndValues[i], (String) value);
            } else {
                extras.putByteArray((String) keysAndValues[i], (byte[]) value);
            }
        }
        return extras;
    }

    private static int resultCode(Activity screen) {
        return shadowOf(screen).getResultCode();
    }

    private static Bundle reply(Activity screen) {
        // Returns the extras of the intent the screen set as its result; every reply the tests
        // read comes from here.
        return shadowOf(screen).getResultIntent().getExtras();
    }

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Returns the prefix followed by the digest of the message. With SHA-256 that is prefix.length
     * + 32 bytes, and with SHA-1 it is prefix.length + 20.
     */
    private static byte[] digestInfo(byte[] prefix, String algorithm, byte[] message) throws Exception {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(message);
        byte[] info = Arrays.copyOf(prefix, prefix.length + hash.length);
        System.arraycopy(hash, 0, info, prefix.length, hash.length);
        return info;
    }

    /**
     * Uses SHA256withRSA with the public key of the DER certificate, which fits the signatures
     * these tests request with alg_id 1. The alg_id 0 signature below builds its own SHA1withRSA
     * verifier instead.
     */
    private static boolean verifies(byte[] cert, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate(cert).getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void readsTheFourCertificatesTheSigningOneAfterTheSigningPin() throws Exception {
        // first command of the session: the card-set screen takes the card
        JPKIIntentActivity signCa = run(16785409, new Bundle());
        assertEquals(0, resultCode(signCa));
        assertArrayEquals(card.pki.signCaCert.getEncoded(), reply(signCa).getByteArray("ca_cert"));
        assertArrayEquals(card.signCert, reply(run(16785410, new Bundle())).getByteArray("p_cert"));
        assertArrayEquals(card.authCert, reply(run(16781314, new Bundle())).getByteArray("p_cert"));
        Bundle authCa = reply(run(16781313, new Bundle()));
        assertEquals(16781313, authCa.getInt("command_type"));
        assertEquals(0, authCa.getInt("err_code"));
        assertArrayEquals(card.pki.authCaCert.getEncoded(), authCa.getByteArray("ca_cert"));
        // Across the four commands, one card-set screen and one PIN screen opened, so the card
        // taken by the first command serves the other three.
        assertEquals(List.of(ICCardSetActivity.class.getName(), PasswordConfirmActivity.class.getName()), opened);
    }

    @Test
    public void signsWithEachKeyAMessageAndADigestTheAuthPinAskedOncePerService() throws Exception {
        // Setting the tag before the first command means no card-set screen opens, so opened lists
        // only PIN screens in this test.
        CardReader.instance.setTag(card.tap());
        byte[] message = "申請データ".getBytes();
        // the digest commands take the hash as DigestInfo, ready to sign
        byte[] hash = digestInfo(JpkiSmartCardUtils.SHA256_DIGEST_INFO_PREFIX, "SHA-256", message);
        Bundle sign = reply(run(16785411, bundle("alg_id", 1, "message", message)));
        assertTrue(verifies(card.signCert, message, sign.getByteArray("signature")));
        Bundle signDigest = reply(run(16785412, bundle("alg_id", 1, "hash", hash)));
        // The signature over the DigestInfo checks against the original message, which shows the
        // card signed the same SHA-256 hash the message command produces.
        assertTrue(verifies(card.signCert, message, signDigest.getByteArray("signature")));

        Bundle auth = reply(run(16781315, bundle("alg_id", 1, "message", message)));
        assertTrue(verifies(card.authCert, message, auth.getByteArray("signature")));
        // The three commands so far opened two screens between them.
        assertEquals(2, opened.size());
        // the service remembers the verified auth PIN: no PIN screen this time
        opened.clear();
        // alg_id 0 is paired here with a SHA-1 DigestInfo, and the signature is checked further
        // down with SHA1withRSA.
        JPKIIntentActivity authDigest = run(16781316, bundle("alg_id", 0, "hash", digestInfo(JpkiSmartCardUtils.SHA1_DIGEST_INFO_PREFIX, "SHA-1", message)));
        assertEquals(List.of(), opened);
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initVerify(certificate(card.authCert).getPublicKey());
        sha1.update(message);
        assertTrue(sha1.verify(reply(authDigest).getByteArray("signature")));
    }

    @Test
    public void verifiesASignatureAgainstTheGivenCertificateWithoutTheCard() throws Exception {
        byte[] message = "申請データ".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(card.signKeys.getPrivate());
        signer.update(message);
        // The signature is made here with the card's private signing key, so verifying it needs no
        // card, and no screen should open.
        byte[] signature = signer.sign();
        Bundle match = reply(run(16785413, bundle("alg_id", 1, "certificate", card.signCert, "signature", signature, "message", message)));
        assertEquals(0, match.getInt("verifyrec"));
        byte[] otherHash = digestInfo(JpkiSmartCardUtils.SHA256_DIGEST_INFO_PREFIX, "SHA-256", "別のデータ".getBytes());
        // The digest form is given the hash of different data, so the signature cannot match it.
        JPKIIntentActivity mismatch = run(16785414, bundle("alg_id", 1, "certificate", card.signCert, "signature", signature, "hash", otherHash));
        assertEquals(0, resultCode(mismatch));
        // A failed verification still ends with result code 0; the mismatch shows only as
        // verifyrec -1 in the reply.
        assertEquals(-1, reply(mismatch).getInt("verifyrec"));
        assertEquals(List.of(), opened);
    }

    @Test
    public void portalLoginRunsInitWithTheFourDigitPinThenMkpfThenEnd() throws Exception {
        // the portal's intents carry the launcher category as their action
        Intent portal = new Intent(Intent.CATEGORY_LAUNCHER);
        // The same portal intent is reused: each putExtra changes it in place, so command_type is
        // overwritten each time, and message and password stay on the later intents.
        JPKIIntentActivity init = run(portal.putExtra("command_type", 16793601));
        assertEquals(0, resultCode(init));
        assertTrue(reply(init).getBoolean("result"));
        assertEquals(SimulatedCard.DEFAULT_PIN, reply(init).getString("password"));

        byte[] message = "ログイン".getBytes();
        JPKIIntentActivity mkpf = run(portal.putExtra("command_type", 16781317).putExtra("message", message)
                .putExtra("password", reply(init).getString("password")));
        assertEquals(0, resultCode(mkpf));
        assertArrayEquals(card.authCert, reply(mkpf).getByteArray("p_cert"));
        assertTrue(verifies(card.authCert, message, reply(mkpf).getByteArray("signature")));
        // The list holds the four-digit entry screen and then the card-set screen; no
        // PasswordConfirmActivity appears, because the password came in the intent.
        assertEquals(List.of(MkpfPasswordActivity.class.getName(), ICCardSetActivity.class.getName()), opened);

        JPKIIntentActivity end = run(portal.putExtra("command_type", 16793602));
        assertEquals(0, resultCode(end));
        assertTrue(reply(end).getBoolean("result"));
        // After end the reader holds no card, so the tag is set again before the wrong-PIN
        // command.
        assertFalse(CardReader.instance.isCardSet());

        // a wrong PIN: the card's error code for the portal's message
        CardReader.instance.setTag(card.tap());
        // "9999" replaces the password the intent still carries from the earlier mkpf command.
        JPKIIntentActivity wrong = run(portal.putExtra("command_type", 16781317).putExtra("password", "9999"));
        assertEquals(13, resultCode(wrong));
        assertEquals("E0062", reply(wrong).getString("jpki_code"));
    }

    @Test
    public void initFromTheUtilitysScreensOnlyOpensTheSession() {
        // This is the same command as the portal's first step, but without the launcher-category
        // action. It returns result true with no screen opened, where the portal's init opened the
        // four-digit entry screen.
        JPKIIntentActivity init = run(16793601, new Bundle());
        assertEquals(0, resultCode(init));
        assertTrue(reply(init).getBoolean("result"));
        assertEquals(List.of(), opened);
    }

    @Test
    public void basicDataOfTheGivenCertificateAndAMissingCertificate() {
        // The basic data is read from the certificate given in cert and compared with the holder
        // the SimulatedCard was built with.
        Bundle data = reply(run(16789506, bundle("cert", card.signCert)));
        assertEquals(card.holder.name, data.getString("name"));
        assertEquals(card.holder.address, data.getString("address"));
        assertEquals(card.holder.eraBirthDate(), data.getString("date_of_birth"));
        assertEquals("2", data.getString("gender"));
        assertEquals(card.holder.nameSubstitute, data.getString("substitute_character_of_name"));

        // Without a cert extra the command fails with result code 3.
        JPKIIntentActivity missing = run(16789506, new Bundle());
        assertEquals(3, resultCode(missing));
        assertEquals(37, reply(missing).getInt("err_code"));
        assertEquals(10, reply(missing).getInt("detail_code"));
    }

    @Test
    public void cardTypeFromTheTokenInfo() {
        CardReader.instance.setTag(card.tap());
        Bundle type = reply(run(16789509, new Bundle()));
        assertEquals(2, type.getInt("id"));
        // The token is compared with its trailing spaces kept, so the reply value is not trimmed.
        assertEquals("JPKIAPICCTOKEN2                 ", type.getString("token"));
    }

    @Test
    public void unknownCommandIsRefusedBeforeAnyStep() {
        JPKIIntentActivity unknown = run(16785415, new Bundle());
        assertEquals(2, resultCode(unknown));
        assertEquals(34, reply(unknown).getInt("err_code"));
        assertEquals(2, reply(unknown).getInt("detail_code"));
    }

    @Test
    public void validityOfAnotherCertificateGoodRevokedAndServerError() throws Exception {
        CardReader.instance.setTag(card.tap());
        // A certificate issued to another holder by the card's PKI; the responder answers for it
        // by serial number.
        X509Certificate other = card.pki.issueOther(CardPki.Holder.other()).cert;
        Bundle cert = bundle("cert", other.getEncoded());
        cvs.setStatus(other.getSerialNumber(), OcspResponder.GOOD);
        // A GOOD status gives cert_status 0 and cert_path_status 0.
        Bundle good = reply(run(16789507, cert));
        assertEquals(0, good.getInt("cert_status"));
        assertEquals(0, good.getInt("cert_path_status"));

        cvs.setStatus(other.getSerialNumber(), OcspResponder.REVOKED);
        // A REVOKED status gives cert_status -1 and cert_path_status 203.
        Bundle revoked = reply(run(16789507, cert));
        assertEquals(-1, revoked.getInt("cert_status"));
        assertEquals(203, revoked.getInt("cert_path_status"));

        // The response status applies to the whole responder, so the next request gets
        // INTERNAL_ERROR whatever the serial. The reply reports cert_status -8 and passes the
        // response status on in response_status.
        cvs.setResponseStatus(OCSPRespBuilder.INTERNAL_ERROR);
        Bundle error = reply(run(16789507, cert));
        assertEquals(-8, error.getInt("cert_status"));
        assertEquals(OCSPRespBuilder.INTERNAL_ERROR, error.getInt("response_status"));
        // one signing PIN for the three requests, each signed on the card
        assertEquals(List.of(PasswordConfirmActivity.class.getName()), opened);
    }

    @Test
    public void validityCheckWithoutTheServerIsTheHttpFailure() throws Exception {
        CardReader.instance.setTag(card.tap());
        // With the responder closed, the request fails before any OCSP answer, giving result code
        // 14, err_code 66 and detail_code 6.
        cvs.close();
        JPKIIntentActivity noServer = run(16789507, bundle("cert", card.pki.issueOther(CardPki.Holder.other()).cert.getEncoded()));
        assertEquals(14, resultCode(noServer));
        assertEquals(66, reply(noServer).getInt("err_code"));
        assertEquals(6, reply(noServer).getInt("detail_code"));
    }

    @Test
    public void signingKeyStatusFromTheOnlineServerValidRevokedAndUnreachable() throws Exception {
        CardReader.instance.setTag(card.tap());
        Bundle cert = bundle("cert", card.signCert);
        Bundle valid = reply(run(16789508, cert));
        // A valid key comes back as code 200 with an empty exception string.
        assertEquals(200, valid.getInt("code"));
        assertEquals("", valid.getString("exception"));

        online.markRevoked(certificate(card.signCert).getSerialNumber());
        JPKIIntentActivity revoked = run(16789508, cert);
        // A revoked key is not an error result: the result code stays 0 and the reply's code is
        // 607.
        assertEquals(0, resultCode(revoked));
        assertEquals(607, reply(revoked).getInt("code"));

        online.close();
        // With the server closed, the reply's code is 706 and the result code is 14.
        JPKIIntentActivity unreachable = run(16789508, cert);
        assertEquals(706, reply(unreachable).getInt("code"));
        assertEquals(14, resultCode(unreachable));
    }

    @Test
    public void pinFailureLockedCardEndsTheCommandAfterTheErrorDialog() {
        CardReader.instance.setTag(card.tap());
        // With one retry left and a wrong PIN queued for the user, the single attempt locks the
        // signing PIN.
        card.setRetries(SimulatedCard.SIGN_PIN, 1);
        user.signPins.add("WRONG1");
        // The screen is driven by hand instead of through run, because the test must stop at the
        // error dialog before the command finishes.
        JPKIIntentActivity locked = Robolectric.buildActivity(JPKIIntentActivity.class,
                new Intent(app, JPKIIntentActivity.class).putExtra("command_type", 16789508).putExtra("cert", card.signCert)).setup().get();
        // Running queued work lets the command reach the point where it starts the PIN screen.
        idle();
        ShadowActivity.IntentForResult pinScreen = shadowOf(locked).getNextStartedActivityForResult();
        Activity pin = user.open(pinScreen.intent);
        shadowOf(locked).receiveResult(pinScreen.intent, resultCode(pin), null);
        idle();
        // After the failed PIN, the command shows a dialog fragment tagged "INTENT" and has not
        // finished yet.
        assertNotNull(locked.getFragmentManager().findFragmentByTag("INTENT"));
        // the dialog's OK answers the request with the 65536 mark
        locked.onActivityResult(pinScreen.requestCode | 65536, 0, null);
        // Only after the dialog's answer does the command end, with result code 23 and code 703.
        assertEquals(23, resultCode(locked));
        assertEquals(703, reply(locked).getInt("code"));
    }
}
