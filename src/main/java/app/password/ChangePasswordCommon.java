/*
 * Validates new card passwords, decides which password types one change covers, and sends each
 * change to the smart card. The two input checks test the new password against its confirmation
 * first, then its length, then its characters. They throw a JpkiException whose third code and
 * message identify the first rule that failed. createChangePwList turns a route and a single-type
 * choice into an ordered list of types. changePassword maps each type through passwordTypeMap
 * before calling JpkiSmartCardUtils, and every password it logs goes through mask first.
 */
package app.password;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import app.log.JpkiProgressDialog;

import app.nfc.JpkiUtil;

import app.smartcard.JpkiSmartCardUtils;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

public abstract class ChangePasswordCommon {
    /**
     * Lookup from the password type used in this package to the value handed to the card layer;
     * JpkiSmartCardUtils.changePassword receives the mapped value, not the raw type.
     */
    public static final PasswordTypeMap passwordTypeMap;

    static {
        PasswordTypeMap typeMap = new PasswordTypeMap();
        passwordTypeMap = typeMap;
        // Types 1 to 5 each map to themselves; SparseIntArray.get returns 0 for any other key, so
        // an unlisted type reaches the card layer as 0.
        typeMap.append(1, 1);
        typeMap.append(2, 2);
        typeMap.append(3, 3);
        typeMap.append(4, 4);
        typeMap.append(5, 5);
    }

    // Replaces every character so that passwords never reach the log.
    private static String mask(String password) {
        // (?s) lets the dot match line terminators too, so a newline inside a password is masked
        // as well; an empty input stays empty.
        return password.replaceAll("(?s).", "*");
    }

    /**
     * Checks an alphanumeric password in a fixed order: it must match the confirmation, be 6 to 16
     * long, use only ASCII letters and digits, then contain at least one of each. Only the first
     * failure is reported, with third code 4 to 7. For example "abcdef" passes the first three
     * checks and fails the mix check with code 7, while "abc123" passes all four.
     */
    public static void inputCheckAlphanumeric(char[] charNewPassword, char[] charConfirmPassword) throws JpkiException {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::inputCheckAlphanumeric: start").logInfo("ChangePasswordCommon::inputCheckAlphanumeric: charNewPassword :" + mask(Arrays.toString(charNewPassword)), 5);
        JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::inputCheckAlphanumeric: charConfirmPassword :" + mask(Arrays.toString(charConfirmPassword)), 5);
        String newPassword = new String(charNewPassword);
        // The comparison ignores case, so "Abc123" confirmed as "abc123" counts as matching.
        if (!checkPwEquals(newPassword, new String(charConfirmPassword))) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
            throw new JpkiException(20, 32, 4, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_match_check_pw_msg));
        } else if (!checkPwLength(6, 16, newPassword)) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
            throw new JpkiException(21, 32, 5, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_shomei_length_check_pw_msg));
        } else if (!checkPwType(newPassword, "^[0-9a-zA-Z]*$")) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
            throw new JpkiException(23, 32, 6, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_alphanumeric_check_pw_msg));
        } else if (!checkPwType(newPassword, "^(?=.*[0-9])(?=.*[a-zA-Z]).*$")) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
            throw new JpkiException(25, 32, 7, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_char_mix_check_pw_msg));
        } else {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckAlphanumeric: end");
        }
    }

    /**
     * Checks a numeric password: it must match the confirmation, be exactly 4 characters, then
     * contain digits only, with third codes 1 to 3 for the first failure. "12a4" has the right
     * length and fails only the digit check, with code 3.
     */
    public static void inputCheckNumeralOnly(char[] charNewPassword, char[] charConfirmPassword) throws JpkiException {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::inputCheckNumeralOnly: start").logInfo("ChangePasswordCommon::inputCheckNumeralOnly: charNewPassword :" + mask(Arrays.toString(charNewPassword)), 5);
        JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::inputCheckNumeralOnly: charConfirmPassword :" + mask(Arrays.toString(charConfirmPassword)), 5);
        String newPassword = new String(charNewPassword);
        if (!checkPwEquals(newPassword, new String(charConfirmPassword))) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
            throw new JpkiException(20, 32, 1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_match_check_pw_msg));
        } else if (!checkPwLength(4, 4, newPassword)) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
            throw new JpkiException(22, 32, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_not_shomei_length_check_pw_msg));
        } else if (!checkPwType(newPassword, "^[0-9]*$")) {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
            throw new JpkiException(24, 32, 3, JpkiBaseActivity.currentActivity.getResources().getString(R.string.error_numeral_check_pw_msg));
        } else {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::inputCheckNumeralOnly: end");
        }
    }

    /**
     * Both arguments must be non-null, because each is masked for logging before the comparison
     * runs.
     */
    public static boolean checkPwEquals(String targetA, String targetB) {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::checkPwEquals: start").logInfo("ChangePasswordCommon::checkPwEquals: targetA :".concat(mask(targetA)), 5);
        JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::checkPwEquals: targetB :".concat(mask(targetB)), 5);
        boolean equalsIgnoreCase = targetA.equalsIgnoreCase(targetB);
        JpkiUtil.logBoolAndMessage("ChangePasswordCommon::checkPwEquals: result :", equalsIgnoreCase, JpkiProgressDialog.getInstance(), 3, "ChangePasswordCommon::checkPwEquals: end");
        return equalsIgnoreCase;
    }

    /**
     * Inclusive range test on the string's UTF-16 length: min 6 and max 16 accept lengths 6
     * through 16, and min equal to max (4, 4) demands an exact length.
     */
    public static boolean checkPwLength(int min, int max, String target) {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::checkPwLength: start").logInfo("ChangePasswordCommon::checkPwLength: target :".concat(mask(target)), 5);
        JpkiUtil.logAndGet("ChangePasswordCommon::checkPwLength: min :", min, JpkiProgressDialog.getInstance(), 3).logInfo("ChangePasswordCommon::checkPwLength: max :" + max, 3);
        int length = target.length();
        boolean result = min <= length && length <= max;
        JpkiUtil.logBoolAndMessage("ChangePasswordCommon::checkPwLength: result :", result, JpkiProgressDialog.getInstance(), 3, "ChangePasswordCommon::checkPwLength: end");
        return result;
    }

    /**
     * Uses find rather than matches, so an unanchored pattern would pass on any matching
     * substring; the callers anchor theirs with ^ and $ to cover the whole string. The pattern is
     * compiled anew on each call.
     */
    public static boolean checkPwType(String target, String pattern) {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::checkPwType: start").logInfo("ChangePasswordCommon::checkPwType: target :".concat(mask(target)), 5);
        JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::checkPwType: pattern :" + pattern, 3);
        boolean find = Pattern.compile(pattern).matcher(target).find();
        JpkiUtil.logBoolAndMessage("ChangePasswordCommon::checkPwType: result :", find, JpkiProgressDialog.getInstance(), 3, "ChangePasswordCommon::checkPwType: end");
        return find;
    }

    /**
     * Route 2 yields types 2, 3, 4 and 5 in that order. Route 1 yields only the chosen single
     * type, except that type 4 brings type 5 with it, giving [4, 5]. Any other route throws with
     * third code 14, and an unknown single type under route 1 throws with code 13.
     */
    public static ArrayList createChangePwList(int changePasswordRoot, int singleChangePasswordType) throws JpkiException {
        JpkiUtil.logAndGet("ChangePasswordCommon::createChangePWList: changePasswordRoot :", changePasswordRoot, JpkiUtil.logAndGetLogger("ChangePasswordCommon::createChangePWList: start"), 3).logInfo("ChangePasswordCommon::createChangePWList: singleChangePasswordType :" + singleChangePasswordType, 3);
        ArrayList arrayList = new ArrayList();
        Integer type5 = 5;
        Integer type4 = 4;
        Integer type3 = 3;
        Integer type2 = 2;
        if (changePasswordRoot != 1) {
            if (changePasswordRoot == 2) {
                arrayList.add(type2);
                arrayList.add(type3);
                arrayList.add(type4);
                arrayList.add(type5);
            } else {
                JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::createChangePWList: Abnormal end");
                throw new JpkiException(35, 32, 14, JpkiBaseActivity.currentActivity.getString(R.string.failed_get_info_pw_msg));
            }
        } else if (singleChangePasswordType == 1) {
            arrayList.add(1);
        } else if (singleChangePasswordType == 2) {
            arrayList.add(type2);
        } else if (singleChangePasswordType == 3) {
            arrayList.add(type3);
        } else if (singleChangePasswordType == 4) {
            arrayList.add(type4);
            arrayList.add(type5);
        } else {
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::createChangePWList: Abnormal end");
            throw new JpkiException(35, 32, 13, JpkiBaseActivity.currentActivity.getString(R.string.failed_get_info_pw_msg));
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::createChangePWList: end");
        return arrayList;
    }

    /**
     * Changes one password type on the card with the present and new character arrays. A
     * JpkiException from the card layer is logged and rethrown unchanged; other exceptions pass
     * through uncaught. ChangePasswordLoader calls it only after connecting to and activating the
     * card.
     */
    public static void changePassword(int passwordType, char[] charPresentPassword, char[] charNewPassword) throws JpkiException {
        JpkiUtil.logAndGetLogger("ChangePasswordCommon::changePassword: start").logInfo("ChangePasswordCommon::changePassword: charPresentPassword :" + mask(Arrays.toString(charPresentPassword)), 5);
        JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::changePassword: charNewPassword :" + mask(Arrays.toString(charNewPassword)), 5);
        JpkiUtil.logInt("ChangePasswordCommon::changePassword: passwordType :", passwordType, JpkiProgressDialog.getInstance(), 3);
        try {
            JpkiSmartCardUtils.changePassword(passwordTypeMap.get(passwordType), charPresentPassword, charNewPassword);
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::changePassword: end");
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logError("ChangePasswordCommon::changePassword error", e);
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::changePassword: Abnormal end");
            throw e;
        }
    }
}
