package android.support.v4.media.session;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import app.asn1.Asn1Node;
import app.asn1.CertDecoder;
import app.asn1.JpkiCard;
import app.cert.CertStatus;
import app.log.JpkiProgressDialog;
import app.pelvevo.online.TaggedHolder;
import app.smartcard.CardReader;
import app.smartcard.JpkiCardType;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import imageutil.CertificateExtensionDecoder;
import jp.go.pelvevo.mobile.certview.ElviRioOtherActivity;
import jp.go.pelvevo.mobile.common.JPKIXMLTemplate;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import jp.go.pelvevo.mobile.utility.R;
import jpki.ocsp.ConfirmResult;
import jpki.ocsp.OcspRequestNode;
import jpki.ocsp.OcspResponse;
import jpki.util.JpkiUtil;
import keyset.JpkiUserCertBasicData;
import proxy.ProxyAuthenticator;

/**
 * The obfuscator's holder of the app's own static helpers, under the name the callers use. The
 * certificate decoding helpers are JPKICertDecodeCommon's and UserCertService.decodeCert's, in the
 * call forms of the current code; the user certificate service (the Intent API's viewer, basic data,
 * card type, validity check and confirmation) is UserCertService's with JPKIGovPostVerify,
 * JPKIOCSPOverHttps and JPKIConfirm; z is the missing JPKIXml.genXML, written from its callers; f0 and
 * x are RevokeCommon's start and end of the card session.
 */
public final class a_2 {

    /**
     * Appends a comma only when the builder already holds text (JPKICertDecodeCommon.appendComma).
     */
    public static void appendComma(StringBuffer builder) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendComma: start");
        if (builder.length() > 0) {
            builder.append(",");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::appendComma: str :" + builder.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendComma: end");
    }

    /**
     * Appends the platform line separator only after existing text (JPKICertDecodeCommon.appendYenN).
     */
    public static void appendYenN(StringBuffer builder) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendYenN: start");
        if (builder.length() > 0) {
            builder.append(System.getProperty("line.separator"));
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::appendYenN: str :" + builder.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendYenN: end");
    }

    /**
     * Adds one display line; an empty line adds nothing (JPKICertDecodeCommon.addViewStrInfo).
     */
    public static void addViewStrInfo(StringBuffer builder, String strView) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::addViewStrInfo: start");
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::addViewStrInfo: strView :" + strView, 3);
        if (strView.length() > 0) {
            appendYenN(builder);
            builder.append(strView);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::addViewStrInfo: end");
    }

    /**
     * Gender code 1, 2 or 3 as its text; any other value is returned unchanged
     * (JPKICertDecodeCommon.getStrGender).
     */
    public static String getStrGender(String strGender) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrGender: start");
        String strRtn = strGender;
        if (strGender.equals("1")) {
            strRtn = "男";
        } else if (strGender.equals("2")) {
            strRtn = "女";
        } else if (strGender.equals("3")) {
            strRtn = "不明";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getStrGender: strRtn :" + strRtn, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrGender: end");
        return strRtn;
    }

    /**
     * Birth date "EYYYYMMDD" (era digit, western year, month, day) as era text, e.g. "319640101"
     * gives 昭和39年1月1日; months A1-A4 are seasons and days A1-A3 are parts of the month
     * (JPKICertDecodeCommon.getStrDateOfBirth). Any other length gives "".
     */
    public static String getStrDateOfBirth(String strDateOfBirth) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: start");
        StringBuffer strBuf = new StringBuffer("");
        if (strDateOfBirth.length() != 9) {
            JpkiProgressDialog.getInstance().logWarning("error at DateOfBirth is not 9 characters", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: Abnormal end");
            return strBuf.toString();
        }
        String str = strDateOfBirth.substring(0, 1);
        int nYear = getIntegerValue(strDateOfBirth.substring(1, 5));
        if (str.equals("1")) {
            strBuf.append("明治");
            nYear = nYear - 1867;
        } else if (str.equals("2")) {
            strBuf.append("大正");
            nYear = nYear - 1911;
        } else if (str.equals("3")) {
            strBuf.append("昭和");
            nYear = nYear - 1925;
        } else if (str.equals("4")) {
            strBuf.append("平成");
            nYear = nYear - 1988;
        } else if (str.equals("5")) {
            strBuf.append("令和");
            nYear = nYear - 2018;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
            return strBuf.toString();
        }
        if (nYear == 1) {
            strBuf.append("元");
        } else {
            strBuf.append(nYear);
        }
        strBuf.append("年");

        str = strDateOfBirth.substring(5, 7);
        if (str.equals("A1")) {
            strBuf.append("春");
        } else if (str.equals("A2")) {
            strBuf.append("夏");
        } else if (str.equals("A3")) {
            strBuf.append("秋");
        } else if (str.equals("A4")) {
            strBuf.append("冬");
        } else {
            int nMonth = getIntegerValue(str);
            if (nMonth <= 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nMonth);
            strBuf.append("月");
        }

        str = strDateOfBirth.substring(7);
        if (str.equals("A1")) {
            strBuf.append("上旬");
        } else if (str.equals("A2")) {
            strBuf.append("中旬");
        } else if (str.equals("A3")) {
            strBuf.append("下旬");
        } else {
            int nDay = getIntegerValue(str);
            if (nDay <= 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nDay);
            strBuf.append("日");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getStrDateOfBirth: strRtn:" + strBuf.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
        return strBuf.toString();
    }

    /**
     * A number, or 0 when the text is not one (JPKICertDecodeCommon.getIntegerValue).
     */
    private static int getIntegerValue(String strNum) {
        try {
            return Integer.parseInt(strNum);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeCommon::getIntegerValue: e.getMessage():" + e.getMessage(), 3);
            return 0;
        }
    }

    /**
     * The first nMaxLen characters when the text is at least that long, otherwise the text itself
     * (JPKICertDecodeCommon.cutString with offset 0).
     */
    public static String cutString(String str, int nMaxLen) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::cutString: start");
        String strRtn = str;
        if (nMaxLen >= 0 && nMaxLen - 1 < str.length()) {
            strRtn = str.substring(0, nMaxLen);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::cutString: end");
        return strRtn;
    }

    /**
     * The characters of strName whose flag in strAlt is '1', as 「x」…は代替文字です。, or "" when none
     * is flagged (JPKICertDecodeCommon.getAlternativeName).
     */
    public static String getAlternativeName(int nMaxLen, String strAlt, String strName) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getAlternativeName: start");
        int nLen = strAlt.length();
        if (nLen > nMaxLen) {
            nLen = nMaxLen;
        }
        StringBuffer strBuf = new StringBuffer("");
        for (int i = 0; i < nLen; i++) {
            if (i >= strName.length()) {
                break;
            }
            if (strAlt.charAt(i) == '1') {
                strBuf.append("「" + strName.substring(i, i + 1) + "」");
            }
        }
        if (strBuf.length() > 0) {
            strBuf.append("は代替文字です。");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getAlternativeName: strRtn:" + strBuf.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getAlternativeName: end");
        return strBuf.toString();
    }

    /**
     * The digest of the whole data as uppercase hex, or "" when the algorithm is missing
     * (JPKICertDecodeCommon.makeFingerPrint).
     */
    public static String makeFingerPrint(String strAlgo, byte[] data) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: start");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(strAlgo);
            messageDigest.update(data);
            String strDigest = Asn1Node.byteArrayToHexString(messageDigest.digest());
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: end");
            return strDigest;
        } catch (NoSuchAlgorithmException e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeCommon::makeFingerPrint: e.getMessage() :" + e.getMessage(), 3);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: end");
        return "";
    }

    /**
     * BIT STRING content (unused-bit count, then data) as hex with the unused bits cleared
     * (JPKICertDecodeCommon.getBitStringHexValue).
     */
    public static String getBitStringHexValue(byte[] bBitString) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: start");
        if (bBitString.length <= 1 || bBitString[0] < 0 || bBitString[0] > 7) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: end");
            return "";
        }
        byte[] bNewBitString = new byte[bBitString.length - 1];
        System.arraycopy(bBitString, 1, bNewBitString, 0, bBitString.length - 1);
        bNewBitString[bNewBitString.length - 1] &= (byte) (0xFF << bBitString[0]);
        String strRtn = Asn1Node.byteArrayToHexString(bNewBitString);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: end");
        return strRtn;
    }

    /**
     * Decodes a certificate; a negative result of decodeCertFile throws (UserCertService.decodeCert).
     */
    public static CertDecoder decodeCert(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::decodeCert: start");
        CertDecoder certDecode = new CertDecoder();
        if (certDecode.decodeCertFile(cert) < 0) {
            // 証明書の解析に失敗しました
            throw new JpkiException(50, 81, 5,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_failed_decode_cert));
        }
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::decodeCert: end");
        return certDecode;
    }

    /**
     * The frame of a PC link command: type (u16), data length (u32), data
     * (BTProtocolConverter.createMessage).
     */
    public static byte[] createMessage(app.bluetooth.JpkiCommand command) {
        JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::createMessage: start");
        int commandDataLength = command.commandData.length;
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(6 + commandDataLength);
        buffer.putShort(app.nfc.JpkiUtil.getSecretId(command.commandType));
        buffer.putInt(commandDataLength);
        buffer.put(command.commandData);
        JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::createMessage: end");
        return buffer.array();
    }

    /**
     * Opens the session with the card through JPKIIntentActivity for the current screen, which
     * gets its result as request 11 (RevokeCommon.startIntentCommand).
     */
    public static void startIntentCommand() {
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::startIntentCommand: start");
        Bundle bundle = new Bundle();
        bundle.putInt("command_type", 16793601);
        JpkiBaseActivity.currentActivity.moveNextActivityWithBundle(
                jp.go.pelvevo.mobile.intent.JPKIIntentActivity.class, app.ui.TransitionType.NONE, 11, bundle);
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::startIntentCommand: end");
    }

    /**
     * Ends the session with the card through JPKIIntentActivity; the current screen gets the
     * result as the given request (RevokeCommon.endIntentCommand).
     */
    public static void endIntentCommand(int requestCode) {
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::endIntentCommand: start");
        Bundle bundle = new Bundle();
        bundle.putInt("command_type", 16793602);
        JpkiBaseActivity.currentActivity.moveNextActivityWithBundle(
                jp.go.pelvevo.mobile.intent.JPKIIntentActivity.class, app.ui.TransitionType.NONE, requestCode, bundle);
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::endIntentCommand: end");
    }

    /**
     * Base64 text on one line, as the portal page takes it between quotes.
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Opens the certificate viewer for the given certificate, for result 16 (UserCertService.showCertViewer).
     */
    public static void showCertViewer(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::showCertViewer: start");
        Bundle bundle = new Bundle();
        // These keys and values go as-is to ElviRioOtherActivity. This method does no check on
        // cert, not even for null.
        bundle.putInt("command_type", 16789505);
        bundle.putInt("execAppli", 1);
        bundle.putByteArray("cert", cert);
        Intent intent = new Intent(JpkiBaseActivity.currentActivity, ElviRioOtherActivity.class);
        JpkiBaseActivity.currentActivity.startActivityForResult(intent.putExtras(bundle), 16);
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::showCertViewer: end");
    }

    /**
     * The holder's basic data of a user certificate, or null for a certificate of another kind
     * (UserCertService.getBasicData with JPKICertDecode.getUserBasicData).
     */
    public static JpkiUserCertBasicData getBasicData(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getBasicData: start");
        if (cert == null || cert.length == 0) {
            // 引数情報が不正です。
            throw new JpkiException(45, 81, 1,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.argment_error));
        }
        CertDecoder certDecode = decodeCert(cert);
        JpkiUserCertBasicData basicData = null;
        if (certDecode.getCertType() == 0) {
            CertificateExtensionDecoder info = certDecode.subjectInfo;
            basicData = new JpkiUserCertBasicData((String) info.name, (String) info.birthDate, (String) info.gender,
                    (String) info.address, (String) info.nameSubstitute, (String) info.addressSubstitute);
        } else {
            JpkiProgressDialog.getInstance().logWarning("CertType is not JPKI_CERTFILETYPE_USER", 3);
        }
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getBasicData: end");
        return basicData;
    }

    /**
     * The kind of the card held to the reader from its token info: 1 (類型1), 2 (類型2) or 0
     * (another card) (UserCertService.getCardType).
     */
    public static JpkiCardType getCardType() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCardType: start");
        if (!CardReader.instance.isCardSet()) {
            throw new JpkiException(7, 81, 4,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.failed_connect_nfc_msg));
        }
        int id;
        byte[] pTkInfo = JpkiSmartCardUtils.getTokenInfo();
        // The token info must match byte for byte, including the trailing space padding.
        if (Arrays.equals(pTkInfo, "JPKIAPICCTOKEN                  ".getBytes())) {
            id = 1;
        } else if (Arrays.equals(pTkInfo, "JPKIAPICCTOKEN2                 ".getBytes())) {
            id = 2;
        } else {
            id = 0;
        }
        String tokenInfo = null;
        if (pTkInfo != null) {
            try {
                tokenInfo = new String(pTkInfo, "Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                throw new JpkiException(36, 81, 6,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.argment_error));
            }
        }
        JpkiProgressDialog.getInstance().logInfo("UserCertService::getCardType: id:" + id + " tokenInfo:" + tokenInfo, 3);
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCardType: end");
        return new JpkiCardType(id, tokenInfo);
    }

    /**
     * Asks the certificate validation server (CVS_URL) about a certificate over OCSP: the request
     * is signed on the card with the signing key and names the card's signing CA
     * (UserCertService.verifyCert with JPKIGovPostVerify). A failed check of the response keeps its
     * own code.
     */
    public static CertStatus verifyCert(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::verifyCert: start");
        if (!CardReader.instance.isCardSet()) {
            throw new JpkiException(7, 81, 2,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.failed_connect_nfc_msg));
        }
        // Decoded only so that a bad certificate fails before anything is sent.
        decodeCert(cert);
        int cardId;
        byte[] caCert;
        byte[] pCert;
        try {
            cardId = getCardType().id;
            caCert = JpkiSmartCardUtils.loadCert(1, 2);
            pCert = JpkiSmartCardUtils.loadCert(1, 1);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIGovPostVerify::JPKIGovPostVerify: Could Not Get UserCertificate, Error:" + e, 3);
            throw new JpkiException(75, 61, 1, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_getcert));
        }
        byte[] nonce;
        byte[] request;
        try {
            // 類型1 cards hash with SHA-1 (0), the others with SHA-256 (2).
            OcspRequestNode req = JpkiUtil.createOcspRequest(cert, caCert, pCert, cardId == 1 ? 0L : 2L);
            nonce = req.nonce;
            request = req.createDer();
        } catch (Exception e) {
            throw new JpkiException(73, 61, 2, e);
        }
        byte[] response = postOcspRequest(request);
        CertStatus result;
        try {
            result = new OcspResponse(response).checkResponse(caCert, nonce);
        } catch (JpkiException e) {
            throw e;
        } catch (Exception e) {
            throw new JpkiException(74, 61, 3, e);
        }
        JpkiProgressDialog.getInstance().logInfo("UserCertService::verifyCert: CertPathStatus:" + result.certPathStatus
                + " CertStatus:" + result.certStatus + " ResponseStatus:" + result.responseStatus, 3);
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::verifyCert: end");
        return result;
    }

    /**
     * POSTs the DER request to CVS_URL and returns the response body; the proxy settings apply
     * (JPKIOCSPOverHttps). Only status 200 with content type application/ocsp-response and a
     * Content-Length that is read in full is accepted.
     */
    private static byte[] postOcspRequest(byte[] request) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPOverHttps::connectServer: start");
        JPKIPropertyFileManager settings = JPKIPropertyFileManager.getInstance();
        String url = settings.getCvsUrl();
        if (url == null || url.length() == 0) {
            url = "https://cvs2.pelvevo.go.jp";
        }
        String proxyHost = settings.getProxyHost();
        String proxyUser = settings.getProxyUser();
        String proxyPass = settings.getProxyPassword();
        boolean proxyAuth = proxyHost != null && !proxyHost.equals("") && proxyUser != null && !proxyUser.equals("")
                && proxyPass != null && !proxyPass.equals("");
        if (proxyHost != null && !proxyHost.equals("")) {
            // JVM-wide, and only for the URL's scheme.
            String scheme = url.startsWith("https:") ? "https" : "http";
            System.setProperty(scheme + ".proxyHost", proxyHost);
            System.setProperty(scheme + ".proxyPort", Integer.toString(settings.getProxyPort()));
            if (proxyAuth) {
                Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPass));
            } else {
                Authenticator.setDefault(null);
            }
        } else {
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            Authenticator.setDefault(null);
        }
        try {
            // An https: URL opens an HttpsURLConnection, any other a plain one.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            if (proxyAuth) {
                con.setRequestProperty("Proxy-Authorization", "Basic "
                        + Base64.encodeToString((proxyUser + ":" + proxyPass).getBytes(), Base64.NO_WRAP));
            }
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream requestStream = con.getOutputStream()) {
                requestStream.write(request);
            }
            int status = con.getResponseCode();
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPOverHttps::connectServer: connection.getResponseCode():" + status, 3);
            int detail = 0;
            byte[] ocspRespData = null;
            if (status != HttpURLConnection.HTTP_OK) {
                detail = 1;
            } else if (!"application/ocsp-response".equals(con.getContentType())) {
                detail = 2;
            } else if (con.getContentLength() < 1) {
                // also a missing Content-Length (-1), so a chunked reply is refused
                detail = 3;
            } else {
                ocspRespData = new byte[con.getContentLength()];
                int offset = 0;
                try (InputStream responseStream = con.getInputStream()) {
                    for (int l; offset < ocspRespData.length
                            && (l = responseStream.read(ocspRespData, offset, ocspRespData.length - offset)) != -1; ) {
                        offset += l;
                    }
                }
                if (offset != ocspRespData.length) {
                    detail = 4;
                }
            }
            con.disconnect();
            if (detail != 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPOverHttps::connectServer: Abnormal end");
                throw new JpkiException(76, 66, detail, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_http));
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPOverHttps::connectServer: end");
            return ocspRespData;
        } catch (MalformedURLException e) {
            throw new JpkiException(79, 66, 5, e);
        } catch (JpkiException e) {
            throw e;
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPOverHttps::connectServer: Connection Error2:" + e, 5);
            throw new JpkiException(76, 66, 6, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_http));
        }
    }

    /**
     * Asks the online reception server (ONLINE_URL) about the state of the card's own certificate:
     * the certificate and a signature over it made on the card go as a confirmation request
     * (UserCertService.confirm with JPKIConfirm). Failures before the request become result codes.
     */
    public static ConfirmResult confirm(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::confirm: start");
        if (!CardReader.instance.isCardSet()) {
            throw new JpkiException(7, 81, 3,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.failed_connect_nfc_msg));
        }
        TaggedHolder.getInstance().initServer();
        JpkiCard card;
        byte[] xmlData;
        try {
            card = new JpkiCard(cert);
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIConfirm::confirm: Abnormal end");
            // decode failure, no server time, expired, not yet valid, anything else
            int code = e.majorCode == 50 ? 705 : e.majorCode == 81 ? 706 : e.majorCode == 82 ? 708 : e.majorCode == 83 ? 709 : 702;
            return new ConfirmResult(code, e);
        }
        try {
            xmlData = genXML(0, card);
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIConfirm::confirm: Abnormal end");
            // no server time, no template for the certificate, the card's signature failed, anything else
            int code = e.majorCode == 81 ? 706 : e.majorCode == 45 ? 705
                    : e.majorCode == 9 || e.majorCode == 61 || e.majorCode == 62 ? 704 : 702;
            return new ConfirmResult(code, e);
        }
        ConfirmResult result = TaggedHolder.getInstance().requestTransmit(false, xmlData);
        JpkiProgressDialog.getInstance().logInfo("UserCertService::confirm: code:" + result.getResultCode(), 3);
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::confirm: end");
        return result;
    }

    /**
     * The signed XML of a confirmation (type 0) or revocation (type 1) request for the card's
     * certificate (JPKIXml.genXML). The template of the certificate's type gives the values and
     * the key; the data element also carries the server's time. SignedInfo holds the digest of the
     * data element's UTF-8 text as written here, and SignatureValue is the card's signature over
     * the digest of SignedInfo's UTF-8 text; KeyInfo carries the signer's certificate (the signing
     * certificate given as cardData, else the certificate itself).
     */
    public static byte[] genXML(int type, JpkiCard card) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKIXml::genXML: start");
        JPKIXMLTemplate template = JPKIXMLTemplate.createInsctance(type, card);
        if (template == null) {
            throw new JpkiException(45, 113, 1,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.invalid_cert_data));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String data = "  <申請データ Id=\"data\">\n"
                + "    <処理番号>" + template.performNo() + "</処理番号>\n"
                + "    <設定番号>" + template.configNo() + "</設定番号>\n"
                + "    <都道府県コード>" + template.perfCode() + "</都道府県コード>\n"
                + "    <申請日時>" + format.format(TaggedHolder.getInstance().fetchServerDate()) + "</申請日時>\n"
                + "    <利用者情報>\n"
                + "      <利用者名>" + template.name() + "</利用者名>\n"
                + "      <利用者住所>" + template.address() + "</利用者住所>\n"
                + "      <利用者性別>" + template.gender() + "</利用者性別>\n"
                + "      <利用者生年月日>" + template.birthData() + "</利用者生年月日>\n"
                + template.tergetCert()
                + "    </利用者情報>\n"
                + "  </申請データ>\n";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(template.messageDigestStr());
        } catch (NoSuchAlgorithmException e) {
            throw new JpkiException(52, 113, 2, e);
        }
        String signedInfo = "    <SignedInfo>\n"
                + "      <SignatureMethod Algorithm=\"" + template.signatureMethodAlgorithmStr() + "\"/>\n"
                + "      <Reference URI=\"#data\">\n"
                + "        <DigestMethod Algorithm=\"" + template.digestMethodAlgorithmStr() + "\"/>\n"
                + "        <DigestValue>" + encodeBase64(messageDigest.digest(data.getBytes(StandardCharsets.UTF_8))) + "</DigestValue>\n"
                + "      </Reference>\n"
                + "    </SignedInfo>\n";
        byte[] signature = template.sign(messageDigest.digest(signedInfo.getBytes(StandardCharsets.UTF_8)));
        byte[] signer = card.cardData != null ? card.cardData : card.certBytes;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<申請>\n" + data
                + "  <Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">\n" + signedInfo
                + "    <SignatureValue>" + encodeBase64(signature) + "</SignatureValue>\n"
                + "    <KeyInfo><X509Data><X509Certificate>" + encodeBase64(signer) + "</X509Certificate></X509Data></KeyInfo>\n"
                + "  </Signature>\n</申請>\n";
        JpkiProgressDialog.getInstance().logVerbose("JPKIXml::genXML: end");
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
