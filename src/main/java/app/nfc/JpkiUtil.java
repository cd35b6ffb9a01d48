/*
 * Static helpers that turn small integer codes into names, card command bytes and string resource
 * ids, and that send log lines to the JpkiProgressDialog singleton. describeCommand, getSecretId,
 * getTimeout, getTitleResId, getHintResId and getMessageText reach `throw null`, and so a
 * NullPointerException, for codes they do not list. The *Name lookups return the text "null"
 * instead. buildApduWithParams, getKeySize and formatErrorCode first map their code through
 * BtStateMapper.ordinal and switch on that index. Card commands are built as hex text and turned
 * into bytes by CardRecord.fromHex.
 */
package app.nfc;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import app.log.JpkiProgressDialog;
import enums.BtStateMapper;
import app.ui.JpkiBaseActivity;
import jp.go.pelvevo.mobile.R;

/**
 * Helpers for logging, APDU building and message lookup.
 */
public abstract class JpkiUtil {
    /** Log two strings with verbose level. */
    public static void logPair(String label, String message) {
        // Two separate verbose lines are written, label first and then message.
        JpkiProgressDialog.getInstance().logVerbose(label);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }
    /** Log {prefix}+{int} at the given level. */
    public static void logInt(String prefix, int intValue,
                       JpkiProgressDialog logger, int level) {
        // Writes to the logger passed in, not the singleton. For example, ("count=", 3) logs
        // "count=3" at the given level.
        logger.logInfo(prefix + intValue, level);
    }
    public static void logBoolAndMessage(String prefix, boolean boolValue,
                                  JpkiProgressDialog logger, int level, String message) {
        // The prefix+boolean line goes to the passed logger at the given level, while the message
        // goes to the singleton as a verbose line.
        logger.logInfo(new StringBuilder(prefix).append(boolValue).toString(), level);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }

    /**
     * Maps command step codes 1–17 to readable names, for logging.
     */
    public static String describeCommand(int cmd) {
        switch (cmd) {
            case 1: return "begin";
            case 2: return "connect";
            case 3: return "selectAp";
            case 4: return "readAPBasicInformation";
            case 5: return "verify4pin";
            case 6: return "readInnerAuthPKey";
            case 7: return "readSigPKeyCert";
            case 8: return "readVerifyCertPKey";
            case 9: return "verifySigPKeyCert";
            case 10: return "verifyInnerAuthPKey";
            case 11: return "read4Information";
            case 12: return "read4InformationSig";
            case 13: return "verify4InformationSig";
            case 14: return "verifyInner";
            case 15: return "selectApJpki";
            case 16: return "selectAuthUserCert";
            case 17: return "readAuthUserCert";
        }
        // Any code outside 1–17 ends here and throws NullPointerException instead of returning a
        // name.
        throw null;
    }

    /**
     * Unknown states return the four-letter text "null", not a null reference, so callers can
     * concatenate the result safely.
     */
    public static String stateName(int s) {
        switch (s) {
            case 1: return "NONE";
            case 2: return "INIT";
            case 3: return "START_NFC";
            case 4: return "CONNECTING";
            case 5: return "CONNECTED";
            case 6: return "DISCONNECTING";
            case 7: return "ERROR";
        }
        return "null";
    }

    /**
     * Same pattern as stateName: codes 1–4 are named, and anything else gives the text "null".
     */
    public static String cardTypeName(int t) {
        switch (t) {
            case 1: return "IC_CARD";
            case 2: return "RW_ACCESS";
            case 3: return "CL_CHECK";
            case 4: return "ERROR";
        }
        return "null";
    }

    public static String resultName(int r) {
        switch (r) {
            case 1: return "FAILED";
            case 2: return "SUCCESS";
            case 3: return "INVALID";
        }
        return "null";
    }

    public static String connectionStateName(int s) {
        switch (s) {
            case 1: return "CONNECTED";
            case 2: return "STANDBY";
            case 3: return "DISCONNECTING";
            case 4: return "ERROR";
        }
        return "null";
    }

    public static String screenModeName(int s) {
        switch (s) {
            case 1: return "NORMAL";
            case 2: return "RETURN_MENU";
            case 3: return "HELP_CLOSE";
            case 4: return "HELP_CLOSE_MAIN";
            case 5: return "HELP";
            case 6: return "RETURN_MENU_MAIN";
            case 7: return "NON_TITLE";
        }
        return "null";
    }

    /**
     * Delegates with an empty param and p1=p2=p3=0. Indices that read those values therefore get
     * empty or zero fields. Index 2 becomes 00 20 00 91 00 (Lc 00, no data), and a parameterised
     * read becomes 00 B0 00 00 00.
     */
    public static final byte[] buildApdu(int command) {
        return buildApduWithParams(command, "", 0, 0, 0);
    }

    /**
     * Builds one command as header + Lc + data + Le hex text and then decodes it into bytes. Each
     * case below overrides only the parts it needs; the others keep the defaults set just below.
     */
    public static final byte[] buildApduWithParams(int command, String param, int p1, int p2, int p3) {
        // The cases below switch on this index, not on the raw command value.
        int index = BtStateMapper.ordinal(command);
        // These defaults stay in force for any case that leaves them alone. Cases 3, 5, 7, 9 and
        // 13 keep Lc "02", which matches their two-byte data, and cases 4–10 (even) and 11 keep Le
        // "00".
        String header = "00A4040C";
        String le = "00";
        String lc = "02";
        switch (index) {
            case 0:
                // Lc 0x0A (10) equals the 20 hex digits of data. Le is cleared, so the 15-byte
                // command has no trailing length byte.
                lc = String.format("%02X", 10); param = "D3921000310001010408"; le = ""; break;
            case 1:
                // Header 00B08500 with a three-byte Le "000100" and no Lc or data gives 7 bytes in
                // total.
                header = "00B08500"; le = "000100"; param = ""; lc = ""; break;
            case 2: {
                // PIN characters are sent as their hex codes
                StringBuilder s = new StringBuilder();
                char[] chars = param.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Each character code must be below 0x100 to give exactly two hex digits. For
                    // example, "1234" becomes "31323334".
                    s.append(String.format("%02X", (int) chars[i]));
                }
                param = s.toString();
                // Lc counts bytes, not digits. With "1234", 8 digits / 2 = 4 gives "04", and the
                // command is 00 20 00 91 04 31 32 33 34.
                lc = String.format("%02X", param.length() / 2);
                header = "00200091"; le = "";
                break;
            }
            case 3: param = "0007"; header = "00A4020C"; le = ""; break;
            case 4:
            case 6:
            case 8:
            case 10:
                // p1 fills the third header byte and must be 0–255 to stay two digits. With
                // p1=0x85 and the default Le, the command is 00 B0 85 00 00.
                header = "00B0" + String.format("%02X", p1) + "00"; param = ""; lc = ""; break;
            case 5: param = "0004"; header = "00A4020C"; le = ""; break;
            case 7: param = "0002"; header = "00A4020C"; le = ""; break;
            case 9: param = "0003"; header = "00A4020C"; le = ""; break;
            // The caller supplies param already as hex. Lc is half its length and the default Le
            // "00" is kept, so param "0102" gives 80 2A 00 00 02 01 02 00.
            case 11: lc = String.format("%02X", param.length() / 2); header = "802A0000"; break;
            // Same shape as index 0: Lc 0x0A, 10 fixed data bytes and no Le.
            case 12: lc = String.format("%02X", 10); param = "D392F000260100000001"; le = ""; break;
            case 13: param = "000A"; header = "00A4020C"; le = ""; break;
            case 14:
                // p2 fills both remaining header bytes as four big-endian digits (0–0xFFFF), and
                // p3 becomes Le (0–255). With p2=0x0100 and p3=0x20, the command is 00 B0 01 00
                // 20.
                header = "00B0".concat(String.format("%04X", p2)); le = String.format("%02X", p3); param = ""; lc = ""; break;
            default:
                // An index with no case clears every part, so the method returns a zero-length
                // array.
                param = ""; header = ""; le = ""; lc = ""; break;
        }
        // fromHex reads two digits per byte. Every part must therefore have even length, or the
        // final odd digit is dropped.
        return CardRecord.fromHex(header + lc + param + le);
    }

    /**
     * Keyed by the same ordinal index as buildApduWithParams. Indices 4, 6, 8 and 10 are the ones
     * that get the p1-based 00B0 header there, and every other index returns 0.
     */
    public static final int getKeySize(int alg) {
        switch (BtStateMapper.ordinal(alg)) {
            case 4: return 536;
            case 6: return 568;
            case 8: return 1024;
            case 10: return 336;
        }
        return 0;
    }

    /**
     * Steps 1–3 map to 0–2. Step 4's -8191 has the 16-bit pattern 0xE001. Any other step throws
     * NullPointerException.
     */
    public static short getSecretId(int step) {
        switch (step) {
            case 1: return (short) 0;
            case 2: return (short) 1;
            case 3: return (short) 2;
            case 4: return (short) -8191;
        }
        throw null;
    }

    /**
     * Fixed values for steps 1–5, rising from 9 to 100. Any other step throws.
     */
    public static int getTimeout(int step) {
        switch (step) {
            case 1: return 9;
            case 2: return 10;
            case 3: return 20;
            case 4: return 90;
            case 5: return 100;
        }
        throw null;
    }

    /**
     * Steps 1–4 pick a pclink state string resource. Any other step throws NullPointerException.
     */
    public static int getTitleResId(int step) {
        switch (step) {
            case 1: return R.string.pclink_state_connected;
            case 2: return R.string.pclink_state_standby;
            case 3: return R.string.pclink_state_disconnecting;
            case 4: return R.string.pclink_state_error;
        }
        throw null;
    }

    /**
     * Uses the same 1–83 code space as getMessageText and returns the title that matches each
     * message group. Code 1 returns -1 rather than a resource id, and codes outside 1–83 throw.
     */
    public static int getHintResId(int step) {
        switch (step) {
            case 1: return -1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: return R.string.failed_bt_title;
            case 7:
            case 8:
            case 9: return R.string.failed_nfc_title;
            case 10:
            case 11:
            case 12: return R.string.failed_other_title;
            case 13: return R.string.failed_nfc_title;
            case 14:
            case 15: return R.string.failed_proxy_title;
            case 16: return R.string.failed_get_cert_type_title;
            case 17:
            case 18:
            case 19: return R.string.failed_updatereminder_title;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35: return R.string.failed_pw_title;
            case 36:
            case 37: return R.string.failed_other_title;
            case 38:
            case 39: return R.string.failed_intent_title;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44: return R.string.failed_ic_card_title;
            case 45:
            case 46: return R.string.failed_other_title;
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53: return R.string.failed_ic_card_title;
            case 54: return R.string.failed_revoke_title;
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60: return R.string.failed_cert_view_title;
            case 61:
            case 62:
            case 63:
            case 64: return R.string.failed_nfc_title;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70: return R.string.failed_other_title;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79: return R.string.failed_intent_title;
            case 80: return R.string.failed_revoke_title;
            case 81:
            case 82:
            case 83: return R.string.failed_other_title;
        }
        throw null;
    }

    /**
     * Logs the label before returning the id, so every lookup leaves a trace line.
     */
    public static int getViewId(View view, String label) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return view.getId();
    }

    public static int getKeyCodeLogged(String label, KeyEvent event) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return event.getKeyCode();
    }

    /** Throws if the value is non-null. */
    public static void requireNull(Object value) {
        // Only null passes. Any other value, of any type, raises ClassCastException.
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The value from list.get is discarded, but an out-of-range index still throws
     * IndexOutOfBoundsException here. The ClassCastException is returned, not thrown, so the
     * caller must throw it.
     */
    public static ClassCastException newIndexCastException(ArrayList list, int index) {
        list.get(index);
        return new ClassCastException();
    }

    /**
     * The label is logged right away, while the Exception is only created and returned for the
     * caller to throw.
     */
    public static Exception newLoggedException(String label, String message) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return new Exception(message);
    }

    public static String concatInt(String a, int b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String concat2(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Appends to the caller's builder and changes it, so the returned string also includes
     * whatever the builder held before.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * For example, (3, "a", "b") gives a builder holding "a3b", which the caller can keep
     * appending to.
     */
    public static StringBuilder buildStringBuilder(int count, String prefix, String suffix) {
        return new StringBuilder(prefix).append(count).append(suffix);
    }

    /**
     * Returns the singleton after logging, so a call can chain straight into another log call on
     * the same dialog.
     */
    public static JpkiProgressDialog logAndGetLogger(String label) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return JpkiProgressDialog.getInstance();
    }

    /**
     * Logs to original but returns the singleton, which need not be the same object as original.
     */
    public static JpkiProgressDialog logAndGet(String prefix, int intVal, JpkiProgressDialog original, int level) {
        original.logInfo(new StringBuilder(prefix).append(intVal).toString(), level);
        return JpkiProgressDialog.getInstance();
    }

    /**
     * The prefix is logged through logInfo at the given level, and the message follows as a
     * separate verbose line.
     */
    public static void logWithLevel(int level, String prefix, String message) {
        JpkiProgressDialog.getInstance().logInfo(prefix, level);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }

    // --- Error handling ---

    public static final String formatErrorCode(int code) {
        // The ordinal index is zero-padded to four digits, so an index of 7 gives "E0007". Indices
        // above 9999 simply get longer.
        return String.format("E%04d", BtStateMapper.ordinal(code));
    }

    public static final String getMessageText(int code) {
        // Needs JpkiBaseActivity.currentActivity to be set. If it is null, this line throws before
        // any code is looked up.
        Resources res = JpkiBaseActivity.currentActivity.getResources();
        // This default is kept only by codes 57 and 80, which break without assigning.
        int resId = R.string.failed_view_cert_init_intent;
        switch (code) {
            // Code 1 yields -1, matching getHintResId returning -1 for the same code.
            case 1: resId = -1; break;
            case 2: resId = R.string.invalid_bt_protocol_parse_msg; break;
            case 3: resId = R.string.failed_init_bt_msg; break;
            case 4: resId = R.string.failed_received_bt_msg; break;
            case 5: resId = R.string.failed_send_bt_msg; break;
            case 6: resId = R.string.failed_close_bt_msg; break;
            case 7: resId = R.string.failed_connect_nfc_msg; break;
            case 8: resId = R.string.failed_close_nfc_msg; break;
            case 9: resId = R.string.failed_transmit_nfc_msg; break;
            case 10: resId = R.string.failed_load_setting_msg; break;
            case 11: resId = R.string.failed_write_setting_msg; break;
            case 12: resId = R.string.invalid_setting_param_msg; break;
            case 13: resId = R.string.failed_init_nfc_msg; break;
            case 14: resId = R.string.invalid_proxy_value_port; break;
            case 15: resId = R.string.invalid_proxy_value_user_or_pass; break;
            case 16: resId = R.string.invalid_cert_type; break;
            case 17: resId = R.string.invalid_updatereminder_history_info_msg; break;
            case 18: resId = R.string.failed_write_history_file_msg; break;
            case 19: resId = R.string.main_init_update_reminde_faild; break;
            case 20: resId = R.string.error_match_check_pw_msg; break;
            case 21: resId = R.string.error_shomei_length_check_pw_msg; break;
            case 22: resId = R.string.error_not_shomei_length_check_pw_msg; break;
            case 23: resId = R.string.error_alphanumeric_check_pw_msg; break;
            case 24: resId = R.string.error_numeral_check_pw_msg; break;
            case 25: resId = R.string.error_char_mix_check_pw_msg; break;
            case 26: resId = R.string.invalid_cardtype_unmatch_pw_msg; break;
            case 27: resId = R.string.failed_connect_pw_msg; break;
            case 28: resId = R.string.failed_other_pw_msg; break;
            case 29: resId = R.string.interruption_pw_msg; break;
            case 30: resId = R.string.failed_login_pw_msg; break;
            case 31: resId = R.string.lock_pw_msg; break;
            case 32: resId = R.string.failed_change_pass_pw_msg; break;
            case 33: resId = R.string.failed_disconnect_pw_msg; break;
            case 34: resId = R.string.failed_get_result_pw_msg; break;
            case 35: resId = R.string.failed_get_info_pw_msg; break;
            case 36: resId = R.string.argment_error; break;
            case 37:
            // Some messages are shared between codes: 37 and 41 here, 49 with 56, and 50 with 55.
            case 41: resId = R.string.smart_card_error; break;
            case 38: resId = R.string.invalid_command_type; break;
            case 39: resId = R.string.invalid_extra_data; break;
            case 40: resId = R.string.smart_card_invalid_ic_card; break;
            case 42: resId = R.string.invalid_read_length; break;
            case 43: resId = R.string.invalid_ap_type; break;
            case 44: resId = R.string.invalid_proc_cert_type; break;
            case 45: resId = R.string.invalid_cert_data; break;
            case 46: resId = R.string.invalid_alg_type; break;
            case 47: resId = R.string.invalid_proc_type; break;
            case 48: resId = R.string.invalid_sig_data; break;
            case 49:
            case 56: resId = R.string.failed_load_cert; break;
            case 50:
            case 55: resId = R.string.failed_decode_cert; break;
            case 51: resId = R.string.failed_verify; break;
            case 52: resId = R.string.failed_get_digest; break;
            case 53: resId = R.string.failed_http_error; break;
            case 54: resId = R.string.failed_create_revoke; break;
            case 57:
            case 80: break;
            case 58: resId = R.string.failed_view_cert_get_confirm_result; break;
            case 59: resId = R.string.failed_view_cert_get_output_cert_type; break;
            case 60: resId = R.string.failed_view_cert_file_output; break;
            case 61: resId = R.string.failed_receive_nfc_msg; break;
            case 62: resId = R.string.error_response_nfc_msg; break;
            case 63: resId = R.string.wrong_password_nfc_msg; break;
            case 64: resId = R.string.locked_password_nfc_msg; break;
            case 65: resId = R.string.invalid_hash_target; break;
            case 66: resId = R.string.invalid_sign_target; break;
            case 67: resId = R.string.invalid_verify_target; break;
            case 68: resId = R.string.invalid_signature; break;
            case 69: resId = R.string.invalid_public_key; break;
            case 70: resId = R.string.check_environment_err_nfc; break;
            case 71: resId = R.string.cvs_failed_analyze; break;
            case 72: resId = R.string.cvs_failed_cert_veryfy; break;
            case 73: resId = R.string.cvs_failed_create_req; break;
            case 74: resId = R.string.cvs_failed_decode; break;
            case 75: resId = R.string.cvs_failed_getcert; break;
            case 76: resId = R.string.cvs_failed_http; break;
            case 77: resId = R.string.cvs_failed_nonce; break;
            case 78: resId = R.string.cvs_failed_sign_verify_sig; break;
            case 79: resId = R.string.cvs_invalid_cvsurl; break;
            case 81: resId = R.string.jpki_confirm_result_msg_online_time_err; break;
            case 82: resId = R.string.jpki_confirm_result_msg_expired_err; break;
            case 83: resId = R.string.jpki_confirm_result_msg_not_yet_valid; break;
            // Codes outside 1–83 throw NullPointerException.
            default: throw null;
        }
        // The text comes from the current activity's resources, so it follows that activity's
        // configuration, such as its locale.
        return res.getString(resId);
    }
}
