package app.nfc;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import app.log.JpkiProgressDialog;
import enums.BtStateMapper;
import app.ui.JpkiBaseActivity;

/**
 * Helpers for logging, APDU building and message lookup.
 */
public abstract class JpkiUtil {
    /** Log two strings with verbose level. */
    public static void logPair(String label, String message) {
        // Label and message become two separate verbose entries.
        JpkiProgressDialog.getInstance().logVerbose(label);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }
    /** Log {prefix}+{int} at the given level. */
    public static void logInt(String prefix, int intValue,
                       JpkiProgressDialog logger, int level) {
        logger.logInfo(prefix + intValue, level);
    }
    public static void logBoolAndMessage(String prefix, boolean boolValue,
                                  JpkiProgressDialog logger, int level, String message) {
        // The flag line goes to the given logger at level; the message goes to the shared
        // instance.
        logger.logInfo(new StringBuilder(prefix).append(boolValue).toString(), level);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }

    /**
     * Codes run 1 to 17; any other value throws NullPointerException via throw null.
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
        throw null;
    }

    /**
     * Unknown values give the literal string "null", not a null reference; the four name lookups
     * below do the same.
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

    public static final byte[] buildApdu(int command) {
        // Same as buildApduWithParams with an empty parameter and zero p1, p2 and p3.
        return buildApduWithParams(command, "", 0, 0, 0);
    }

    public static final byte[] buildApduWithParams(int command, String param, int p1, int p2, int p3) {
        // The result is header + Lc + data + Le in hex, decoded by fromHex. The header is CLA INS
        // P1 P2 per ISO 7816-4: 00A4 selects, 00B0 reads binary, 0020 verifies. Lc "02" and Le
        // "00" stay unless a case overrides them.
        int index = BtStateMapper.ordinal(command);
        String header = "00A4040C";
        String le = "00";
        String lc = "02";
        switch (index) {
            case 0:
                // Ten data bytes, so Lc is "0A"; no Le is sent.
                lc = String.format("%02X", 10); param = "D3921000310001010408"; le = ""; break;
            case 1:
                // Gives 00B08500000100, seven bytes, with no Lc and a three-byte Le.
                header = "00B08500"; le = "000100"; param = ""; lc = ""; break;
            case 2: {
                // PIN characters are sent as their hex codes
                StringBuilder s = new StringBuilder();
                char[] chars = param.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // PIN "1234" becomes "31323334" with Lc "04". A character above 0xFF would
                    // print more than two digits and break the length.
                    s.append(String.format("%02X", (int) chars[i]));
                }
                param = s.toString();
                lc = String.format("%02X", param.length() / 2);
                header = "00200091"; le = "";
                break;
            }
            case 3: param = "0007"; header = "00A4020C"; le = ""; break;
            case 4:
            case 6:
            case 8:
            case 10:
                // Only p1 varies and the default Le "00" is kept, e.g. p1 = 5 gives 00B0050000.
                header = "00B0" + String.format("%02X", p1) + "00"; param = ""; lc = ""; break;
            case 5: param = "0004"; header = "00A4020C"; le = ""; break;
            case 7: param = "0002"; header = "00A4020C"; le = ""; break;
            case 9: param = "0003"; header = "00A4020C"; le = ""; break;
            // param must already be hex and at most 255 bytes; longer data makes Lc three digits
            // and shifts every later field. Le "00" stays.
            case 11: lc = String.format("%02X", param.length() / 2); header = "802A0000"; break;
            case 12: lc = String.format("%02X", 10); param = "D392F000260100000001"; le = ""; break;
            case 13: param = "000A"; header = "00A4020C"; le = ""; break;
            case 14:
                // p2 fills both P1 and P2 and p3 is the Le, e.g. p2 = 0x0100 and p3 = 0xFF give
                // 00B00100FF.
                header = "00B0".concat(String.format("%04X", p2)); le = String.format("%02X", p3); param = ""; lc = ""; break;
            default:
                // Unknown indexes yield an empty byte array.
                param = ""; header = ""; le = ""; lc = ""; break;
        }
        return CardRecord.fromHex(header + lc + param + le);
    }

    public static final int getKeySize(int alg) {
        switch (BtStateMapper.ordinal(alg)) {
            case 4: return 536;
            case 6: return 568;
            case 8: return 1024;
            case 10: return 336;
        }
        // Unlisted indexes give 0 rather than throwing.
        return 0;
    }

    public static short getSecretId(int step) {
        switch (step) {
            case 1: return (short) 0;
            case 2: return (short) 1;
            case 3: return (short) 2;
            case 4: return (short) -8191;
        }
        // Steps outside 1 to 4 throw NullPointerException.
        throw null;
    }

    public static int getTimeout(int step) {
        switch (step) {
            case 1: return 9;
            case 2: return 10;
            case 3: return 20;
            case 4: return 90;
            case 5: return 100;
        }
        // Steps outside 1 to 5 throw NullPointerException.
        throw null;
    }

    public static int getTitleResId(int step) {
        // The literal ids must match the generated resource table of this build; unknown steps
        // throw.
        switch (step) {
            case 1: return 2131755469;
            case 2: return 2131755481;
            case 3: return 2131755482;
            case 4: return 2131755471;
        }
        throw null;
    }

    public static int getHintResId(int step) {
        switch (step) {
            // -1 is not a resource id, so callers must check for it before any lookup. Steps
            // outside 1 to 83 throw.
            case 1: return -1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: return 2131755249;
            case 7:
            case 8:
            case 9: return 2131755271;
            case 10:
            case 11:
            case 12: return 2131755273;
            case 13: return 2131755271;
            case 14:
            case 15: return 2131755274;
            case 16: return 2131755259;
            case 17:
            case 18:
            case 19: return 2131755282;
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
            case 35: return 2131755275;
            case 36:
            case 37: return 2131755273;
            case 38:
            case 39: return 2131755267;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44: return 2131755264;
            case 45:
            case 46: return 2131755273;
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53: return 2131755264;
            case 54: return 2131755278;
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60: return 2131755250;
            case 61:
            case 62:
            case 63:
            case 64: return 2131755271;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70: return 2131755273;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79: return 2131755267;
            case 80: return 2131755278;
            case 81:
            case 82:
            case 83: return 2131755273;
        }
        throw null;
    }

    public static int getViewId(View view, String label) {
        // The label is logged before the view is read, so it is logged even when view is null.
        JpkiProgressDialog.getInstance().logVerbose(label);
        return view.getId();
    }

    public static int getKeyCodeLogged(String label, KeyEvent event) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return event.getKeyCode();
    }

    /** Throws if the value is non-null. */
    public static void requireNull(Object value) {
        if (value != null) {
            // Signals with ClassCastException, not NullPointerException or IllegalStateException.
            throw new ClassCastException();
        }
    }

    public static ClassCastException newIndexCastException(ArrayList list, int index) {
        // Called for its bounds check: an out-of-range index throws IndexOutOfBoundsException
        // here. The ClassCastException is returned, not thrown.
        list.get(index);
        return new ClassCastException();
    }

    public static Exception newLoggedException(String label, String message) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        // Returned for the caller to throw; only the label is logged now.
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

    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder buildStringBuilder(int count, String prefix, String suffix) {
        return new StringBuilder(prefix).append(count).append(suffix);
    }

    public static JpkiProgressDialog logAndGetLogger(String label) {
        JpkiProgressDialog.getInstance().logVerbose(label);
        return JpkiProgressDialog.getInstance();
    }

    public static JpkiProgressDialog logAndGet(String prefix, int intVal, JpkiProgressDialog original, int level) {
        // Logs to original but returns the shared instance, which need not be the same object.
        original.logInfo(new StringBuilder(prefix).append(intVal).toString(), level);
        return JpkiProgressDialog.getInstance();
    }

    public static void logWithLevel(int level, String prefix, String message) {
        JpkiProgressDialog.getInstance().logInfo(prefix, level);
        JpkiProgressDialog.getInstance().logVerbose(message);
    }

    // --- Error handling ---

    public static final String formatErrorCode(int code) {
        // Zero-padded to four digits, so 7 gives "E0007"; values over 9999 print wider.
        return String.format("E%04d", BtStateMapper.ordinal(code));
    }

    public static final String getMessageText(int code) {
        // Needs JpkiBaseActivity.currentActivity to be set; it is read even for codes that end up
        // throwing.
        Resources res = JpkiBaseActivity.currentActivity.getResources();
        // Kept for codes 57 and 80, which break without assigning.
        int resId = 2131755287;
        switch (code) {
            // -1 makes getString throw Resources.NotFoundException.
            case 1: resId = -1; break;
            case 2: resId = 2131755325; break;
            case 3: resId = 2131755265; break;
            case 4: resId = 2131755277; break;
            case 5: resId = 2131755279; break;
            case 6: resId = 2131755252; break;
            case 7: resId = 2131755254; break;
            case 8: resId = 2131755253; break;
            case 9: resId = 2131755281; break;
            case 10: resId = 2131755269; break;
            case 11: resId = 2131755289; break;
            case 12: resId = 2131755338; break;
            case 13: resId = 2131755266; break;
            case 14: resId = 2131755334; break;
            case 15: resId = 2131755335; break;
            case 16: resId = 2131755328; break;
            case 17: resId = 2131755342; break;
            case 18: resId = 2131755288; break;
            case 19: resId = 2131755422; break;
            case 20: resId = 2131755179; break;
            case 21: resId = 2131755183; break;
            case 22: resId = 2131755180; break;
            case 23: resId = 2131755175; break;
            case 24: resId = 2131755181; break;
            case 25: resId = 2131755176; break;
            case 26: resId = 2131755326; break;
            case 27: resId = 2131755255; break;
            case 28: resId = 2131755272; break;
            case 29: resId = 2131755322; break;
            case 30: resId = 2131755270; break;
            case 31: resId = 2131755417; break;
            case 32: resId = 2131755251; break;
            case 33: resId = 2131755258; break;
            case 34: resId = 2131755262; break;
            case 35: resId = 2131755261; break;
            case 36: resId = 2131755054; break;
            case 37:
            // Codes 37 and 41, 49 and 56, and 50 and 55 share one message per pair.
            case 41: resId = 2131755569; break;
            case 38: resId = 2131755329; break;
            case 39: resId = 2131755330; break;
            case 40: resId = 2131755570; break;
            case 42: resId = 2131755337; break;
            case 43: resId = 2131755324; break;
            case 44: resId = 2131755332; break;
            case 45: resId = 2131755327; break;
            case 46: resId = 2131755323; break;
            case 47: resId = 2131755333; break;
            case 48: resId = 2131755339; break;
            case 49:
            case 56: resId = 2131755268; break;
            case 50:
            case 55: resId = 2131755257; break;
            case 51: resId = 2131755283; break;
            case 52: resId = 2131755260; break;
            case 53: resId = 2131755263; break;
            case 54: resId = 2131755256; break;
            case 57:
            case 80: break;
            case 58: resId = 2131755285; break;
            case 59: resId = 2131755286; break;
            case 60: resId = 2131755284; break;
            case 61: resId = 2131755276; break;
            case 62: resId = 2131755182; break;
            case 63: resId = 2131755582; break;
            case 64: resId = 2131755418; break;
            case 65: resId = 2131755331; break;
            case 66: resId = 2131755340; break;
            case 67: resId = 2131755343; break;
            case 68: resId = 2131755341; break;
            case 69: resId = 2131755336; break;
            case 70: resId = 2131755148; break;
            case 71: resId = 2131755158; break;
            case 72: resId = 2131755159; break;
            case 73: resId = 2131755160; break;
            case 74: resId = 2131755161; break;
            case 75: resId = 2131755162; break;
            case 76: resId = 2131755163; break;
            case 77: resId = 2131755164; break;
            case 78: resId = 2131755165; break;
            case 79: resId = 2131755166; break;
            case 81: resId = 2131755355; break;
            case 82: resId = 2131755347; break;
            case 83: resId = 2131755354; break;
            // Codes outside 1 to 83 throw NullPointerException.
            default: throw null;
        }
        return res.getString(resId);
    }
}
