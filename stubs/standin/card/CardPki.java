// Stand-in for the IC card (a device): the small PKI behind the simulated card's certificates and card-face data.
package standin.card;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Two certificate authorities made at run time (signing CA and authentication CA, RSA 2048, SHA256withRSA), the
 * user certificates they issue, and the fixed key of the card-face data issuer. The signing user certificate
 * carries the holder attributes as subjectAltName otherNames 1.2.392.200149.8.5.5.1-6, [0] EXPLICIT UTF8String
 * (name, address) or PrintableString (gender, birth date, substitute-character flags), as the app's
 * CertificateExtensionDecoder reads them; issuer DNs hold O=JPKI and the OU that tells signing from authentication.
 */
public final class CardPki {
    public static final String SIGN_CA_DN = "C=JP,O=JPKI,OU=JPKI for digital signature,OU=Simulated Signing CA";
    public static final String AUTH_CA_DN = "C=JP,O=JPKI,OU=JPKI for user authentication,OU=Simulated Authentication CA";
    private static final String HOLDER_OID = "1.2.392.200149.8.5.5.";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CardPki shared;

    public final KeyPair signCaKeys;
    public final X509Certificate signCaCert;
    public final KeyPair authCaKeys;
    public final X509Certificate authCaCert;

    /** The holder data the card and its certificates carry. */
    public static final class Holder {
        public String name;
        public String address;
        /** Western date yyyyMMdd; the certificate gets the era form via {@link #eraBirthDate()}. */
        public String birthDate;
        /** "1" male, "2" female, "3" unknown. */
        public String gender;
        /** One flag per character of the name ('1' = substitute character). */
        public String nameSubstitute;
        public String addressSubstitute;
        /** Romaji prefecture in the CRL distribution point, where the app finds the prefecture code. */
        public String prefecture;

        public Holder(String name, String address, String birthDate, String gender, String prefecture) {
            this.name = name;
            this.address = address;
            this.birthDate = birthDate;
            this.gender = gender;
            this.prefecture = prefecture;
            this.nameSubstitute = "0".repeat(name.length());
            this.addressSubstitute = "0".repeat(address.length());
        }

        public static Holder sample() {
            return new Holder("見本　花子", "東京都架空区見本町一丁目２番３号", "19850401", "2", "Tokyo-to");
        }

        public static Holder other() {
            return new Holder("試験　一郎", "大阪府架空市試験町四丁目５番６号", "19640101", "1", "Osaka-fu");
        }

        /** Era digit (1 Meiji .. 5 Reiwa) followed by the Western yyyyMMdd, e.g. 19850401 gives 319850401. */
        public String eraBirthDate() {
            int date = Integer.parseInt(birthDate);
            int era = date >= 20190501 ? 5 : date >= 19890108 ? 4 : date >= 19261225 ? 3 : date >= 19120730 ? 2 : 1;
            return era + birthDate;
        }
    }

    /** A key pair with the certificate issued for it. */
    public static final class Issued {
        public final KeyPair keys;
        public final X509Certificate cert;

        Issued(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }
    }

    /** One PKI per run, shared by the card, the servers that check its certificates and the tests. */
    public static synchronized CardPki shared() {
        if (shared == null) {
            shared = new CardPki();
        }
        return shared;
    }

    public CardPki() {
        signCaKeys = newKeyPair();
        signCaCert = caCertificate(SIGN_CA_DN, signCaKeys);
        authCaKeys = newKeyPair();
        authCaCert = caCertificate(AUTH_CA_DN, authCaKeys);
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signing user certificate: subject CN = issue time (14) + sequence number (5) + terminal mark (9). */
    public X509Certificate issueSignCert(Holder holder, PublicKey key, Date notBefore, Date notAfter) {
        String cn = timestamp(notBefore) + String.format("%05d", RANDOM.nextInt(100000)) + randomText(9);
        List<GeneralName> names = new ArrayList<>();
        names.add(holderName(1, new DERUTF8String(holder.name)));
        names.add(holderName(2, new DERPrintableString(holder.nameSubstitute)));
        names.add(holderName(3, new DERPrintableString(holder.gender)));
        names.add(holderName(4, new DERPrintableString(holder.eraBirthDate())));
        names.add(holderName(5, new DERUTF8String(holder.address)));
        names.add(holderName(6, new DERPrintableString(holder.addressSubstitute)));
        Extension altName = extension(Extension.subjectAlternativeName, false,
                new GeneralNames(names.toArray(new GeneralName[0])));
        return issue(true, "C=JP,L=" + holder.prefecture + ",CN=" + cn, key, notBefore, notAfter,
                extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)),
                crlDistributionPoint(true, holder.prefecture), altName, issuerAltName(true));
    }

    /** Authentication user certificate: no holder attributes, subject CN of 23 characters (14 + 9). */
    public X509Certificate issueAuthCert(Holder holder, PublicKey key, Date notBefore, Date notAfter) {
        return issue(false, "C=JP,CN=" + randomText(14) + randomText(9), key, notBefore, notAfter,
                extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)),
                crlDistributionPoint(false, holder.prefecture), issuerAltName(false));
    }

    /** A signing user certificate of another person (a certificate file to check, not the card's). */
    public Issued issueOther(Holder holder) {
        KeyPair keys = newKeyPair();
        return new Issued(keys, issueSignCert(holder, keys.getPublic(), daysFromNow(-1), daysFromNow(365 * 5)));
    }

    /**
     * A certificate issued by the signing CA ({@code bySigningCa}) or the authentication CA, with the authority key
     * identifier (SHA-1 of the CA key) first and the given extensions after it; also for a server's own certificate.
     */
    public X509Certificate issue(boolean bySigningCa, String subject, PublicKey key, Date notBefore, Date notAfter,
                                 Extension... extensions) {
        KeyPair ca = bySigningCa ? signCaKeys : authCaKeys;
        X509Certificate caCert = bySigningCa ? signCaCert : authCaCert;
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
                    new BigInteger(63, RANDOM).add(BigInteger.ONE), notBefore, notAfter,
                    new X500Name(subject), key);
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.getPublic()));
            for (Extension extension : extensions) {
                builder.addExtension(extension);
            }
            return sign(builder, ca.getPrivate());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static X509Certificate caCertificate(String dn, KeyPair keys) {
        try {
            X500Name name = new X500Name(dn);
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    daysFromNow(-365), daysFromNow(3650), name, keys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
            return sign(builder, keys.getPrivate());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static Extension crlDistributionPoint(boolean signing, String prefecture) {
        String dn = "C=JP,O=JPKI,OU=" + (signing ? "JPKI for digital signature" : "JPKI for user authentication")
                + ",OU=CRL Distribution Points,OU=" + prefecture + ",CN=" + prefecture + " CRLDP";
        DistributionPointName point = new DistributionPointName(
                new GeneralNames(new GeneralName(GeneralName.directoryName, dn)));
        return extension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(point, null, null)}));
    }

    /** issuerAltName of a user certificate: a directory name whose OU names the issuing CA. */
    private static Extension issuerAltName(boolean signing) {
        String dn = "C=JP,O=JPKI,OU=" + (signing ? "Simulated Signing CA" : "Simulated Authentication CA");
        return extension(Extension.issuerAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.directoryName, dn)));
    }

    private static GeneralName holderName(int item, ASN1Encodable value) {
        return new GeneralName(GeneralName.otherName, new OtherName(new ASN1ObjectIdentifier(HOLDER_OID + item), value));
    }

    private static Extension extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        try {
            return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(date);
    }

    private static String randomText(int length) {
        String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }

    // ---- card-face (input-assist) data: keys in the card's key-data layout ----

    /** Fixed key of the card-face data issuer, so that an asset built before the run can hold its public part. */
    private static final BigInteger ISSUER_P = new BigInteger("00f9bafbb5cb7d0aba8ed424887a353b957f46f53983091a7ba3eec9"
            + "cd1533cbab49a8bb53d38c8a323f20233a623e010af06721f44fdd72316b2c54efc3658d2d2d875264bc430af16e8e2708eeae0b6bd"
            + "ae523e6e888e25cb2fe9231864be1e864f0b8e46517f04c8cb6c97ccd51e590b416a13f30e48c126265b052e3d8db0f", 16);
    private static final BigInteger ISSUER_Q = new BigInteger("00e6eb0595893b88eebd2183b7a3c9a312af8e3f480c7dc42c9c3fe0"
            + "15df802a519219b627b26736afb23cba358a6ffae76c3c67c4beee6162b15cdd25d9b87a290f41b4d9188d88fc3228782160dcbff2f"
            + "cfe8a32db3ef81c9301c402552c671ea3a5086ab8bf9094e8b8fb90e3aff2ac3c21477286bdf8d95a741f7dd5d0d401", 16);
    /** The app strips this from the asset's key column before reading the key data. */
    public static final String ASSET_KEY_PREFIX = "0805A1820109";
    public static final String ASSET_NAME = "JKY5000033.txt";

    public static KeyPair cardFaceIssuerKeys() {
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger n = ISSUER_P.multiply(ISSUER_Q);
        BigInteger pm1 = ISSUER_P.subtract(BigInteger.ONE);
        BigInteger qm1 = ISSUER_Q.subtract(BigInteger.ONE);
        BigInteger d = e.modInverse(pm1.multiply(qm1));
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(n, e)),
                    factory.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, ISSUER_P, ISSUER_Q,
                            d.mod(pm1), d.mod(qm1), ISSUER_Q.modInverse(ISSUER_P))));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Key data of 265 bytes as the app slices it: {@code 82 03 <exponent, 3 bytes> 81 82 01 00 <modulus, 256>}
     * (exponent at bytes 2..5, modulus from byte 9).
     */
    public static byte[] keyData(PublicKey key) {
        RSAPublicKey rsa = (RSAPublicKey) key;
        byte[] data = new byte[265];
        data[0] = (byte) 0x82;
        data[1] = 3;
        System.arraycopy(unsigned(rsa.getPublicExponent(), 3), 0, data, 2, 3);
        data[5] = (byte) 0x81;
        data[6] = (byte) 0x82;
        data[7] = 1;
        data[8] = 0;
        System.arraycopy(unsigned(rsa.getModulus(), 256), 0, data, 9, 256);
        return data;
    }

    /** The 16-byte identifier of a key: the first half of the SHA-256 of its key data. */
    public static byte[] keyId(PublicKey key) {
        byte[] id = new byte[16];
        System.arraycopy(sha256(keyData(key)), 0, id, 0, 16);
        return id;
    }

    /**
     * Content of the asset {@value #ASSET_NAME} that verifies the card-face issuer's signature: one CRLF line
     * {@code <key id hex>,0805A1820109<key data hex>} (upper-case hex, as the app compares it). Ship this text as the
     * app's asset (it only depends on the fixed issuer key).
     */
    public static String cardFaceAssetText() {
        PublicKey key = cardFaceIssuerKeys().getPublic();
        return hex(keyId(key)) + "," + ASSET_KEY_PREFIX + hex(keyData(key)) + "\r\n";
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
