/*
 * Static helpers that drive a contactless IC card over NFC by building ISO 7816-4 command APDUs
 * and checking the status word of each reply. They also parse certificates, compute digests and
 * verify RSA signatures locally with the standard Java security APIs. Every APDU goes through
 * transmit, which hands it to the NfcControl singleton and turns each non-success status word into
 * a typed JPKIMobileException; selectFile and readBinary are thin wrappers over it. The card
 * remembers the selected application and file between commands, so callers activate an application
 * first, then each operation selects its own elementary file before reading, logging in or
 * signing. changePassword chains activateApp, login and the change command in that order.
 */
package jp.go.pelvevo.mobile.nfc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * Every member is static and no instance state is kept; the only state between calls is the
 * application and file currently selected on the card, so call order matters.
 */
public class JPKISmartCardUtils {

    /**
     * Selector for the key pair used by getLoginStatus, loadCert and sign; each picks the SIGN_*
     * or AUTH_* file ids from it and rejects any other value.
     */
    public static final int JPKI_FOR_SIGN = 1;
    public static final int JPKI_FOR_AUTH = 2;

    /**
     * Algorithm codes accepted by getDigest and verify; any other value raises INVALID_ALG_TYPE.
     */
    public static final int JPKI_CALG_SHA1 = 0x00008004;
    public static final int JPKI_CALG_SHA_256 = 0x0000800C;

    /**
     * Combined with JPKI_FOR_SIGN or JPKI_FOR_AUTH in loadCert to choose one of four certificate
     * files.
     */
    public static final int JPKI_USER_CERT = 1;
    public static final int JPKI_CA_CERT = 2;

    /**
     * Status words compared in transmit: JPKI_S_CARD_SUCCESS passes, the NEVER_LOCK value and the
     * inclusive START..END range map to WRONG_PASSWORD_NFC, the two lock values map to
     * LOCKED_PASSWORD_NFC, and anything else becomes ERROR_RESPONSE_NFC.
     */
    public static final int JPKI_S_CARD_SUCCESS = 0x9000;
    public static final int JPKI_E_CARD_WRONG_PASSWORD_NEVER_LOCK = 0x6300;
    public static final int JPKI_E_CARD_WRONG_PASSWORD_START = 0x63C1;
    public static final int JPKI_E_CARD_WRONG_PASSWORD_END = 0x63CF;
    public static final int JPKI_E_CARD_LOCK = 0x63C0;
    public static final int JPKI_E_CARD_LOCKED = 0x6984;

    /**
     * Password selectors for login and changePassword; SIGN and AUTH both belong to AP_TYPE_JPKI,
     * while each other type maps to its own application type.
     */
    public static final int PASSWORD_TYPE_SIGN = 1;
    public static final int PASSWORD_TYPE_AUTH = 2;
    public static final int PASSWORD_TYPE_KENMEN = 3;
    public static final int PASSWORD_TYPE_BANGO_JUKI = 4;
    public static final int PASSWORD_TYPE_BANGO_HONNIN = 5;
    /**
     * Application selectors for activateApp, each paired with one of the *_AID arrays below.
     */
    public static final int AP_TYPE_JPKI = 1;
    public static final int AP_TYPE_KENMEN = 2;
    public static final int AP_TYPE_BANGO_JUKI = 3;
    public static final int AP_TYPE_BANGO_HONNIN = 4;

    /**
     * Plain digest sizes for SHA-1 and SHA-256, matching what getDigest returns for the two
     * algorithm codes.
     */
    public static final int LENGTH_DIGEST_SHA1 = 20;
    public static final int LENGTH_DIGEST_SHA256 = 32;
    /**
     * OID_SHA1 holds 15 bytes and OID_SHA256 holds 19, so 15 + 20 = 35 and 19 + 32 = 51 give these
     * combined lengths.
     */
    public static final int LENGTH_DIGEST_SHA1_WITH_OID = 35;
    public static final int LENGTH_DIGEST_SHA256_WITH_OID = 51;

    /**
     * Fixed prefix bytes whose lengths make up the *_WITH_OID sizes above; nothing in this class
     * reads them.
     */
    public static final byte[] OID_SHA1 ={ 0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,
                                           0x03,0x02,0x1a,0x05,0x00,0x04,0x14 };
    public static final byte[] OID_SHA256 ={ 0x30,0x31,0x30,0x0d,0x06,0x09,0x60,(byte) 0x86,
                                             0x48,0x01,0x65,0x03,0x04,0x02,0x01,0x05,
                                             0x00,0x04,0x20 };

    /**
     * Class bytes for the APDU header: SIGN and CHANGE_KEY are sent with JPKI_MULTOS_AP, every
     * other command with JPKI_MULTOS_OS.
     */
    private static final byte JPKI_MULTOS_OS = 0x00;
    private static final byte JPKI_MULTOS_AP = (byte)0x80;

    /**
     * Instruction bytes, each checked by the card; transmit also uses LOGIN, CHANGE_PASSWORD and
     * CHANGE_KEY to decide when to hide the data field from logs.
     */
    private static final byte JPKI_READBINARY = (byte)0xB0;
    /**
     * Largest chunk a single READ BINARY may request; readBinary rejects anything larger, and
     * loadCert reads certificates in chunks of this size.
     */
    private static final int JPKI_READBINARY_MAX_SIZE = 0xFF;
    private static final byte JPKI_SELECTFILE = (byte)0xA4;
    private static final byte JPKI_LE_SIGN = 0x00;
    private static final byte JPKI_SIGN = (byte)0x2A;
    private static final byte JPKI_LOGIN = 0x20;
    private static final byte JPKI_CHANGE_PASSWORD = 0x24;
    private static final byte JPKI_CHANGE_KEY = 0x32;

    /**
     * P1 for SELECT chooses between selecting an application by its name (activateApp) and
     * selecting an elementary file by its two-byte id (selectFile).
     */
    private static final byte JPKI_P1_SELECTFILE_DFNAME = 0x04;
    private static final byte JPKI_P1_SELECTFILE_EFNAME = 0x02;
    private static final byte JPKI_P1_SIGN = 0x00;
    private static final byte JPKI_P1_LOGIN = 0x00;
    private static final byte JPKI_P1_CHANGE_PASSWORD = 0x01;
    private static final byte JPKI_P1_CHANGE_KEY = 0x00;

    /**
     * P2 values sent unchanged with the matching instructions.
     */
    private static final byte JPKI_P2_SELECTFILE = 0x0C;
    private static final byte JPKI_P2_SIGN = (byte) 0x80;
    private static final byte JPKI_P2_LOGIN = (byte) 0x80;
    private static final byte JPKI_P2_CHANGE_PASSWORD = (byte) 0x80;
    private static final byte JPKI_P2_CHANGE_KEY = (byte) 0x80;

    /**
     * Provider-independent algorithm names passed to CertificateFactory, MessageDigest and
     * Signature.
     */
    private static final String JPKI_X509_CERTIFICATE = "X.509";
    private static final String JPKI_ALG_NAME_SHA1 = "SHA-1";
    private static final String JPKI_ALG_NAME_SHA256 = "SHA-256";
    /**
     * verify uses NONEwithRSA, which checks the signature over the bytes given without hashing
     * them first.
     */
    private static final String JPKI_ALG_NAME_NONE_WITH_RSA = "NONEwithRSA";
    private static final String JPKI_ALG_NAME_SHA1_WITH_RSA = "SHA1withRSA";
    private static final String JPKI_ALG_NAME_SHA256_WITH_RSA = "SHA256withRSA";

    /**
     * Application name sent by activateApp for AP_TYPE_JPKI and by activateJpkiIgnoreToken; the
     * two-byte arrays after it are file ids for selectFile.
     */
    private static final byte[] JPKI_AP_AID = { (byte) 0xD3,(byte) 0x92,(byte) 0xF0,0x00,
                                                0x26,0x01,0x00,0x00,0x00,0x01 };
    /**
     * Id of the file read by getTokenInfo, whose first TOKENINFO_LABEL_SIZE bytes are compared
     * with TOKENINFO_BANGO_LABEL.
     */
    private static final byte[] TOKEN_INFO = { 0x00,0x06 };
    private static final byte[] SIGN_USER_PASSWORD = { 0x00,0x1B };
    private static final byte[] SIGN_USER_CERT = { 0x00,0x01 };
    private static final byte[] SIGN_CA_CERT = { 0x00,0x02 };
    private static final byte[] SIGN_PRIVATE_KEY = { 0x00,0x1A };
    private static final byte[] AUTH_USER_PASSWORD = { 0x00,0x18 };
    private static final byte[] AUTH_USER_CERT = { 0x00,0x0A };
    private static final byte[] AUTH_CA_CERT = { 0x00,0x0B };
    private static final byte[] AUTH_PRIVATE_KEY = { 0x00,0x17 };

    /**
     * Application names for the other three application types; JUKI_PASSWORD and HONNIN_PASSWORD
     * share the same file id but live in different applications, so which one login reaches
     * depends on the earlier activateApp.
     */
    private static final byte[] KENMEN_AP_AID = { (byte) 0xD3,(byte) 0x92,0x10,0x00,
                                                  0x31,0x00,0x01,0x01,0x04,0x08 };
    private static final byte[] KENMEN_PASSWORD = { 0x00,0x11 };
    private static final byte[] JUKI_AP_AID = { (byte) 0xD3,(byte) 0x92,0x10,0x00,
                                                0x31,0x00,0x01,0x01,0x01,0x00 };
    private static final byte[] JUKI_PASSWORD = { 0x00,0x1C };
    private static final byte[] HONNIN_AID = { (byte) 0xD3,(byte) 0x92,0x10,0x00,
                                               0x31,0x00,0x01,0x01,0x04,0x01 };
    private static final byte[] HONNIN_PASSWORD = { 0x00,0x1C };

    /**
     * Fixed-width labels; activateApp compares getBytes() of TOKENINFO_BANGO_LABEL with the
     * TOKENINFO_LABEL_SIZE bytes read, and Arrays.equals only matches when both arrays are exactly
     * the same length.
     */
    public static final String TOKENINFO_LABEL = "JPKIAPICCTOKEN                  ";
    public static final String TOKENINFO_BANGO_LABEL = "JPKIAPICCTOKEN2                 ";

    /**
     * Number of bytes getTokenInfo reads from offset 0 of the token file.
     */
    private static final int TOKENINFO_LABEL_SIZE = 32;

    /**
     * Upper bound in loadCert on the header-plus-body length parsed from the certificate's outer
     * SEQUENCE.
     */
    private static final int JPKI_MAX_CERT_SIZE = 0xF3C;
    /**
     * Longest PIN login sends; a longer PIN is dropped before the command is built.
     */
    private static final int JPKI_LOGIN_MAX_SIZE = 0xFF;
    /**
     * Upper bound on the data sign sends to the card.
     */
    private static final int JPKI_MAX_SIGN_TARGET_SIZE = 0xF5;

    /**
     * First code number of every JPKIMobileException raised here; several throws use the literal
     * 33, which has the same value.
     */
    private static final int CLASS_ERR_CODE = 33;
    /**
     * DER tag byte that loadCert requires as the first byte of a certificate file.
     */
    private static final int TAG_SEQUENCE = 0x30;

    /**
     * Reports whether NfcControl sees a card, with no card traffic; the result is only logged and
     * returned.
     */
    public static boolean getCardStatus(){
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCardStatus: start");
        boolean ret = NfcControl.getInstance().isCardSet();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::getCardStatus: result:" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCardStatus: end");
        return ret;
    }

    /**
     * Reports NfcControl's connection state; no APDU is sent.
     */
    public static boolean isConnect(){
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::isConnect: start");
        boolean ret = NfcControl.getInstance().isConnect();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::isConnect: result:" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::isConnect: end");
        return ret;
    }

    /**
     * Opens the NFC connection through NfcControl; every transmit-based method below depends on it
     * having succeeded.
     */
    public static boolean connect(){
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::connect: start");
        boolean ret = NfcControl.getInstance().connect();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::connect: result:" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::connect: end");
        return ret;
    }

    /**
     * Closes the NFC connection through NfcControl and returns its result unchanged.
     */
    public static boolean disconnect(){
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::disconnect: start");
        boolean ret = NfcControl.getInstance().disconnect();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::disconnect: result:" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::disconnect: end");
        return ret;
    }

    /**
     * Selects the application matching apType on the card; for AP_TYPE_JPKI it first checks
     * whether that application is already current and then confirms the card by its token label.
     */
    public static void activateApp(int apType) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateApp: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::activateApp: apType:" + apType);
        // Unknown apType values fail here with INVALID_ARGMENT before any command is sent.
        byte[] apAid;
        if(apType == AP_TYPE_JPKI){
            apAid = JPKI_AP_AID;
        }else if(apType == AP_TYPE_KENMEN){
            apAid = KENMEN_AP_AID;
        }else if(apType == AP_TYPE_BANGO_JUKI){
            apAid = JUKI_AP_AID;
        }else if(apType == AP_TYPE_BANGO_HONNIN){
            apAid = HONNIN_AID;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateApp: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 1, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // For AP_TYPE_JPKI this becomes true only when the token file can already be read in the
        // current selection and carries TOKENINFO_BANGO_LABEL; other types always select.
        boolean isActivated = false;

        // Any card error in this probe is swallowed, so a card with a different application
        // selected just falls through to the explicit SELECT below.
        if(apType == AP_TYPE_JPKI){
            try{
                byte[] readToken = getTokenInfo();
                JPKILog.getInstance().debugOutputBinaryData("token", readToken);
                // A label of the wrong length or content leaves isActivated false.
                isActivated = Arrays.equals(readToken, TOKENINFO_BANGO_LABEL.getBytes());
            }catch(JPKIMobileException e){
                //失敗した場合はcatchし、以下の処理を続行する
            }
        }

        // Skipping the SELECT when the label already matches avoids a redundant round trip; the
        // other application types are always selected.
        if(isActivated){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "application is already activated.");
        }else{
            // SELECT by application name with no Le; a non-success status word throws from
            // transmit and leaves the method.
            transmit(JPKI_MULTOS_OS, JPKI_SELECTFILE, JPKI_P1_SELECTFILE_DFNAME, JPKI_P2_SELECTFILE, apAid, 0);
            // After a fresh SELECT the token label must match, otherwise the card is rejected as
            // INVALID_IC_CARD, so a card that has this application but another label still fails.
            if(apType == AP_TYPE_JPKI){
                byte[] token = getTokenInfo();
                JPKILog.getInstance().debugOutputBinaryData("token", token);
                if(!Arrays.equals(token, TOKENINFO_BANGO_LABEL.getBytes())){
                    JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateApp: Abnormal end");
                    throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_IC_CARD, CLASS_ERR_CODE, 2, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_card));
                }
            }
        }
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateApp: end");
    }

    /**
     * Selects the JPKI application unconditionally, without the token label check that activateApp
     * performs.
     */
    public static void activateJpkiIgnoreToken() throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateJpkiIgnoreToken: start");
        transmit(JPKI_MULTOS_OS, JPKI_SELECTFILE, JPKI_P1_SELECTFILE_DFNAME, JPKI_P2_SELECTFILE, JPKI_AP_AID, 0);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::activateJpkiIgnoreToken: end");
    }

    /**
     * Selects the token file in the current application and returns its first TOKENINFO_LABEL_SIZE
     * bytes; it needs the right application to be selected already.
     */
    public static byte[] getTokenInfo() throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getTokenInfo: start");

        // Selecting the file first is required because readBinary reads from whatever file is
        // currently selected.
        selectFile(TOKEN_INFO);
        byte[] result = readBinary(0, TOKENINFO_LABEL_SIZE);
        JPKILog.getInstance().debugOutputBinaryData("token", result);

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getTokenInfo: end");
        return result;
    }

    /**
     * Selects the user certificate file for procType and returns true only when a one-byte READ
     * BINARY on it succeeds; a failing SELECT is not caught and propagates.
     */
    public static boolean getLoginStatus(int procType) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getLoginStatus: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::getLoginStatus: procType:" + procType);
        // Only JPKI_FOR_SIGN and JPKI_FOR_AUTH are accepted; the certificate file, not the key
        // file, is what gets probed.
        byte[] certFile = null;
        if(procType == JPKI_FOR_SIGN){
            certFile = SIGN_USER_CERT;
        }else if(procType == JPKI_FOR_AUTH){
            certFile = AUTH_USER_CERT;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getLoginStatus: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 3, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        selectFile(certFile);

        boolean result = false;
        // Any JPKIMobileException from the read, whatever its status word, turns into a false
        // result.
        try{
            readBinary(0, 1);
            result = true;
        }catch(JPKIMobileException e){
            //失敗した場合はcatchし、結果にfalseを設定する
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::getLoginStatus: result:" + result);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getLoginStatus: end");
        return result;
    }

    /**
     * Verifies a PIN against the password file for passwordType in the currently selected
     * application; on a wrong or locked PIN transmit throws WRONG_PASSWORD_NFC or
     * LOCKED_PASSWORD_NFC.
     */
    public static void login(int passwordType, char[] pin) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::login: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::login: passwordType:" + passwordType);
        // Only the PIN length is logged, never its characters.
        if(pin != null){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "JPKISmartCardUtils::login: pin length:" + pin.length);
        }

        // passwordType picks the file id; it does not select an application, so the caller must
        // have run activateApp for the matching application.
        byte[] passwordFile;
        if(passwordType == PASSWORD_TYPE_SIGN){
            passwordFile = SIGN_USER_PASSWORD;
        }else if(passwordType == PASSWORD_TYPE_AUTH){
            passwordFile = AUTH_USER_PASSWORD;
        }else if(passwordType == PASSWORD_TYPE_KENMEN){
            passwordFile = KENMEN_PASSWORD;
        }else if(passwordType == PASSWORD_TYPE_BANGO_JUKI){
            passwordFile = JUKI_PASSWORD;
        }else if(passwordType == PASSWORD_TYPE_BANGO_HONNIN){
            passwordFile = HONNIN_PASSWORD;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::login: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 4, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // Stays null when pin is null or too long, in which case the LOGIN command goes out with
        // no data field.
        byte[] passwordBinary = null;
        // A PIN longer than JPKI_LOGIN_MAX_SIZE is discarded rather than truncated, because the
        // single length byte in transmit cannot describe more data.
        if(pin != null){
            if(JPKI_LOGIN_MAX_SIZE < pin.length){
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "illegal pin length:" + pin.length);
                pin = null;
            }
        }

        if(pin != null){
            passwordBinary = new byte[pin.length];
            for(int i = 0; i < pin.length; i++){
                // Letters are upper-cased and each char is narrowed to its low 8 bits, so 'a'
                // becomes 'A' (0x41) and a PIN is case-insensitive from the card's point of view.
                passwordBinary[i] = (byte) Character.toUpperCase(pin[i]);
            }
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "changed pin length:" + passwordBinary.length);
        }
        // SELECT must precede LOGIN because the card applies the PIN to the currently selected
        // password file.
        selectFile(passwordFile);
        transmit(JPKI_MULTOS_OS, JPKI_LOGIN, JPKI_P1_LOGIN, JPKI_P2_LOGIN, passwordBinary, 0);

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::login: end");
    }

    /**
     * Returns true without sending anything to the card.
     */
    public static boolean logout() {
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::logout: start");
        boolean result = true;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::disconnect: logout:" + result);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::logout: end");
        return result;
    }

    /**
     * Selects the application for passwordType, logs in with the current password, then sends the
     * new one; login errors are re-wrapped into FAILED_LOGIN_PW, LOCK_PW or FAILED_CHANGE_PASS_PW,
     * and errors from the change command into FAILED_CHANGE_PASS_PW.
     */
    public static void changePassword(int passwordType, char[] password, char[] newPassword) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::changePassword: passwordType:" + passwordType);
        if(password != null){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "JPKISmartCardUtils::changePassword: password length:" + password.length);
        }
        if(newPassword != null){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "JPKISmartCardUtils::changePassword: newPassword length:" + newPassword.length);
        }

        // SIGN and AUTH share the JPKI application; an unknown passwordType fails before any card
        // traffic.
        int aptype;
        if(passwordType == PASSWORD_TYPE_SIGN || passwordType == PASSWORD_TYPE_AUTH){
            aptype = AP_TYPE_JPKI;
        }else if(passwordType == PASSWORD_TYPE_KENMEN){
            aptype = AP_TYPE_KENMEN;
        }else if(passwordType == PASSWORD_TYPE_BANGO_JUKI){
            aptype = AP_TYPE_BANGO_JUKI;
        }else if(passwordType == PASSWORD_TYPE_BANGO_HONNIN){
            aptype = AP_TYPE_BANGO_HONNIN;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 5, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // activateApp errors are not re-wrapped and reach the caller with their own type.
        activateApp(aptype);
        // The change commands only act after a successful login to the same password file in this
        // session.
        try{
            login(passwordType, password);
        }catch(JPKIMobileException e){
            // The wrong-password and locked types raised by transmit are mapped to caller-facing
            // types; e keeps the card's status word in the cause.
            if(e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.WRONG_PASSWORD_NFC){
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_LOGIN_PW, CLASS_ERR_CODE, 11, e);
            }else if(e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.LOCKED_PASSWORD_NFC){
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.LOCK_PW, CLASS_ERR_CODE, 12, e);
            }else{
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_CHANGE_PASS_PW, CLASS_ERR_CODE, 13, e);
            }
        }

        // 新パスワードのアルファベットを大文字に変換
        byte[] newPassBytes = new byte[newPassword.length];
        // Same normalisation as login: upper case, then the low 8 bits of each char.
        for(int i = 0; i < newPassBytes.length; i++){
            newPassBytes[i] = (byte)Character.toUpperCase(newPassword[i]);
        }

        // No length check is made here; the bytes go straight into a single APDU whose length
        // field is one byte.
        try{
            // SIGN, AUTH and KENMEN passwords use CHANGE_PASSWORD with the OS class byte.
            if(passwordType == PASSWORD_TYPE_SIGN || passwordType == PASSWORD_TYPE_AUTH || passwordType == PASSWORD_TYPE_KENMEN){
                transmit(JPKI_MULTOS_OS, JPKI_CHANGE_PASSWORD, JPKI_P1_CHANGE_PASSWORD, JPKI_P2_CHANGE_PASSWORD, newPassBytes, 0);
            }else{
                // Both BANGO types use CHANGE_KEY with the application class byte.
                transmit(JPKI_MULTOS_AP, JPKI_CHANGE_KEY, JPKI_P1_CHANGE_KEY, JPKI_P2_CHANGE_KEY, newPassBytes, 0);
            }
        }catch(JPKIMobileException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_CHANGE_PASS_PW, CLASS_ERR_CODE, 14, e);
        }

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::changePassword: end");
    }

    /**
     * Reads a DER certificate from the card: one READ BINARY gets the first bytes, the outer
     * SEQUENCE header gives the total size, and further chunked reads fill the rest; the
     * certificate's application must already be selected.
     */
    public static byte[] loadCert(int procType, int certType) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::loadCert: procType:" + procType);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::loadCert: certType:" + certType);

        // Only the four SIGN/AUTH by USER/CA combinations are accepted.
        byte[] certFile;
        if((procType == JPKI_FOR_SIGN) && (certType == JPKI_USER_CERT)){
            certFile = SIGN_USER_CERT;
        }else if((procType == JPKI_FOR_SIGN) && (certType == JPKI_CA_CERT)){
            certFile = SIGN_CA_CERT;
        }else if((procType == JPKI_FOR_AUTH) && (certType == JPKI_USER_CERT)){
            certFile = AUTH_USER_CERT;
        }else if((procType == JPKI_FOR_AUTH) && (certType == JPKI_CA_CERT)){
            certFile = AUTH_CA_CERT;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 15, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // Selection must happen before readBinary, which reads from the current file.
        selectFile(certFile);

        // A full first chunk is read so the length header is available even in long form.
        byte[] readData = readBinary(0, JPKI_READBINARY_MAX_SIZE);

        JPKILog.getInstance().debugOutputBinaryData("readBinary", readData);

        // Wrapping lets the header be parsed with relative get() calls; the buffer position tracks
        // how many header bytes were used.
        ByteBuffer certHeader = ByteBuffer.wrap(readData);

        // SEQUENCE タグ
        byte tag = certHeader.get();
        // Compared as an unsigned value so a negative byte cannot match by accident.
        if((tag & 0xFF) != TAG_SEQUENCE){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_CERT_DATA, CLASS_ERR_CODE, 16, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_cert));
        }

        // SEQUENCE の長さ
        int lenSum = 0;
        // tagNum counts header bytes (tag plus length bytes) so that tagNum + lenSum is the full
        // encoded size.
        int tagNum = 0;
        byte len = certHeader.get();
        // Short form: one length byte, e.g. 0x30 0x45 gives lenSum 0x45 and tagNum 2.
        if((len & 0xFF) < 0x80){
            lenSum = len & 0xFF;
            tagNum = 2;
        }else{
            // 0x80 is the indefinite-length form, which DER forbids, so it is rejected.
            if((len & 0xFF) == 0x80){
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_CERT_DATA, CLASS_ERR_CODE, 17, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_cert));
            }

            // 0x80を引いて必要なバイト数を得る
            byte numBytes = (byte) ((len & 0xFF) - 0x80);

            // Long form: the low seven bits give how many big-endian length bytes follow, each of
            // which adds one to tagNum.
            tagNum = 2;
            for(int j = 0; j < numBytes; j++) {
                byte b = certHeader.get();
                tagNum++;
                // Worked example: 0x30 0x82 0x04 0x1A gives numBytes 2, lenSum 0x041A = 1050 and
                // tagNum 4, so the certificate is 1054 bytes.
                lenSum = lenSum << 8;
                lenSum = lenSum | (b & 0xFF);
            }
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert header length:" + tagNum);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert data length:" + lenSum);

        // Size check happens before allocation so an oversized header cannot request a large
        // buffer.
        int certTotalLen = tagNum + lenSum;
        if(certTotalLen > JPKI_MAX_CERT_SIZE){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_CERT_DATA, CLASS_ERR_CODE, 18, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_cert));
        }

        ByteBuffer certData = ByteBuffer.allocate(certTotalLen);
        // Only the certificate's own bytes are copied; for a certificate shorter than one chunk
        // the surplus read bytes are ignored.
        certData.put(readData, 0, Math.min(certTotalLen, JPKI_READBINARY_MAX_SIZE));

        // Each pass reads the next chunk at offset i; continuing the 1054-byte example, reads at
        // offsets 255, 510 and 765 take 255 bytes each and the read at 1020 takes 34.
        for(int i = JPKI_READBINARY_MAX_SIZE; i < certTotalLen; i += readData.length){
            readData = readBinary(i , Math.min(certTotalLen - i, JPKI_READBINARY_MAX_SIZE));
            certData.put(readData);
        }

        // The ByteBuffer was sized exactly to certTotalLen, so its backing array is the complete
        // certificate.
        byte[] result = certData.array();

        JPKILog.getInstance().debugOutputBinaryData("certData", result);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::loadCert: end");

        return result;
    }

    /**
     * Parses certData as X.509 and returns its public key cast to RSAPublicKey; null or empty
     * input fails with FAILED_DECODE_CERT before parsing.
     */
    public static RSAPublicKey getPubKey(byte[] certData) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getPubKey: start");

        JPKILog.getInstance().debugOutputBinaryData("certData", certData);

        if(certData == null || certData.length == 0){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getPubKey: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 19, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_failed_decode_cert));
        }

        // Parse failures surface from getCertAnalysis as FAILED_DECODE_CERT.
        X509Certificate cert = getCertAnalysis(certData);
        // The cast assumes an RSA key; any other key type throws ClassCastException, which is not
        // converted to JPKIMobileException.
        RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getPubKey: end");
        return pubKey;
    }

    /**
     * Parses certData and fills a CertificateProperties with the raw bytes, subject and issuer as
     * strings and DER, serial number as decimal text and bytes, and the RSA modulus.
     */
    public static CertificateProperties getCertificateProperties(byte[] certData) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertificateProperties: start");
        JPKILog.getInstance().debugOutputBinaryData("certData", certData);

        if(certData == null || certData.length == 0){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertificateProperties: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 20, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_failed_decode_cert));
        }

        X509Certificate cert = getCertAnalysis(certData);
        RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();

        // X509CertSelector.setCertificate copies the subject and issuer from cert, which lets
        // getSubjectAsBytes and getIssuerAsBytes return them as DER.
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        //プロパティを設定
        CertificateProperties property = new CertificateProperties();
        // Stores the caller's array itself, so later changes to certData show through this
        // property.
        property.mValue = certData;
        // getName() with no argument returns the RFC 2253 string form of the distinguished name.
        property.mSubject = cert.getSubjectX500Principal().getName();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "Subject:" + property.mSubject);
        try{
            // Returns the DER encoding of the subject name, or null if none was set; an encoding
            // failure becomes FAILED_DECODE_CERT.
            property.mSubjectDer = selector.getSubjectAsBytes();
            JPKILog.getInstance().debugOutputBinaryData("Subject(DER)", property.mSubjectDer);
        }catch(IOException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertificateProperties: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 21, e);
        }
        property.mIssuer = cert.getIssuerX500Principal().getName();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "Issuer:" + property.mIssuer);
        try{
            property.mIssuerDer = selector.getIssuerAsBytes();
            JPKILog.getInstance().debugOutputBinaryData("Issuer(DER)", property.mIssuerDer);
        }catch(IOException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertificateProperties: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 22, e);
        }
        // The serial number is kept in two forms: decimal digits and the BigInteger's big-endian
        // two's-complement bytes.
        BigInteger bigTmp = cert.getSerialNumber();
        property.mSerialNumber = bigTmp.toString();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "SerialNumber:" + property.mSerialNumber);
        // toByteArray may add a leading 0x00 when the top bit is set, e.g. serial 0x80 yields the
        // two bytes 0x00 0x80.
        property.mSerialNumberDer = bigTmp.toByteArray();
        JPKILog.getInstance().debugOutputBinaryData("SerialNumber(DER)", property.mSerialNumberDer);
        // The same sign-byte rule applies, so a modulus whose top bit is set comes back one byte
        // longer than its bit length suggests.
        property.mModulus = pubKey.getModulus().toByteArray();
        JPKILog.getInstance().debugOutputBinaryData("Modulus", property.mModulus);

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertificateProperties: end");
        return property;
    }

    /**
     * Decodes one certificate from certData with the platform X.509 CertificateFactory;
     * CertificateException and IOException both become FAILED_DECODE_CERT with different code
     * numbers.
     */
    public static X509Certificate getCertAnalysis(byte[] certData) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertAnalysis: start");

        JPKILog.getInstance().debugOutputBinaryData("certData", certData);

        InputStream in = null;
        X509Certificate cert = null;

        in = new ByteArrayInputStream(certData);
        // generateCertificate reads a single certificate from the stream, accepting DER or PEM per
        // the standard factory contract.
        CertificateFactory factory = null;
        try{
            factory = CertificateFactory.getInstance(JPKI_X509_CERTIFICATE);
            cert = (X509Certificate)factory.generateCertificate(in);
            in.close();
        }catch(CertificateException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertAnalysis: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 23, e);
        }catch(IOException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertAnalysis: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 24, e);
        }

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getCertAnalysis: end");
        return cert;
    }

    /**
     * Hashes the whole target with SHA-1 (20 bytes) or SHA-256 (32 bytes) chosen by digestType; an
     * empty array is allowed and yields the digest of empty input.
     */
    public static byte[] getDigest(int digestType, byte[] target) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::getDigest: algType:" + digestType);
        JPKILog.getInstance().debugOutputBinaryData("target", target);

        // An unknown digestType is rejected before target is checked, so both errors together
        // report INVALID_ALG_TYPE.
        String digestAlgo;
        if(digestType == JPKI_CALG_SHA1){
            digestAlgo = JPKI_ALG_NAME_SHA1;
        }else if(digestType == JPKI_CALG_SHA_256){
            digestAlgo = JPKI_ALG_NAME_SHA256;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ALG_TYPE, 33, 25, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_alg_type));
        }

        // Only null is rejected; length is not limited.
        if(target == null){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HASH_TARGET, 33, 26, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_hash_target));
        }

        // A missing algorithm provider becomes FAILED_GET_DIGEST.
        MessageDigest md;
        try{
            md = MessageDigest.getInstance(digestAlgo);
        }catch(NoSuchAlgorithmException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_GET_DIGEST, 33, 27, e);
        }

        // update followed by digest() hashes target in one pass and resets md.
        md.update(target);
        byte[] digestValue = md.digest();

        JPKILog.getInstance().debugOutputBinaryData("digest", digestValue);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: end");
        return digestValue;
    }

    /**
     * Asks the card to sign the given bytes with the private key chosen by procType and returns
     * the card's response data; the right application must be selected and the PIN for that key
     * already verified by login.
     */
    public static byte[] sign(int procType, byte[] digest) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::sign: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::sign: procType:" + procType);
        JPKILog.getInstance().debugOutputBinaryData("message", digest);

        // The error log on this path is labelled getLoginStatus, though it is raised here.
        byte[] keyFile;
        if(procType == JPKI_FOR_SIGN){
            keyFile = SIGN_PRIVATE_KEY;
        }else if(procType == JPKI_FOR_AUTH){
            keyFile = AUTH_PRIVATE_KEY;
        }else{
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getLoginStatus: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, 33, 28, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // Input must be 1 to JPKI_MAX_SIGN_TARGET_SIZE bytes, so the whole value fits into one
        // APDU data field.
        if(digest == null || digest.length == 0 || digest.length > JPKI_MAX_SIGN_TARGET_SIZE){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::sign: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_SIGN_TARGET, 33, 29, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_sign_target));
        }

        // The signing command uses whichever key file is currently selected.
        selectFile(keyFile);

        // Because data is present, transmit sends the Le byte JPKI_LE_SIGN rather than outLen; the
        // 0x100 only makes outLen positive so that an Le byte is appended.
        byte[] signature = transmit(JPKI_MULTOS_AP, JPKI_SIGN, JPKI_P1_SIGN, JPKI_P2_SIGN, digest, 0x100);

        JPKILog.getInstance().debugOutputBinaryData("signature", signature);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::sign: end");

        return signature;
    }

    /**
     * Checks sig against digest with pubKey using NONEwithRSA, returning the engine's true/false;
     * bad arguments and engine failures throw instead of returning false.
     */
    public static boolean verify(int algType, byte[] digest, byte[] sig, RSAPublicKey pubKey) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: start");

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::verify: algType:" + algType);
        JPKILog.getInstance().debugOutputBinaryData("message", digest);
        JPKILog.getInstance().debugOutputBinaryData("signature", sig);
        if(pubKey != null){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::verify: pubKey:" + pubKey.toString());
        }

        // algType is only range-checked; the NONEwithRSA engine compares against digest exactly as
        // passed and adds no digest prefix of its own.
        if(algType != JPKI_CALG_SHA1 && algType != JPKI_CALG_SHA_256){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::getDigest: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ALG_TYPE, 33, 30, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_alg_type));
        }

        // Arguments are checked in a fixed order, so the first bad one determines the error type.
        if(digest == null || digest.length == 0){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_VERIFY_TARGET, 33, 31, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_verify_target));
        }

        if(sig == null || sig.length == 0){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_SIGNATURE, 33, 32, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_signature));
        }

        if(pubKey == null){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_PUBLIC_KEY, 33, 33, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_public_key));
        }

        // Stays false unless verify() runs to completion.
        boolean validResult = false;
        Signature signature = null;
        try{
            // Engine lookup, key initialisation and verification each map their exception to
            // FAILED_VERIFY with a distinct code number.
            signature = Signature.getInstance(JPKI_ALG_NAME_NONE_WITH_RSA);
        }catch(NoSuchAlgorithmException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_VERIFY, 33, 34, e);
        }

        try{
            // initVerify throws InvalidKeyException when the key does not suit RSA verification.
            signature.initVerify(pubKey);
        }catch(InvalidKeyException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_VERIFY, 33, 35, e);
        }

        // verify() returns false for a mismatching signature; a malformed one may instead throw
        // SignatureException, which becomes FAILED_VERIFY.
        try{
            signature.update(digest);
            validResult = signature.verify(sig);
        }catch(SignatureException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_VERIFY, 33, 36, e);
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::verify: result:" + validResult);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::verify: end");

        return validResult;
    }

    /**
     * Selects an elementary file by its two-byte id within the current application; later
     * readBinary, LOGIN and SIGN commands act on this selection.
     */
    private static void selectFile(byte[] fileId) throws JPKIMobileException{
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::selectFile: start");

        JPKILog.getInstance().debugOutputBinaryData("fileID", fileId);
        // No Le is sent because this SELECT returns no data.
        transmit(JPKI_MULTOS_OS, JPKI_SELECTFILE, JPKI_P1_SELECTFILE_EFNAME, JPKI_P2_SELECTFILE, fileId, 0);

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::selectFile: end");
    }

    /**
     * Issues one READ BINARY of readLength bytes from offset in the selected file and returns the
     * response data without the status word.
     */
    private static byte[] readBinary(int offset, int readLength) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::readBinary: start");

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::readBinary: offset:" + offset);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::readBinary: length:" + readLength);

        // offset must be non-negative and readLength 1..JPKI_READBINARY_MAX_SIZE, because the
        // length becomes a single unsigned Le byte.
        if(offset < 0 || readLength <= 0 || JPKI_READBINARY_MAX_SIZE < readLength) {
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::readBinary: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 37, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_argment));
        }

        // The offset is split across P1 (high byte) and P2 (low byte); e.g. offset 300 gives P1 1
        // and P2 44.
        byte[] readData = transmit(JPKI_MULTOS_OS, JPKI_READBINARY, (byte)(offset / 0x100), (byte)(offset % 0x100), null, readLength);

        JPKILog.getInstance().debugOutputBinaryData("readData", readData);
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::readBinary: end");

        return readData;
    }

    /**
     * Builds a command APDU CLA INS P1 P2 [Lc data] [Le], sends it through NfcControl, strips the
     * two-byte status word and either returns the remaining response bytes or throws a
     * JPKIMobileException typed by that status word.
     */
    private static byte[] transmit(byte cla, byte ins, byte p1, byte p2, byte[] data, int outLen) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: start");

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::transmit: cla:" + cla);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::transmit: ins:" + ins);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::transmit: p1:" + p1);
        // For the PIN-carrying instructions only the data length is logged; for the rest the data
        // bytes are logged.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::transmit: p2:" + p2);
        // パスワードを含むコマンドはデータ本体を出力しない
        if(ins == JPKI_LOGIN || ins == JPKI_CHANGE_PASSWORD || ins == JPKI_CHANGE_KEY){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "JPKISmartCardUtils::transmit: in length:" + (data == null ? 0 : data.length));
        }else{
            JPKILog.getInstance().debugOutputBinaryData("JPKISmartCardUtils::transmit: in", data);
        }
        // outLen only controls whether an Le byte is appended and, when data is null, its value.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKISmartCardUtils::transmit: outLen:" + outLen);

        // 261 = 4 header bytes + 1 Lc + 255 data bytes + 1 Le, the largest short APDU this method
        // can build.
        ByteBuffer buf = ByteBuffer.allocate(261);
        // Header bytes go in the fixed order CLA, INS, P1, P2 expected by ISO 7816-4.
        buf.put(cla);
        buf.put(ins);
        buf.put(p1);
        buf.put(p2);
        // With no data the Lc field is omitted altogether, as READ BINARY requires.
        if(null != data){
            // The length is written as one byte, so a 255-byte payload is written as 0xFF and read
            // by the card as unsigned.
            byte len = (byte)data.length;
            buf.put(len).put(data);
        }
        // An Le byte is added only for positive outLen, so SELECT, LOGIN and the change commands
        // go out without one.
        if(0 < outLen){
            // Without data the expected length itself becomes Le, e.g. outLen 255 gives 0xFF and
            // outLen 1 gives 0x01.
            if(null == data){
                buf.put((byte)outLen);
            }else{
                // With data (the SIGN case) Le is always JPKI_LE_SIGN regardless of outLen.
                buf.put(JPKI_LE_SIGN);
            }
        }
        ((Buffer) buf).flip();
        // flip() set the limit to the bytes written, so sendApdu holds exactly the built command
        // and none of the unused capacity.
        byte[] sendApdu = new byte[buf.remaining()];
        buf.get(sendApdu);

        // The whole APDU is hidden from the log for PIN commands because it contains the PIN
        // bytes.
        if(ins == JPKI_LOGIN || ins == JPKI_CHANGE_PASSWORD || ins == JPKI_CHANGE_KEY) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "APDU length:" + sendApdu.length);
        } else {
            JPKILog.getInstance().debugOutputBinaryData("APDU", sendApdu);
        }

        // Transport failures inside NfcControl are wrapped as FAILED_TRANSMIT_NFC, keeping the
        // original as cause.
        byte[] recvApdu = null;
        try{
            recvApdu = NfcControl.getInstance().transmit(sendApdu);
        }catch(JPKIMobileException e){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_TRANSMIT_NFC, 33, 38, e);
        }

        JPKILog.getInstance().debugOutputBinaryData("Response", recvApdu);

        // A null reply or one shorter than the two status bytes counts as FAILED_RECEIVE_NFC.
        if(recvApdu == null){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_RECEIVE_NFC, 33, 39, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_nfc_failed_receive));
        }

        int recvApduLength = recvApdu.length;
        if(recvApduLength < 2){
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_RECEIVE_NFC, 33, 40, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_nfc_failed_receive));
        }

        // Stays null when the reply is only a status word, so callers such as SELECT get null on
        // success.
        byte[] copyOfrecvApdu = null;
        if(recvApduLength > 2)
        {
            copyOfrecvApdu = Arrays.copyOfRange(recvApdu, 0, recvApduLength - 2);
        }

        JPKILog.getInstance().debugOutputBinaryData("out", copyOfrecvApdu);

        // The last two bytes are the status word SW1 SW2, masked to unsigned; e.g. trailing bytes
        // 0x63 0xC2 give sw 0x63C2.
        int sw0 = recvApdu[recvApduLength - 2] & 0xFF;
        int sw1 = recvApdu[recvApduLength - 1] & 0xFF;
        int sw = (sw0 << 8) | sw1;

        JPKILog.getInstance().outputMethodInfo(String.format("sw:%04X", sw));

        // 0x63C2 lies in the wrong-password range, so the worked example above would throw
        // WRONG_PASSWORD_NFC; the status word is appended in hex to each message.
        if(sw != JPKI_S_CARD_SUCCESS){
            if((sw == JPKI_E_CARD_WRONG_PASSWORD_NEVER_LOCK) || (JPKI_E_CARD_WRONG_PASSWORD_START <= sw && sw <= JPKI_E_CARD_WRONG_PASSWORD_END)){
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.WRONG_PASSWORD_NFC, 33, 41, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_nfc_wrong_password) + " (" + String.format("%04X", sw) + ")");
            }else if(sw == JPKI_E_CARD_LOCK || sw == JPKI_E_CARD_LOCKED){
                // Both lock status words map to the same LOCKED_PASSWORD_NFC type that login
                // callers such as changePassword test for.
                JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.LOCKED_PASSWORD_NFC, 33, 42, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_nfc_locked_password) + " (" + String.format("%04X", sw) + ")");
            }
            // Any other non-success status word is passed as the exception's code number, so the
            // caller can still read the raw value.
            JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.ERROR_RESPONSE_NFC, 33, sw, JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_nfc_error_response) + " (" + String.format("%04X", sw) + ")");
        }

        JPKILog.getInstance().outputMethodInfo("JPKISmartCardUtils::transmit: end");

        // Only data bytes are returned; the status word has already been checked and is not part
        // of the result.
        return copyOfrecvApdu;
    }

}
