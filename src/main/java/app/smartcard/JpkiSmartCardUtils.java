/*
 * Talks to a smart card through ISO 7816 short APDUs. It selects an application by AID, selects
 * and reads files, verifies and changes PINs and runs an on-card signing command; on the host it
 * also parses X.509 certificates, hashes data and checks raw RSA signatures. Every card command
 * goes through transmit, which builds the APDU, sends it via the shared CardReader instance and
 * turns the status word into either the response data or a JpkiException whose majorCode
 * changePassword inspects. The card keeps the selection between calls: getTokenInfo, readBinary,
 * login, getLoginStatus, loadCert and sign act within whatever application is currently selected,
 * so connect and then activateApp come first. getDigest, getPubKey, parseCertificate and verify
 * touch no card state.
 */
package app.smartcard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

/**
 * Declared abstract and holding only static members, so it is used as a set of helpers rather than
 * as an object. The integer selectors (apType, passwordType, procType, certType, hashAlgo) are
 * mapped to AIDs, file identifiers or algorithm names by if-else chains that throw a JpkiException
 * for any value outside the accepted set.
 */
public abstract class JpkiSmartCardUtils {
    public static final byte[] SHA1_DIGEST_INFO_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    public static final byte[] SHA256_DIGEST_INFO_PREFIX = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
            0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /**
     * Application identifier selected by name (SELECT with P1 0x04) in activateApp for apType 1,
     * and unconditionally in activateJpkiIgnoreToken.
     */
    public static final byte[] JPKI_AP_AID = {(byte) 0xd3, (byte) 0x92, (byte) 0xf0, 0x00, 0x26, 0x01, 0x00, 0x00, 0x00, 0x01};
    /**
     * The two-byte file identifiers from here through SIGN_KEY_FILE_1 serve the apType 1 /
     * procType 1 paths. getTokenInfo reads TOKEN_INFO_FILE and login uses PIN_FILE_TYPE1 for
     * passwordType 1. procType 1 maps to CERT_AUTH_FILE, CERT_SIGN_FILE and SIGN_KEY_FILE_1 in
     * getLoginStatus, loadCert and sign.
     */
    public static final byte[] TOKEN_INFO_FILE = {0x00, 0x06};
    public static final byte[] PIN_FILE_TYPE1 = {0x00, 0x1b};
    public static final byte[] CERT_AUTH_FILE = {0x00, 0x01};
    public static final byte[] CERT_SIGN_FILE = {0x00, 0x02};
    public static final byte[] SIGN_KEY_FILE_1 = {0x00, 0x1a};

    /**
     * Counterparts for passwordType 2 and procType 2. changePassword maps passwordType 2, like 1,
     * to apType 1, so PIN_FILE_TYPE2 is verified after JPKI_AP_AID is selected.
     */
    public static final byte[] PIN_FILE_TYPE2 = {0x00, 0x18};
    public static final byte[] AUTH_CERT_FILE = {0x00, 0x0a};
    public static final byte[] SIGN_CERT_FILE = {0x00, 0x0b};
    public static final byte[] SIGN_KEY_FILE_2 = {0x00, 0x17};

    /**
     * Selected by activateApp for apType 2, which changePassword uses for passwordType 3, whose
     * PIN file is PIN_FILE_TYPE3.
     */
    public static final byte[] AP_AID_TYPE2 = {(byte) 0xd3, (byte) 0x92, (byte) 0x10, 0x00, 0x31, 0x00, 0x01, 0x01, 0x04, 0x08};
    public static final byte[] PIN_FILE_TYPE3 = {0x00, 0x11};

    /**
     * Selected for apType 3, which changePassword reaches from passwordType 4, paired with
     * PIN_FILE_TYPE4.
     */
    public static final byte[] AP_AID_TYPE3 = {(byte) 0xd3, (byte) 0x92, (byte) 0x10, 0x00, 0x31, 0x00, 0x01, 0x01, 0x01, 0x00};
    public static final byte[] PIN_FILE_TYPE4 = {0x00, 0x1c};

    public static final byte[] AP_AID_TYPE4 = {(byte) 0xd3, (byte) 0x92, (byte) 0x10, 0x00, 0x31, 0x00, 0x01, 0x01, 0x04, 0x01};
    /**
     * Holds the same bytes as PIN_FILE_TYPE4, so passwordTypes 4 and 5 differ only in which
     * application (AP_AID_TYPE3 or AP_AID_TYPE4) is selected before the VERIFY.
     */
    public static final byte[] PIN_FILE_TYPE5 = {0x00, 0x1c};


    /**
     * Delegates to the shared CardReader and returns its flag unchanged, logging before and after.
     * No exception is raised on failure, so callers must check the result.
     */
    public static boolean connect() {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::connect: start");
        boolean result = CardReader.instance.connect();
        JpkiUtil.logBoolAndMessage("JPKISmartCardUtils::connect: result:", result, JpkiProgressDialog.getInstance(), 3,
                "JPKISmartCardUtils::connect: end");
        return result;
    }

    /**
     * Closing counterpart of connect, with the same delegate-and-log pattern; the CardReader
     * result is returned as is.
     */
    public static boolean disconnect() {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::disconnect: start");
        boolean result = CardReader.instance.disconnect();
        JpkiUtil.logBoolAndMessage("JPKISmartCardUtils::disconnect: result:", result, JpkiProgressDialog.getInstance(), 3,
                "JPKISmartCardUtils::disconnect: end");
        return result;
    }

    /**
     * Selects the application for apType 1 to 4; any other value throws before an APDU is sent.
     * Only apType 1 is checked afterwards through its token info, while the others succeed as soon
     * as the SELECT returns 9000.
     */
    public static void activateApp(int apType) throws JpkiException {
        JpkiUtil.logInt("JPKISmartCardUtils::activateApp: apType:", apType,
                JpkiUtil.logAndGetLogger("JPKISmartCardUtils::activateApp: start"), 3);
        byte[] aid;
        boolean isJpki = true;
        if (apType == 1) {
            aid = JPKI_AP_AID;
        } else if (apType == 2) {
            isJpki = false;
            aid = AP_AID_TYPE2;
        } else if (apType == 3) {
            isJpki = false;
            aid = AP_AID_TYPE3;
        } else if (apType == 4) {
            isJpki = false;
            aid = AP_AID_TYPE4;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::activateApp: Abnormal end");
            throw new JpkiException(36, 33,
                    1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));
        }

        if (isJpki) {
            // check if current app is already activated (when SELECT TOKEN INFO succeed and INFO matches, app is already active)
            boolean jpkiActive = false;
            // Reading token info first detects an already selected JPKI application and avoids a
            // second SELECT. Any JpkiException here, including a failing file select, just leaves
            // jpkiActive false.
            try {
                byte[] tokenInfo = getTokenInfo();
                JpkiProgressDialog.getInstance();
                // getTokenInfo asks for 32 bytes, and Arrays.equals needs equal length and
                // content. A shorter reply or a null one (status word only) therefore counts as
                // not active.
                if (Arrays.equals(tokenInfo, "JPKIAPICCTOKEN2                 ".getBytes())) {
                    jpkiActive = true;
                }
            } catch (JpkiException e) {
                // token info unreadable: the application is treated as not activated
            }

            // When not already active, the SELECT by AID is sent and the token info read again. A
            // mismatch on that second read throws an invalid-card JpkiException (major 40), and a
            // SELECT failure propagates from transmit.
            if (jpkiActive) {
                JpkiProgressDialog.getInstance().logInfo("application is already activated.", 3);
            } else {
                // select AP
                transmit((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                        (byte) 0x0C, aid, 0);

                // check if target application is activated
                byte[] tokenInfo = getTokenInfo();
                JpkiProgressDialog.getInstance();
                if (!Arrays.equals(tokenInfo, "JPKIAPICCTOKEN2                 ".getBytes())) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::activateApp: Abnormal end");
                    throw new JpkiException(40, 33,
                            2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_card));

                }
            }
        } else {
            // select AP
            transmit((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                    (byte) 0x0C, aid, 0);
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::activateApp: end");
    }

    /**
     * Selects TOKEN_INFO_FILE and reads its first 32 bytes; both steps can throw through transmit,
     * and the reply is returned without a length check.
     */
    public static byte[] getTokenInfo() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getTokenInfo: start");

        selectFile(TOKEN_INFO_FILE);
        byte[] response = readBinary(0, 32);
        JpkiProgressDialog.getInstance();

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getTokenInfo: end");
        return response;
    }

    public static void selectFile(byte[] fileId) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::selectFile: start");
        JpkiProgressDialog.getInstance();
        // SELECT by file identifier (P1 0x02) with P2 0x0C asks for no response data, so ne is 0
        // and any returned data is discarded.
        transmit((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, fileId, 0);

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::selectFile: end");
    }

    /**
     * Reads up to length bytes at offset from the currently selected file, so selectFile must have
     * run first.
     */
    public static byte[] readBinary(int offset, int length) throws JpkiException {
        JpkiUtil.logInt("JPKISmartCardUtils::readBinary: length:", length,
                JpkiUtil.logAndGet("JPKISmartCardUtils::readBinary: offset:", offset,
                        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::readBinary: start"), 3), 3);
        // length must be 1 to 255 because transmit writes it as the single Le byte. offset has no
        // upper bound here, but only its low 16 bits survive the P1/P2 split.
        if (offset < 0 || length <= 0 || 255 < length) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::readBinary: Abnormal end");
            throw new JpkiException(36, 33,
                    37, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }

        // The offset is split big-endian across P1 and P2: offset 510 gives P1 0x01 and P2 0xFE.
        // With no data field, transmit writes length itself as Le.
        byte[] response = transmit((byte) 0x00, (byte) 0xB0, (byte) (offset / 256), (byte) (offset % 256),
                null, length);

        JpkiProgressDialog.getInstance();
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::readBinary: end");
        return response;
    }

    /**
     * Sends a VERIFY for the PIN file chosen by passwordType (1 to 5) inside the already selected
     * application. A wrong or locked PIN surfaces as transmit's exception with majorCode 63 or 64.
     */
    public static void login(int passwordType, char[] pin2) throws JpkiException {
        JpkiUtil.logInt("JPKISmartCardUtils::login: passwordType:", passwordType,
                JpkiUtil.logAndGetLogger("JPKISmartCardUtils::login: start"), 3);
        if (pin2 != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKISmartCardUtils::login: pin:***", 5);
        }

        // determine and select file
        byte[] pinFileType;
        if (passwordType == 1) {
            pinFileType = PIN_FILE_TYPE1;
        } else if (passwordType == 2) {
            pinFileType = PIN_FILE_TYPE2;
        } else if (passwordType == 3) {
            pinFileType = PIN_FILE_TYPE3;
        } else if (passwordType == 4) {
            pinFileType = PIN_FILE_TYPE4;
        } else if (passwordType == 5) {
            pinFileType = PIN_FILE_TYPE5;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::login: Abnormal end");
            throw new JpkiException(36, 33,
                    4, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }

        // A PIN longer than 255 characters cannot fit the one-byte Lc, so it is dropped and VERIFY
        // is sent with no data field instead of failing here.
        if (pin2 != null && 255 < pin2.length) {
            JpkiProgressDialog.getInstance().logInfo("illegal pin length:" + pin2.length, 3);
            pin2 = null;
        }

        byte[] pinConverted = null;
        if (pin2 != null) {
            // convert pin to uppercase
            pinConverted = new byte[pin2.length];
            // Each char is upper-cased and then narrowed to its low 8 bits, so 'a' (0x61) is sent
            // as 'A' (0x41); characters above 0xFF lose their high byte.
            for (int i = 0; i < pin2.length; i++) {
                pinConverted[i] = (byte) Character.toUpperCase(pin2[i]);
            }
            JpkiProgressDialog.getInstance().logInfo("changed pin:***", 5);
        }

        // VERIFY (INS 0x20) is sent right after the PIN file is selected. Only its status word
        // matters, since the returned data is discarded.
        selectFile(pinFileType);
        transmit((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x80, pinConverted, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::login: end");
    }

    /**
     * Reports whether the authentication certificate file for procType 1 or 2 can be read, and
     * treats a readable file as logged in.
     */
    public static boolean getLoginStatus(int procType) throws JpkiException {
        JpkiUtil.logInt("JPKISmartCardUtils::getLoginStatus: procType:", procType,
                JpkiUtil.logAndGetLogger("JPKISmartCardUtils::getLoginStatus: start"), 3);
        byte[] certFileToTry;

        boolean result = true;

        if (procType == 1) {
            certFileToTry = CERT_AUTH_FILE;
        } else if (procType == 2) {
            certFileToTry = AUTH_CERT_FILE;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getLoginStatus: Abnormal end");
            throw new JpkiException(36, 33,
                    3, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }

        // A failure to select the file is not caught and propagates. Only the one-byte read below
        // is turned into a false result, whatever its status word.
        selectFile(certFileToTry);

        try {
            readBinary(0, 0x01);
        } catch (JpkiException e) {
            // when read failed, login is required
            result = false;
        }

        JpkiUtil.logBoolAndMessage("JPKISmartCardUtils::getLoginStatus: result:", result, JpkiProgressDialog.getInstance(), 3,
                "JPKISmartCardUtils::getLoginStatus: end");
        return result;
    }

    /**
     * Reads a whole DER certificate in chunks of at most 255 bytes. The first read supplies the
     * SEQUENCE header, whose length decides how many more reads follow.
     */
    public static byte[] loadCert(int procType, int certType) throws JpkiException {
        int certHeaderLen;
        int certLen, remainingLen, receivedLen, le;
        byte[] certFileIdentifier;   // cert of JPKI

        // determine and selectfile to read
        JpkiUtil.logInt("JPKISmartCardUtils::loadCert: certType:", certType,
                JpkiUtil.logAndGet("JPKISmartCardUtils::loadCert: procType:", procType,
                        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::loadCert: start"), 3), 3);
        if (procType == 1 && certType == 1) {
            certFileIdentifier = CERT_AUTH_FILE;
        } else if (procType == 1 && certType == 2) {
            certFileIdentifier = CERT_SIGN_FILE;
        } else if (procType == 2 && certType == 1) {
            certFileIdentifier = AUTH_CERT_FILE;
        } else if ((procType == 2 && certType == 2)) {
            certFileIdentifier = SIGN_CERT_FILE;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JpkiException(36, 33,
                    15, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }
        selectFile(certFileIdentifier);

        // determine total cert length firstly
        byte[] response = readBinary(0, 255);
        JpkiProgressDialog.getInstance();

        // remove DER's tag byte
        ByteBuffer buffer = ByteBuffer.wrap(response);
        byte tag = buffer.get();
        // The data must start with the SEQUENCE tag 0x30; anything else throws major 45.
        if ((tag & 0xff) != 0x30) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JpkiException(45, 33,
                    16, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_cert));

        }

        // remove DER's length info bytes
        certLen = buffer.get() & 0xff;
        // Long form: 0x81 to 0xFF says how many following bytes hold the length, and exactly 0x80
        // (indefinite length) is rejected. Example: 30 82 05 1A gives lengthOfLength 2, certLen
        // 0x051A = 1306 and certHeaderLen 4.
        if (certLen >= 0x80) {
            if (certLen <= 0x80) {
                JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::loadCert: Abnormal end");
                throw new JpkiException(45, 33,
                        17, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_cert));

            }
            // bytes to complete DER's Length field
            int lengthOfLength = certLen - 0x80;

            // determine content-length
            certLen = 0;
            certHeaderLen = 2;
            // Length bytes are accumulated big-endian. Each one also extends the header, which
            // starts at 2 for the tag and the first length byte.
            for (int pos = 0; pos < lengthOfLength; pos++) {
                byte lenByte = buffer.get();
                certHeaderLen++;
                certLen = (certLen << 8) | (lenByte & 0xff);
            }
        } else {
            // only 1 byte to represent Length field
            certHeaderLen = 2;
        }
        JpkiUtil.logAndGet("cert header length:", certHeaderLen, JpkiProgressDialog.getInstance(), 3)
                .logInfo("cert data length:" + certLen, 3);

        // calculate total length of certificate
        int totalCertLen = certLen + certHeaderLen;
        // The total is capped at 3900 bytes before the buffer is allocated; the 1306-byte example
        // gives 1310 and passes.
        if (3900 < totalCertLen) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JpkiException(45, 33,
                    18, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_cert));

        }
        ByteBuffer certBuffer = ByteBuffer.allocate(totalCertLen);

        // copy data and remaining data
        remainingLen = totalCertLen;
        // Up to 255 bytes of the first read are reused. A short certificate such as 30 7F ...
        // (total 129) is copied entirely from it, and the loop below never runs.
        certBuffer.put(response, 0, Math.min(totalCertLen, 255));
        remainingLen -= Math.min(totalCertLen, 255);

        // The next read starts at offset 255 because the first read asked for 255 bytes. For the
        // 1310-byte example, 1055 bytes remain, so four reads of 255 and one of 35 follow at
        // offsets 255, 510, 765, 1020 and 1275.
        receivedLen = 255;
        while (0 < remainingLen) {
            le = Math.min(remainingLen, 255);
            response = readBinary(receivedLen, le);
            certBuffer.put(response);

            // Progress uses the actual reply length, so a shorter reply is followed by a read from
            // the new offset on the next pass.
            receivedLen += response.length;
            remainingLen -= response.length;
        }

        // certBuffer was allocated to exactly totalCertLen, so once remainingLen reaches zero its
        // backing array is the full certificate with no trailing bytes.
        byte[] cert = certBuffer.array();

        JpkiProgressDialog.getInstance();
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::loadCert: end");
        return cert;
    }

    /**
     * Parses the bytes with parseCertificate and returns the key as RSAPublicKey. A certificate
     * with a non-RSA key makes the cast throw ClassCastException, which is not wrapped in a
     * JpkiException.
     */
    public static RSAPublicKey getPubKey(byte[] certBytes) throws JpkiException {
        RSAPublicKey pubKey = null;
        X509Certificate cert;
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getPubKey: start");
        JpkiProgressDialog.getInstance();
        if (certBytes == null || certBytes.length == 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getPubKey: Abnormal end");
            throw new JpkiException(50, 33,
                    19, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_failed_decode_cert));

        }

        cert = parseCertificate(certBytes);
        pubKey = (RSAPublicKey) cert.getPublicKey();

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getPubKey: end");
        return pubKey;
    }

    /**
     * Runs the card's signing command (CLA 0x80, INS 0x2A) on the caller's input using the key
     * file for procType 1 or 2, and returns the card's response data as the signature.
     */
    public static byte[] sign(int procType, byte[] digest) throws JpkiException {
        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::sign: start").
                logInfo("JPKISmartCardUtils::sign: procType:" + procType, 3);

        byte[] keyFileIdentifier;

        // determine and select file to read
        JpkiProgressDialog.getInstance();
        if (procType == 1) {
            keyFileIdentifier = SIGN_KEY_FILE_1;
        } else if (procType == 2) {
            keyFileIdentifier = SIGN_KEY_FILE_2;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getLoginStatus: Abnormal end");
            throw new JpkiException(36, 33,
                    28, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }
        // The input must be 1 to 245 bytes and is sent unchanged, so any hashing, for example with
        // getDigest, is the caller's job.
        if (digest == null || digest.length == 0 || 245 < digest.length) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::sign: Abnormal end");
            throw new JpkiException(66, 33,
                    29, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_sign_target));

        }
        // The key file is selected first. ne 256 with a data field makes transmit write Le as
        // 0x00, which the short APDU form reads as 256 response bytes.
        selectFile(keyFileIdentifier);

        // compute the signature on the card
        byte[] response = transmit((byte) 0x80, (byte) 0x2A, (byte) 0x00,
                (byte) 0x80, digest, 256);
        JpkiProgressDialog.getInstance();
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::sign: end");
        return response;
    }

    /**
     * Verifies the old PIN and replaces it with the new one. activateApp runs before login because
     * the PIN file has to be found inside the application that belongs to passwordType.
     */
    public static void changePassword(int passwordType, char[] oldPassword, char[] newPassword) throws JpkiException {
        int apType;

        JpkiUtil.logInt("JPKISmartCardUtils::changePassword: passwordType:", passwordType,
                JpkiUtil.logAndGetLogger("JPKISmartCardUtils::changePassword: start"), 3);
        if (oldPassword != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKISmartCardUtils::changePassword: password:***", 5);
        }
        if (newPassword != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKISmartCardUtils::changePassword: newPassword:***", 5);
        }

        // passwordType 1 and 2 share apType 1, while 3, 4 and 5 map to apTypes 2, 3 and 4.
        if (passwordType == 2 || passwordType == 1) {
            apType = 1;
        } else if (passwordType == 3) {
            apType = 2;
        } else if (passwordType == 4) {
            apType = 3;
        } else if (passwordType == 5) {
            apType = 4;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: Abnormal end");
            throw new JpkiException(36, 33,
                    5, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_argment));

        }

        // activate application
        activateApp(apType);

        // verify old PIN
        try {
            // login selects and verifies the PIN file, leaving it selected for the change command.
            // Its errors are re-coded: majorCode 63 (wrong PIN) becomes 30, 64 (locked) becomes 31
            // and any other failure 32, each keeping the original as cause.
            login(passwordType, oldPassword);
        } catch (JpkiException jpkiException) {
            if (jpkiException.majorCode == 63) {
                JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JpkiException(30, 33,
                        11, jpkiException);
            } else if (jpkiException.majorCode == 64) {
                JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JpkiException(31, 33,
                        12, jpkiException);
            } else {
                JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JpkiException(32, 33,
                        13, jpkiException);
            }
        }

        // convert pin to uppercase
        int size2 = newPassword.length;
        // The new PIN gets the same conversion as in login: upper-case, then the low 8 bits of
        // each char.
        byte[] newPasswordBytes = new byte[size2];
        for (int i = 0; i < newPasswordBytes.length; i++) {
            newPasswordBytes[i] = (byte) Character.toUpperCase(newPassword[i]);
        }

        // Types 1 to 3 use CHANGE REFERENCE DATA (INS 0x24) with P1 0x01, sending only the new
        // value after the old one was just verified. Types 4 and 5 use the class-0x80 command INS
        // 0x32. Any failure becomes major 32, minor 14.
        try {
            // change pin
            if (passwordType == 1 || passwordType == 2 || passwordType == 3) {
                transmit((byte) 0x00, (byte) 0x24, (byte) 0x01, (byte) 0x80,
                        newPasswordBytes, 0);
            } else {
                transmit((byte) 0x80, (byte) 0x32, (byte) 0x00, (byte) 0x80,
                        newPasswordBytes, 0);
            }
        } catch (JpkiException jpkiException) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: Abnormal end");
            throw new JpkiException(32, 33,
                    14, jpkiException);
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::changePassword: end");
    }

    /**
     * Sends the SELECT by AID for JPKI_AP_AID without the token-info checks that activateApp
     * performs, so success means only that the card answered 9000.
     */
    public static void activateJpkiIgnoreToken() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::activateJpkiIgnoreToken: start");

        // select AP
        transmit((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                (byte) 0x0C, JPKI_AP_AID, 0);

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::activateJpkiIgnoreToken: end");
    }

    /**
     * Parses the bytes with the platform X.509 CertificateFactory. A parse failure becomes major
     * 50, minor 23, and an I/O failure major 50, minor 24.
     */
    public static X509Certificate parseCertificate(byte[] certBytes) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getCertAnalysis: start");

        JpkiProgressDialog.getInstance();
        InputStream inStream = new ByteArrayInputStream(certBytes);
        X509Certificate cert = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) factory.generateCertificate(inStream);
            inStream.close();
        } catch (CertificateException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getCertAnalysis: Abnormal end");
            throw new JpkiException(50, 33,
                    23, e);
        } catch (IOException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getCertAnalysis: Abnormal end");
            throw new JpkiException(50, 33,
                    24, e);
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getCertAnalysis: end");
        return cert;
    }

    /**
     * Hashes data on the host: 0x8004 selects SHA-1 and 0x800C SHA-256. Other codes throw major 46
     * before data is checked, null data throws major 65, and an empty array is hashed normally.
     */
    public static byte[] getDigest(int hashAlgo, byte[] data) throws JpkiException {
        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::getDigest: start").
                logInfo("JPKISmartCardUtils::getDigest: algType:" + hashAlgo, 3);
        String algoName;
        byte[] result;
        JpkiProgressDialog.getInstance();
        if (hashAlgo == 0x8004) {
            algoName = "SHA-1";
        } else if (hashAlgo == 0x800C) {
            algoName = "SHA-256";
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JpkiException(46, 33,
                    25, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_alg_type));

        }

        if (data == null) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JpkiException(65, 33,
                    26, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_hash_target));

        }

        // cal digest
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algoName);
        } catch (NoSuchAlgorithmException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JpkiException(52, 33,
                    27, e);
        }
        messageDigest.update(data);
        result = messageDigest.digest();
        JpkiProgressDialog.getInstance();
        JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getDigest: end");
        return result;
    }

    /**
     * Checks a raw RSA signature on the host; hashAlgo is only validated and does not choose the
     * algorithm.
     */
    public static boolean verify(int hashAlgo, RSAPublicKey pubKey, byte[] digest, byte[] sig) throws JpkiException {
        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::verify: start").
                logInfo("JPKISmartCardUtils::verify: algType:" + hashAlgo, 3);
        JpkiProgressDialog.getInstance();
        JpkiProgressDialog.getInstance();
        if (pubKey != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKISmartCardUtils::verify: pubKey:" + pubKey.toString(), 3);
        }

        // The checks run in this order, so when several arguments are bad the first failing one
        // decides the code: algorithm 46, input 67, signature 68, key 69. The key is logged above,
        // before its null check.
        if (hashAlgo != 0x8004 && hashAlgo != 0x800C) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JpkiException(46, 33,
                    30, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_alg_type));

        } else if (digest == null || digest.length == 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(67, 33,
                    31, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_verify_target));

        } else if (sig == null || sig.length == 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(68, 33,
                    32, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_signature));

        } else if (pubKey == null) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(69, 33,
                    33, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_public_key));

        }

        boolean result = false;

        // verify signature
        Signature signature1;
        try {
            // NONEwithRSA applies PKCS#1 v1.5 verification to the given bytes without hashing
            // them, so digest must be exactly the bytes that were signed.
            signature1 = Signature.getInstance("NONEwithRSA");
        } catch (NoSuchAlgorithmException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(51, 33,
                    34, e);
        }
        try {
            signature1.initVerify(pubKey);
        } catch (InvalidKeyException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(51, 33,
                    35, e);
        }
        try {
            signature1.update(digest);
            result = signature1.verify(sig);
        } catch (SignatureException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::verify: Abnormal end");
            throw new JpkiException(51, 33,
                    36, e);
        }
        JpkiUtil.logBoolAndMessage("JPKISmartCardUtils::verify: result:", result, JpkiProgressDialog.getInstance(), 3,
                "JPKISmartCardUtils::verify: end");
        return result;
    }

    /**
     * Builds one short APDU, sends it and returns the response data without the trailing status
     * word. It returns null when the card answers with the status word alone.
     */
    public static byte[] transmit(byte cla, byte ins, byte p1, byte p2,
                                  byte[] data, int ne) throws JpkiException {
        byte[] response;
        byte sw1, sw2;
        JpkiUtil.logInt("JPKISmartCardUtils::transmit: p2:", p2,
                JpkiUtil.logAndGet("JPKISmartCardUtils::transmit: p1:", p1,
                        JpkiUtil.logAndGet("JPKISmartCardUtils::transmit: ins:", ins,
                                JpkiUtil.logAndGet("JPKISmartCardUtils::transmit: cla:", cla,
                                        JpkiUtil.logAndGetLogger("JPKISmartCardUtils::transmit: start"), 3), 3), 3), 3);
        if (ins != 0x20 && ins != 0x24 &&
                ins != 0x32) {
            JpkiProgressDialog.getInstance();
        } else {
            JpkiProgressDialog.getInstance();
        }
        JpkiProgressDialog.getInstance().logInfo("JPKISmartCardUtils::transmit: outLen:" + ne, 3);
        // 261 covers the largest APDU built here: 4 header bytes, one Lc byte, up to 255 data
        // bytes and one Le byte.
        ByteBuffer buffer = ByteBuffer.allocate(261);
        buffer.put(cla);
        buffer.put(ins);
        buffer.put(p1);
        buffer.put(p2);
        if (data != null) {
            buffer.put((byte) data.length);
            buffer.put(data);
        }
        // Le is added only when ne is positive. With no data it is ne itself (1 to 255 from
        // readBinary); with data it is 0x00, so a case-4 command such as sign asks for up to 256
        // bytes.
        if (0 < ne) {
            if (data == null) {
                buffer.put((byte) ne);
            } else {
                buffer.put((byte) 0x00);
            }
        }

        ((Buffer) buffer).flip();

        // After the flip, remaining() equals the bytes actually written, so buffer2 holds just the
        // APDU: 5 bytes for READ BINARY, or 4 + 1 + n for a SELECT with n data bytes.
        byte[] buffer2 = new byte[buffer.remaining()];
        buffer.get(buffer2);
        if (ins != 0x20 && ins != 0x24 &&
                ins != 0x32) {
            JpkiProgressDialog.getInstance();
        } else {
            JpkiProgressDialog.getInstance();
        }

        // transmit APDU
        try {
            // Any CardReader failure is wrapped as major 9, minor 38. A null or one-byte reply
            // then throws major 61 with minor 39 or 40.
            response = CardReader.instance.transmit(buffer2);
        } catch (JpkiException jpkiException) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            throw new JpkiException(9, 33,
                    38, jpkiException);
        }
        JpkiProgressDialog.getInstance();

        if (response == null) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_failed_receive);
            throw new JpkiException(61, 33,
                    39, errorMsg);

        } else if (response.length < 2) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_failed_receive);
            throw new JpkiException(61, 33,
                    40, errorMsg);

        }

        byte[] responseWithoutSw;
        // Only replies longer than the two status bytes carry data.
        if (2 < response.length) {
            responseWithoutSw = Arrays.copyOfRange(response, 0, response.length - 2);
        } else {
            responseWithoutSw = null;
        }

        // check SW1 and SW2
        JpkiProgressDialog.getInstance();
        sw1 = response[response.length - 2];
        sw2 = response[response.length - 1];
        // SW1 and SW2 are masked to unsigned and combined big-endian: 0x63 and 0xC2 give 0x63C2,
        // which falls in the retry range and throws major 63.
        int sw = ((sw1 & 0xff) << 8) | (sw2 & 0xff);
        JpkiProgressDialog.getInstance().logVerbose(String.format("sw:%04X", sw));
        if (sw == 0x9000) {
            // 9000: success
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: end");
            return responseWithoutSw;

        } else if (sw == 0x6300) {
            // 6300: verification failed
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(
                    R.string.exception_nfc_wrong_password) + " (" + String.format("%04X", sw) + ")";
            throw new JpkiException(63, 33,
                    41, errorMsg);

        } else if (0x63c1 <= sw && sw <= 0x63cf) {
            // 63C1-63CF: verification failed, retries remain
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(
                    R.string.exception_nfc_wrong_password) + " (" + String.format("%04X", sw) + ")";
            throw new JpkiException(63, 33,
                    41, errorMsg);

        } else if (sw == 0x63c0 || sw == 0x6984) {
            // 63C0 / 6984: PIN locked
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(
                    R.string.exception_nfc_locked_password) + " (" + String.format("%04X", sw) + ")";
            throw new JpkiException(64, 33,
                    42, errorMsg);

        } else {
            // execution error
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::transmit: Abnormal end");
            // Any other status word becomes major 62 with the status word itself as the minor
            // code; for example, 0x6A82 gives 27266.
            String errorMsg = JpkiBaseActivity.currentActivity.getResources().getString(
                    R.string.exception_nfc_error_response) + " (" + String.format("%04X", sw) + ")";
            throw new JpkiException(62, 33,
                    sw, errorMsg);

        }
    }

}
