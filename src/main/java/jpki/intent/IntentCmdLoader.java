/*
 * Runs card commands that arrive through an intent on the loader's background thread and packs
 * each outcome into a Bundle. loadInBackground reads command_type from args and picks a branch by
 * exact match or by the group in the upper bits. The helpers cover certificate reading, signing,
 * verification, certificate details, status checks, confirmation and card type. Each helper resets
 * the shared statusCode to 0, overrides it on error and fills err_code and detail_code through
 * putErrorCodes. The finished Bundle is cached in result so that onStartLoading can hand it back
 * again. The caller must assign args before a load runs.
 */
package jpki.intent;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.smartcard.JpkiCardType;
import app.password.PasswordTypeMap;
import app.smartcard.JpkiSmartCardUtils;
import app.cert.CertStatus;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jpki.ocsp.ConfirmResult;
import keyset.JpkiUserCertBasicData;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.security.interfaces.RSAPublicKey;
import jp.go.pelvevo.mobile.R;

public final class IntentCmdLoader extends AsyncTaskLoader {
    // Maps the caller's alg_id to the signing mechanism code
    public static final PasswordTypeMap algCodeMap;
    /**
     * Input extras read by every helper. It must be set before loadInBackground runs, because
     * calling getInt on a null Bundle throws NullPointerException.
     */
    public Bundle args;
    /**
     * Last Bundle built by loadInBackground. Neither onStopLoading nor onReset clears it, so a
     * later start delivers the same reply again.
     */
    public Bundle result;
    /**
     * Overall outcome of the last command, where 0 means success. It is 2 for an unknown command
     * and 3 for missing or invalid extras; other values are mapped from the exception's majorCode
     * by each helper.
     */
    public int statusCode;

    @Override
    public final void onReset() {
        super.onReset();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onReset: start");
        onStopLoading();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onReset: end");
    }
    @Override
    public final void onStartLoading() {
        super.onStartLoading();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onStartLoading: start");
        // Only a finished result is delivered here. No new load is started from this method.
        if (this.result != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::onStartLoading:sendData exists", 3);
            deliverResult(this.result);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onStartLoading: end");
    }
    @Override
    public final void onStopLoading() {
        super.onStopLoading();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onStopLoading: start");
        // None of the helpers below checks for cancellation, so a command already in progress runs
        // until its helper returns.
        cancelLoad();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::onStopLoading: end");
    }
    @Override
    public final Object loadInBackground() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::loadInBackground: start");
        // getInt returns 0 when command_type is absent, and 0 & -4096 is 0, which matches no
        // group. Such a request ends in the final else with statusCode 2.
        int cmdType = this.args.getInt("command_type");
        JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::loadInBackground: cmdType: " + cmdType, 3);
        Bundle sendData = new Bundle();
        // The upper bits of the command type select the task group
        int type = (cmdType & -4096);
        // This exact test must stay ahead of the group tests. 16781317 & -4096 = 16781312, the
        // auth group value, whose switch has no case for 16781317 and would report an invalid
        // command.
        if (cmdType == 16781317) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: start");
            sendData = new Bundle();
            try {
                this.statusCode = 0;
                String password = this.args.getString("password");
                // A missing password is thrown into the catch below, so it ends with statusCode
                // 13, the same as a card error.
                if (password == null) {
                    throw new JpkiException(39, 37, 13, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data));
                }
                // Login happens before the certificate read and the signature, and uses the same
                // first argument 2 that loadCert receives on the next lines.
                JpkiSmartCardUtils.login(2, password.toCharArray());
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthUserCert: start");
                byte[] cert = JpkiSmartCardUtils.loadCert(2, 1);
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthUserCert: end");
                sendData.putByteArray("p_cert", cert);

                // 32780 is the same mechanism code that algCodeMap gives for alg_id 1. The message
                // extra is passed on without a null check.
                sendData.putByteArray("signature", jpki.util.JpkiUtil.authSign(32780, this.args.getByteArray("message")));

            } catch (JpkiException e) {
                JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: JPKIMobileException e.getErrorType().getErrorCode()" + JpkiUtil.formatErrorCode(e.majorCode));
                JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: JPKIMobileException e.getErrorType().getMessage()" + JpkiUtil.getMessageText(e.majorCode));
                putErrorCodes(e, sendData);
                sendData.putString("jpki_code", JpkiUtil.formatErrorCode(e.majorCode));
                sendData.putString("jpki_message", JpkiUtil.getMessageText(e.majorCode));
                this.statusCode = 13;
            }
            // The command type is echoed back so the receiver can match the reply to its request.
            sendData.putInt("command_type", cmdType);
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: end");
        } else if (type == 16785408) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doSignTask: start");
            sendData = new Bundle();
            switch (cmdType) {
                case 16785409:
                    sendData = getCertData(cmdType);
                    break;
                case 16785410:
                    sendData = getCertData(cmdType);
                    break;
                case 16785411:
                    sendData = sign(cmdType);
                    break;
                case 16785412:
                    sendData = sign(cmdType);
                    break;
                case 16785413:
                    sendData = verify(cmdType);
                    break;
                case 16785414:
                    sendData = verify(cmdType);
                    break;
                default:
                    // The exception is only built, not thrown, so that putErrorCodes can fill the
                    // codes. The groups pass different third values (2 here, 3 for auth, 4 for the
                    // last group, and 1 when no group matches).
                    putErrorCodes(new JpkiException(38, 37, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type)), sendData);
                    this.statusCode = 2;
                    break;
            }
            sendData.putInt("command_type", cmdType);
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doSignTask: end");
        } else if (type == 16781312) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doAuthTask: start");
            sendData = new Bundle();
            switch (cmdType) {
                case 16781313:
                    sendData = getCertData(cmdType);
                    break;
                case 16781314:
                    sendData = getCertData(cmdType);
                    break;
                case 16781315:
                    sendData = sign(cmdType);
                    break;
                case 16781316:
                    sendData = sign(cmdType);
                    break;
                default:
                    putErrorCodes(new JpkiException(38, 37, 3, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type)), sendData);
                    this.statusCode = 2;
                    break;
            }
            sendData.putInt("command_type", cmdType);
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doAuthTask: end");
        } else if (type == 16789504) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doUCSTask: start");
            sendData = new Bundle();
            switch (cmdType) {
                case 16789506:
                    sendData = getBasicData();
                    break;
                case 16789507:
                    sendData = verifyCert();
                    break;
                case 16789508:
                    sendData = confirm();
                    break;
                case 16789509:
                    sendData = getCardType();
                    break;
                default:
                    putErrorCodes(new JpkiException(38, 37, 4, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type)), sendData);
                    this.statusCode = 2;
                    break;
            }
            sendData.putInt("command_type", cmdType);
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::doUCSTask: end");
        } else {
            // Unlike the group branches, this path adds no command_type to the reply.
            putErrorCodes(new JpkiException(38, 37, 1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type)), sendData);
            this.statusCode = 2;
        }
        // The reply is cached so that onStartLoading can redeliver it after a stop.
        this.result = sendData;
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::loadInBackground: end");
        return this.result;
    }

    /**
     * Reads the "cert" extra and, on success, copies six string fields from a_2.getBasicData into
     * the reply. A missing cert gives statusCode 3, and then only err_code and detail_code are
     * set.
     */
    private Bundle getBasicData() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getBasicData: start");
        Bundle sendData = new Bundle();
        byte[] cert = this.args.getByteArray("cert");
        if (cert == null) {
            putErrorCodes(new JpkiException(39, 37, 10, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data)), sendData);
            this.statusCode = 3;
        } else {
            try {
                this.statusCode = 0;
                JpkiUserCertBasicData userCert = android.support.v4.media.session.a_2.getBasicData(cert);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: Address:" + userCert.getAddress(), 5);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: DateOfBirth:" + userCert.getDateOfBirth(), 5);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: Gender:" + userCert.getGender(), 5);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: Name:" + userCert.getName(), 5);
                // These start/end log pairs surround no call. The fields are read directly on the
                // following lines.
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: start");
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: end");
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: SubstituteCharacterOfAddress:" + userCert.substituteCharacterOfAddress, 5);
                sendData.putString("address", userCert.getAddress());
                sendData.putString("date_of_birth", userCert.getDateOfBirth());
                sendData.putString("gender", userCert.getGender());
                sendData.putString("name", userCert.getName());
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: start");
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: end");
                sendData.putString("substitute_character_of_address", userCert.substituteCharacterOfAddress);
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfName: start");
                JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfName: end");
                sendData.putString("substitute_character_of_name", userCert.substituteCharacterOfName);
                // A null exception writes 0 for both err_code and detail_code, which marks
                // success.
                putErrorCodes(null, sendData);
            } catch (JpkiException e) {
                putErrorCodes(e, sendData);
                // majorCode 45 gives statusCode 5 and 50 gives 20. Anything else gives 4.
                if (e.majorCode == 45) {
                    this.statusCode = 5;
                } else if (e.majorCode == 50) {
                    this.statusCode = 20;
                } else {
                    this.statusCode = 4;
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getBasicData: end");
        return sendData;
    }

    /**
     * Passes the "cert" extra to a_2.verifyCert and returns its three integer statuses under
     * cert_status, cert_path_status and response_status. A missing cert gives statusCode 3.
     */
    private Bundle verifyCert() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::verifyCert: start");
        Bundle sendData = new Bundle();
        byte[] cert = this.args.getByteArray("cert");
        if (cert == null) {
            putErrorCodes(new JpkiException(39, 37, 11, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data)), sendData);
            this.statusCode = 3;
        } else {
            try {
                this.statusCode = 0;
                CertStatus cs = android.support.v4.media.session.a_2.verifyCert(cert);
                int responseStatus = cs.responseStatus;
                int certPathStatus = cs.certPathStatus;
                int certStatus = cs.certStatus;
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::verifyCert: CertStatus:" + certStatus, 5);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::verifyCert: CertPathStatus:" + certPathStatus, 5);
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::verifyCert: ResponseStatus:" + responseStatus, 5);
                sendData.putInt("cert_status", certStatus);
                sendData.putInt("cert_path_status", certPathStatus);
                sendData.putInt("response_status", responseStatus);
                putErrorCodes(null, sendData);
            } catch (JpkiException e) {
                putErrorCodes(e, sendData);
                // The table is not in numeric order. For example, majorCode 72 gives 16 while 74
                // gives 17, and 7 gives 21. Unlisted codes give 4.
                if (e.majorCode == 45) {
                    this.statusCode = 5;
                } else if (e.majorCode == 7) {
                    this.statusCode = 21;
                } else if (e.majorCode == 50) {
                    this.statusCode = 20;
                } else if (e.majorCode == 73) {
                    this.statusCode = 11;
                } else if (e.majorCode == 79) {
                    this.statusCode = 12;
                } else if (e.majorCode == 75) {
                    this.statusCode = 13;
                } else if (e.majorCode == 76) {
                    this.statusCode = 14;
                } else if (e.majorCode == 71) {
                    this.statusCode = 15;
                } else if (e.majorCode == 74) {
                    this.statusCode = 17;
                } else if (e.majorCode == 72) {
                    this.statusCode = 16;
                } else if (e.majorCode == 77) {
                    this.statusCode = 18;
                } else if (e.majorCode == 78) {
                    this.statusCode = 19;
                } else {
                    this.statusCode = 4;
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::verifyCert: end");
        return sendData;
    }

    /**
     * Every path writes code, exception and confirm_msg, because the error paths use putResultData
     * rather than only putErrorCodes.
     */
    private Bundle confirm() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::confirm: start");
        Bundle sendData = new Bundle();
        byte[] cert = this.args.getByteArray("cert");
        if (cert == null) {
            // A missing cert is reported with result code 705 but statusCode 3. In the success
            // path below, 705 would instead lead to statusCode 20.
            putResultData(new JpkiException(39, 37, 12, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data)), 705, sendData);
            this.statusCode = 3;
        } else {
            try {
                this.statusCode = 0;
                ConfirmResult confirmRst = android.support.v4.media.session.a_2.confirm(cert);
                sendData.putInt("code", confirmRst.getResultCode());
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::confirm: code:" + confirmRst.getResultCode(), 5);
                // A ConfirmResult can carry an exception without it being thrown. In that case
                // statusCode is chosen from the result code: 705 gives 20, 708 or 709 gives 16,
                // 704 gives 21, 706 or 707 gives 14, and anything else gives 4.
                if (confirmRst.getException() != null) {
                    sendData.putString("exception", confirmRst.getException().getMessage());
                    JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::confirm: error message:" + confirmRst.getException().getMessage(), 5);

                    if (confirmRst.getResultCode() == 705) {
                        this.statusCode = 20;
                    } else if (confirmRst.getResultCode() == 708 || confirmRst.getResultCode() == 709) {
                        this.statusCode = 16;
                    } else if (confirmRst.getResultCode() == 704) {
                        this.statusCode = 21;
                    } else if (confirmRst.getResultCode() == 706 || confirmRst.getResultCode() == 707) {
                        this.statusCode = 14;
                    } else {
                        this.statusCode = 4;
                    }
                } else {
                    // An empty string keeps the exception key present, so the receiver always
                    // finds it.
                    sendData.putString("exception", "");
                    JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::confirm: error message: ", 5);
                }
                sendData.putString("confirm_msg", confirmRst.getMessage());
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::confirm: message:" + confirmRst.getMessage(), 5);
                // err_code and detail_code are 0 here even when the result carries an exception,
                // because that exception is not passed to putErrorCodes.
                putErrorCodes(null, sendData);
            } catch (JpkiException e) {
                // majorCode 7 becomes result code 704 and statusCode 21, which matches the
                // 704-to-21 mapping used above. Every other failure becomes 702 with statusCode 4.
                if (e.majorCode == 7) {
                    putResultData(e, 704, sendData);
                    this.statusCode = 21;
                } else {
                    putResultData(e, 702, sendData);
                    this.statusCode = 4;
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::confirm: end");
        return sendData;
    }

    /**
     * Needs no extras. It returns the id and token fields from a_2.getCardType along with the
     * error codes.
     */
    private Bundle getCardType() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getCardType: start");
        Bundle sendData = new Bundle();
        try {
            this.statusCode = 0;
            JpkiCardType cardType = android.support.v4.media.session.a_2.getCardType();
            String token = cardType.token;
            int id = cardType.id;
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getCardType: ID:" + id, 3);
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::getCardType: TokenInfo:" + token, 3);
            sendData.putInt("id", id);
            sendData.putString("token", token);
            putErrorCodes(null, sendData);
        } catch (JpkiException e) {
            putErrorCodes(e, sendData);
            // majorCode 36 gives statusCode 5, and 7, 9, 61 and 62 all give 21. Other codes give
            // 4.
            if (e.majorCode == 36) {
                this.statusCode = 5;
            } else if (e.majorCode == 7) {
                this.statusCode = 21;
            } else if (e.majorCode == 9) {
                this.statusCode = 21;
            } else if (e.majorCode == 61) {
                this.statusCode = 21;
            } else if (e.majorCode == 62) {
                this.statusCode = 21;
            } else {
                this.statusCode = 4;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getCardType: end");
        return sendData;
    }

    /**
     * The first loadCert argument is 1 for signing-group commands and 2 for auth-group commands. A
     * second argument of 2 is stored as ca_cert and 1 as p_cert.
     */
    public final Bundle getCertData(int cmdType) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getCertData: start");
        Bundle sendData = new Bundle();
        try {
            this.statusCode = 0;
            byte[] cert;
            if (cmdType == 16785409) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getSignCACert: start");
                cert = JpkiSmartCardUtils.loadCert(1, 2);
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getSignCACert: end");
                sendData.putByteArray("ca_cert", cert);
            } else if (cmdType == 16785410) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getSignUserCert: start");
                cert = JpkiSmartCardUtils.loadCert(1, 1);
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getSignUserCert: end");
                sendData.putByteArray("p_cert", cert);
            } else if (cmdType == 16781313) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthCACert: start");
                cert = JpkiSmartCardUtils.loadCert(2, 2);
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthCACert: end");
                sendData.putByteArray("ca_cert", cert);
            } else if (cmdType == 16781314) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthUserCert: start");
                cert = JpkiSmartCardUtils.loadCert(2, 1);
                JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getAuthUserCert: end");
                sendData.putByteArray("p_cert", cert);
            } else {
                // This throw lands in the catch below, where a majorCode of 38 yields statusCode
                // 2.
                throw new JpkiException(38, 37, 5, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type));
            }
            putErrorCodes(null, sendData);
        } catch (JpkiException e) {
            putErrorCodes(e, sendData);
            // majorCode 38 gives 2, 36 gives 5, and every other code gives 13. The 13 differs from
            // the default of 4 used by the other helpers.
            if (e.majorCode == 38) {
                this.statusCode = 2;
            } else if (e.majorCode == 36) {
                this.statusCode = 5;
            } else {
                this.statusCode = 13;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::getCertData: end");
        return sendData;
    }

    /**
     * Maps alg_id through algCodeMap before signing. For example, alg_id 0 becomes mechanism
     * 32772. When alg_id is absent, getInt returns -1, which is not a key, so statusCode becomes 3
     * and nothing is signed.
     */
    public final Bundle sign(int cmdType) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::sign: start");
        Bundle sendData = new Bundle();
        int algId = this.args.getInt("alg_id", -1);
        JpkiProgressDialog.getInstance().logWarning("alg_id :" + algId, 3);
        if (algCodeMap.indexOfKey(algId) < 0) {
            putErrorCodes(new JpkiException(39, 37, 6, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data)), sendData);
            this.statusCode = 3;
        } else {
            try {
                this.statusCode = 0;
                byte[] signature;
                int algorithm = algCodeMap.get(algId);
                // Message commands read the "message" extra and digest commands read "hash".
                // Signing-group commands use signWithMechanism or signByDigest, and auth-group
                // commands use authSign or authSignByDigest. Only alg_id is validated before these
                // calls.
                if (cmdType == 16785411) {
                    signature = jpki.util.JpkiUtil.signWithMechanism(algorithm, this.args.getByteArray("message"));
                } else if (cmdType == 16785412) {
                    signature = jpki.util.JpkiUtil.signByDigest(algorithm, this.args.getByteArray("hash"));
                } else if (cmdType == 16781315) {
                    signature = jpki.util.JpkiUtil.authSign(algorithm, this.args.getByteArray("message"));
                } else if (cmdType == 16781316) {
                    signature = jpki.util.JpkiUtil.authSignByDigest(algorithm, this.args.getByteArray("hash"));
                } else {
                    throw new JpkiException(38, 37, 7, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type));
                }
                sendData.putByteArray("signature", signature);
                putErrorCodes(null, sendData);
            } catch (JpkiException e) {
                putErrorCodes(e, sendData);
                // majorCode 38 gives 2, and 36, 46, 65 or 66 give 5. Any other code gives 4.
                if (e.majorCode == 38) {
                    this.statusCode = 2;
                } else if (e.majorCode == 36 || e.majorCode == 46 || e.majorCode == 65 || e.majorCode == 66) {
                    this.statusCode = 5;
                } else {
                    this.statusCode = 4;
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::sign: end");
        return sendData;
    }

    /**
     * Verifies a signature against the public key taken from the caller's "certificate" extra, a
     * different key name from the "cert" used elsewhere. This method makes no login call.
     */
    public final Bundle verify(int cmdType) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::verify: start");
        Bundle sendData = new Bundle();
        byte[] cert = this.args.getByteArray("certificate");
        byte[] sign = this.args.getByteArray("signature");
        int algId = this.args.getInt("alg_id", -1);
        JpkiProgressDialog.getInstance().logWarning("alg_id :" + algId, 3);
        // A missing certificate, a missing signature or an unknown alg_id gives statusCode 3
        // before any key is extracted.
        if (cert == null || sign == null || algCodeMap.indexOfKey(algId) < 0) {
            putErrorCodes(new JpkiException(39, 37, 8, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_extra_data)), sendData);
            this.statusCode = 3;
        } else {
            try {
                this.statusCode = 0;
                int algorithm = algCodeMap.get(algId);
                boolean validity;
                if (cmdType == 16785413) {
                    byte[] message = this.args.getByteArray("message");
                    JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getPubKey: start");
                    RSAPublicKey pkey = JpkiSmartCardUtils.getPubKey(cert);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getPubKey: end");
                    validity = jpki.util.JpkiUtil.verify(algorithm, pkey, message, sign);
                } else if (cmdType == 16785414) {
                    byte[] hash = this.args.getByteArray("hash");
                    JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getPubKey: start");
                    RSAPublicKey pkey = JpkiSmartCardUtils.getPubKey(cert);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getPubKey: end");
                    validity = jpki.util.JpkiUtil.verifyByDigest(algorithm, pkey, hash, sign);
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::verify: Abnormal end");
                    throw new JpkiException(38, 37, 9, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type));
                }
                // verifyrec is 0 for a valid signature and -1 for an invalid one. statusCode stays
                // 0 in both cases, so a mismatch is not reported as an error.
                sendData.putInt("verifyrec", validity ? 0 : -1);
                putErrorCodes(null, sendData);
            } catch (JpkiException e) {
                putErrorCodes(e, sendData);
                // majorCode 38 gives 2 and 50 gives 20, while 46, 65, 67, 68 or 69 give 5. Any
                // other code gives 4.
                if (e.majorCode == 38) {
                    this.statusCode = 2;
                } else if (e.majorCode == 50) {
                    this.statusCode = 20;
                } else if (e.majorCode == 46 || e.majorCode == 65 || e.majorCode == 67 || e.majorCode == 68 || e.majorCode == 69) {
                    this.statusCode = 5;
                } else {
                    this.statusCode = 4;
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::verify: end");
        return sendData;
    }

    /**
     * Writes minorCode as err_code and subCode as detail_code, or 0 for both when e is null.
     * majorCode is not written; callers use it only to choose statusCode.
     */
    public static void putErrorCodes(JpkiException e, Bundle sendData) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::setReturnData: start");
        if (e != null) {
            int classCode = e.minorCode;
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: classCode:" + classCode, 3);
            int uniqueCode = e.subCode;
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: uniqueCode:" + uniqueCode, 3);
            sendData.putInt("err_code", classCode);
            sendData.putInt("detail_code", uniqueCode);
        } else {
            sendData.putInt("err_code", 0);
            sendData.putInt("detail_code", 0);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::setReturnData: end");
    }

    /**
     * Fills err_code and detail_code, then the confirm-style keys taken from a ConfirmResult built
     * from the given code and exception. All shown callers pass a non-null exception.
     */
    public static void putResultData(JpkiException e, int ucsErrCode, Bundle sendData) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::setReturnData: start");
        putErrorCodes(e, sendData);
        ConfirmResult confirmRst = new ConfirmResult(ucsErrCode, e);
        sendData.putInt("code", confirmRst.getResultCode());
        sendData.putString("exception", confirmRst.getException().getMessage());
        sendData.putString("confirm_msg", confirmRst.getMessage());
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentCmdAsyncTaskLoader::setReturnData: end");
    }

    /**
     * The constructor does not take args, so the field must be assigned before the load starts.
     */
    public IntentCmdLoader(Context context) {
        super(context);
    }

    static {
        // Only keys 0 and 1 are present, mapping to 32772 and 32780. Any other alg_id fails the
        // indexOfKey checks in sign and verify.
        PasswordTypeMap sparseIntArray = new PasswordTypeMap();
        algCodeMap = sparseIntArray;
        sparseIntArray.append(0, 32772);
        algCodeMap.append(1, 32780);
    }
}
