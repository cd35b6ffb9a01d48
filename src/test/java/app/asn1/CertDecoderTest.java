/*
 * Builds X.509 certificates in memory with Bouncy Castle, signs each with one shared RSA key,
 * passes the DER bytes to CertDecoder.decodeCertFile, and checks the user view, the other view and
 * the detail rows it then returns. Each test makes a new decoder, decodes first and reads the
 * getters afterwards; a return of 0 means the file was read and -1 means it was refused. The
 * builder helpers fix the dates, serial and names, so the expected strings stay the same on every
 * run. The last two tests check that Asn1Node encodes back to the same bytes and that JpkiUtil
 * accepts and rejects signatures.
 */
package app.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.detail.CertDetailInfo;
import jp.go.pelvevo.mobile.utility.R;
import jpki.util.JpkiUtil;

/** Certificates made here go through CertDecoder as the certificate screens call it. */
@RunWith(RobolectricTestRunner.class)
public class CertDecoderTest {
    /**
     * Generated once when the class loads, because 2048-bit RSA generation is slow; every
     * certificate here carries its public key and is signed by its private key.
     */
    private static final KeyPair KEY = newKey();
    /**
     * Multi-line values, such as name parts and extension lines, are expected to be joined with
     * this separator, so the expected strings are built with it.
     */
    private static final String NL = System.lineSeparator();
    // 2023-12-31 15:00 UTC and 2028-12-31 15:00 UTC: New Year's Day in Japan
    private static final Date NOT_BEFORE = new Date(1704034800000L);
    private static final Date NOT_AFTER = new Date(1861887600000L);

    @Test
    public void jpkiSigningCertificateShowsHolderDataAndDetails() throws Exception {
        // The common name is three pieces of 14, 5 and 9 characters, and the detail rows expect
        // them back separately as publication time, sequence number and reception terminal.
        byte[] der = jpkiCertificate("OU=JPKI for digital signature", "CN=20240101120000" + "00012" + "ABCDEFGHI");
        CertDecoder decoder = new CertDecoder();
        assertEquals(0, decoder.decodeCertFile(der));

        // getCertType gives 0 for a JPKI holder certificate, while basicInfo.certType tells the
        // kinds apart: 3 here for signing, 2 for authentication.
        assertEquals(0, decoder.getCertType());
        assertEquals(3, decoder.basicInfo.certType);
        assertNull(decoder.getOtherBasicViewInfo());
        CertViewUser user = decoder.getUserBasicViewInfo();
        assertEquals("山田太郎", user.name);
        assertEquals("東京都千代田区霞が関1-2-3", user.address);
        assertEquals("昭和39年1月1日", user.dateOfBirth);
        assertEquals("男", user.gender);
        assertEquals("「田」は代替文字です。", user.substituteCharacterOfName);
        assertEquals("", user.substituteCharacterOfAddress);
        // NOT_BEFORE is 15:00 UTC, so a Japan-time date of the next day in era form is expected,
        // and the detail rows below expect 0時00分00秒.
        assertEquals("令和6年1月1日", user.notBefore);
        assertEquals("令和11年1月1日", user.notAfter);
        assertEquals("東京都", user.issuer);

        CertDetailInfo detail = decoder.getDetailViewInfo();
        // the subject row gives way to the parts of the common name
        assertEquals(Arrays.asList(R.string.cert_view_version, R.string.cert_view_serial_number,
                R.string.cert_view_signature, R.string.cert_view_issuer, R.string.cert_view_not_before,
                R.string.cert_view_not_after, R.string.cert_view_pub_trans_time, R.string.cert_view_sequence_number,
                R.string.cert_view_recep_terminal_sign, R.string.cert_view_subject_pub_key_info,
                R.string.cert_view_key_usage, R.string.cert_view_subject_alt_name, R.string.cert_view_issue_alt_name),
                titles(detail));
        // Only rows 0 to 8 are compared, which skips row 9, the public key, because the key is new
        // on each run; the issuer is listed from its last name part back to C=JP.
        assertEquals(Arrays.asList("V3", "0123AB", "Sha-256WithRSAEncryption",
                "OU=JPKI for digital signature" + NL + "O=JPKI" + NL + "C=JP", "2024年1月1日0時00分00秒",
                "2029年1月1日0時00分00秒", "20240101120000", "00012", "ABCDEFGHI"), values(detail).subList(0, 9));
        assertEquals("critical TRUE" + NL + "digitalSignature,nonRepudiation", values(detail).get(10));
        String altName = values(detail).get(11);
        // contains is used because the alternative-name row also holds other text around these
        // labelled fields.
        assertTrue(altName, altName.contains("氏名 = 山田太郎" + NL + "住所 = 東京都千代田区霞が関1-2-3" + NL
                + "生年月日 = 昭和39年1月1日" + NL + "性別 = 男"));
        // A signing certificate gets a SHA-256 fingerprint and no SHA-1; the ordinary certificate
        // below gets SHA-1 instead.
        assertEquals(hex("SHA-256", der), detail.sha256);
        assertNull(detail.sha1);
    }

    @Test
    public void ordinaryCertificateShowsOtherViewWithSha1Fingerprint() throws Exception {
        X509v3CertificateBuilder builder = builder("C=JP,O=Example Trust,CN=Example CA", "C=JP,O=Example,CN=www.example.jp");
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
                        GeneralName.uniformResourceIdentifier, "http://crl.example.jp/ca.crl"))), null, null)}));
        builder.addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false, new DEROctetString(new byte[]{1, 2}));
        // Signed with SHA1withRSA, unlike the other certificates, which use SHA256withRSA.
        byte[] der = sign(builder, "SHA1withRSA");
        CertDecoder decoder = new CertDecoder();
        assertEquals(0, decoder.decodeCertFile(der));

        assertEquals(2, decoder.getCertType());
        assertNull(decoder.getUserBasicViewInfo());
        CertViewOther other = decoder.getOtherBasicViewInfo();
        assertEquals("CN=www.example.jp" + NL + "O=Example" + NL + "C=JP", other.holderName);
        assertEquals("CN=Example CA" + NL + "O=Example Trust" + NL + "C=JP", other.issuerName);
        assertEquals("令和6年1月1日", other.issueDate);
        assertEquals(hex("SHA-1", der), other.fingerPrintSha1);

        CertDetailInfo detail = decoder.getDetailViewInfo();
        assertEquals(Arrays.asList(R.string.cert_view_version, R.string.cert_view_serial_number,
                R.string.cert_view_signature, R.string.cert_view_issuer, R.string.cert_view_not_before,
                R.string.cert_view_not_after, R.string.cert_view_subject, R.string.cert_view_subject_pub_key_info,
                R.string.cert_view_basic_constraints, R.string.cert_view_extended_key_usage, 2131755092, -1),
                titles(detail));
        List<String> values = values(detail);
        // Basic constraints with cA false are expected to read as an end entity with no path
        // length limit.
        assertEquals("critical TRUE" + NL + "Subject Type=End Entity" + NL + "Path Length Constraint=None", values.get(8));
        assertEquals("critical FALSE" + NL + "serverAuth,clientAuth", values.get(9));
        assertTrue(values.get(10), values.get(10).endsWith("uniformResourceIdentifier=http://crl.example.jp/ca.crl"));
        // an extension without a decoder shows its value as hex, titled by its OID
        assertEquals("critical FALSE" + NL + "04020102", values.get(11));
        // The hex in row 11 is the DER of the DEROctetString (tag 04, length 02, content 01 02),
        // and the row's itemValue keeps the dotted OID.
        assertEquals("1.2.3.4", ((CertDetailItem) detail.items.get(11)).itemValue);
        assertEquals(hex("SHA-1", der), detail.sha1);
    }

    @Test
    public void caAndJpkiAuthenticationCertificatesAreTold() throws Exception {
        // Issuer and subject are the same and basic constraints set cA true, which the decoder is
        // expected to report as type 1.
        X509v3CertificateBuilder ca = builder("C=JP,O=JPKI,OU=JPKI for digital signature", "C=JP,O=JPKI,OU=JPKI for digital signature");
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        CertDecoder caDecoder = new CertDecoder();
        assertEquals(0, caDecoder.decodeCertFile(sign(ca, "SHA256withRSA")));
        assertEquals(1, caDecoder.getCertType());

        CertDecoder auth = new CertDecoder();
        // This 23-character common name is expected back as rows 6 and 7, split into 14 and 9
        // characters, with row 6 titled cert_view_random_char.
        assertEquals(0, auth.decodeCertFile(jpkiCertificate("OU=JPKI for user authentication", "CN=RANDOMWORD1234TERMINAL9")));
        assertEquals(0, auth.getCertType());
        assertEquals(2, auth.basicInfo.certType);
        // the viewer shows an authentication certificate in the other view
        assertNull(auth.getUserBasicViewInfo());
        assertNotNull(auth.getOtherBasicViewInfo());
        List<CertDetailItem> rows = (List<CertDetailItem>) auth.getDetailViewInfo().items;
        assertEquals(R.string.cert_view_random_char, rows.get(6).itemCode);
        assertEquals("RANDOMWORD1234", rows.get(6).itemName);
        assertEquals("TERMINAL9", rows.get(7).itemName);
    }

    @Test
    public void brokenFilesGiveTheErrorCode() throws Exception {
        byte[] der = jpkiCertificate("OU=JPKI for digital signature", "CN=20240101120000" + "00012" + "ABCDEFGHI");
        byte[] notACertificate = new DERSequence(new ASN1Encodable[]{new DERUTF8String("x")}).getEncoded();
        byte[] shortName = jpkiCertificate("OU=JPKI for digital signature", "CN=2024");
        // The three inputs are the first half of a valid certificate, a SEQUENCE holding only one
        // UTF8String, and a signing certificate whose common name is far shorter than the 28
        // characters split in the first test; each must give -1.
        for (byte[] file : new byte[][]{Arrays.copyOf(der, der.length / 2), notACertificate, shortName}) {
            assertEquals(-1, new CertDecoder().decodeCertFile(file));
        }
    }

    @Test
    public void nodesEncodeBackToTheirDer() throws Exception {
        byte[] der = jpkiCertificate("OU=JPKI for digital signature", "CN=20240101120000" + "00012" + "ABCDEFGHI");
        // Parsing the whole certificate into nodes and encoding it again must give the very same
        // bytes.
        assertArrayEquals(der, new Asn1Node(der).createDer());
        Asn1Node oid = new Asn1Node();
        // Tag 6 is the universal OBJECT IDENTIFIER tag; setDataString takes the dotted text, and
        // the result must match Bouncy Castle's encoding.
        oid.tag = 6;
        oid.setDataString("1.2.392.200149.8.5.5.1");
        assertArrayEquals(new ASN1ObjectIdentifier("1.2.392.200149.8.5.5.1").getEncoded(), oid.createDer());
    }

    @Test
    public void signatureIsVerifiedOverTheDigestInfo() throws Exception {
        byte[] message = "message".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEY.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        RSAPublicKey key = (RSAPublicKey) KEY.getPublic();
        // The same number goes to verify, getDigestWithOid and verifyByDigest; changing one letter
        // of the message must make verification fail.
        assertTrue(JpkiUtil.verify(32780, key, message, signature));
        assertFalse(JpkiUtil.verify(32780, key, "massage".getBytes(), signature));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
        // verifyByDigest is given the hash as wrapped by getDigestWithOid, not the message, and
        // must agree with verify.
        assertTrue(JpkiUtil.verifyByDigest(32780, key, JpkiUtil.getDigestWithOid(32780, hash), signature));
    }

    private static byte[] jpkiCertificate(String issuerUnit, String commonName) throws Exception {
        // The issuer's unit is what tells the signing and authentication certificates apart in
        // these tests, and the issuer alternative name's unit 東京都 is expected back as user.issuer.
        X509v3CertificateBuilder builder = builder("C=JP,O=JPKI," + issuerUnit, "C=JP,L=Tokyo," + commonName);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // The first test expects these values back as name (1), address (5), date of birth (4) and
        // gender (3).
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                holder("1", "山田太郎"), holder("5", "東京都千代田区霞が関1-2-3"), holder("4", "319640101"),
                holder("3", "1"), holder("2", "0100"), holder("6", "0000")}));
        builder.addExtension(Extension.issuerAlternativeName, false,
                new GeneralNames(new GeneralName(new X500Name("C=JP,O=JPKI,OU=東京都"))));
        return sign(builder, "SHA256withRSA");
    }

    /** An otherName of the holder's data: OID 1.2.392.200149.8.5.5.n with a UTF8String value. */
    private static GeneralName holder(String n, String value) {
        // Each otherName is a SEQUENCE of the OID and an explicit [0] tag wrapping the UTF8String.
        return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[]{
                new ASN1ObjectIdentifier("1.2.392.200149.8.5.5." + n), new DERTaggedObject(true, 0, new DERUTF8String(value))}));
    }

    private static X509v3CertificateBuilder builder(String issuer, String subject) {
        // Serial 0123AB in hex, which the detail rows are expected to show as the text "0123AB".
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), new BigInteger("0123AB", 16), NOT_BEFORE, NOT_AFTER,
                new X500Name(subject), KEY.getPublic());
    }

    private static byte[] sign(X509v3CertificateBuilder builder, String algorithm) throws Exception {
        return builder.build(new JcaContentSignerBuilder(algorithm).build(KEY.getPrivate())).getEncoded();
    }

    /**
     * Casts each row to CertDetailItem and keeps its itemCode, the string resource id of the
     * title; values below keeps itemName in the same order.
     */
    private static List<Integer> titles(CertDetailInfo detail) {
        List<Integer> titles = new ArrayList<>();
        for (Object item : detail.items) {
            titles.add(((CertDetailItem) item).itemCode);
        }
        return titles;
    }

    private static List<String> values(CertDetailInfo detail) {
        List<String> values = new ArrayList<>();
        for (Object item : detail.items) {
            values.add(((CertDetailItem) item).itemName);
        }
        return values;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        // Upper-case hex without separators, the form the decoder's fingerprints are compared
        // against.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static KeyPair newKey() {
        // Checked exceptions are wrapped so that the static field KEY can be set by this call.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
