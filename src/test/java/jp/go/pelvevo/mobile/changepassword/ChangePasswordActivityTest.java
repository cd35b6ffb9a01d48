/*
 * Changes the card's PINs through the selection screens, the change screen, the card-set screen
 * and the result screen, then checks on the simulated card which PINs log in. Robolectric starts
 * nothing on its own, so each step takes the started intent and builds the next screen from it,
 * and hands the card's Tag to the reader as the card-set screen would. The tests also cover the
 * change screen's refusal dialogs and ChangePasswordCommon's input checks, with their codes and
 * messages.
 */
package jp.go.pelvevo.mobile.changepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.nfc.JpkiUtil;
import app.password.ChangePasswordCommon;
import app.smartcard.CardReader;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiException;
import app.ui.ScreenActivity;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import standin.card.SimulatedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Password change from the selection screens through the card-set screen and the loader to the result screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    /**
     * The index is the PIN type, 1 to 4; index 0 is unused so type numbers can index it directly.
     */
    private static final int[] RADIO_OF_TYPE = {0, R.id.radioButtonTypeA, R.id.radioButtonTypeB, R.id.radioButtonTypeC,
            R.id.radioButtonTypeD};
    private final SimulatedCard card = new SimulatedCard();

    @Before
    public void nfcOn() {
        // Each test gets NFC on and a fresh reader; AsyncTasks are made to run at once on the
        // calling thread so the loader finishes within the click.
        Phone.nfcOn();
        Phone.newCardReader();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Clicks the view and returns the activity it started, or null if none.
     */
    private static Intent opened(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent singleChange(int type) {
        // Picks one PIN type on the single-change screen and returns the change screen's intent.
        SelectSinglePasswordActivity select = Robolectric.setupActivity(SelectSinglePasswordActivity.class);
        ((RadioGroup) select.findViewById(R.id.radioGroupTypes)).check(RADIO_OF_TYPE[type]);
        return opened(select, R.id.textView_singleChange);
    }

    /**
     * Fills the present, new and confirmation fields and presses change; what follows depends on
     * the checks.
     */
    private static ChangePasswordActivity typed(Intent changeScreen, String present, String newPin, String confirm) {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, changeScreen).setup().get();
        ((EditText) screen.findViewById(R.id.change_pw_present_edit)).setText(present);
        ((EditText) screen.findViewById(R.id.change_pw_new_edit)).setText(newPin);
        ((EditText) screen.findViewById(R.id.change_pw_confirm_edit)).setText(confirm);
        screen.findViewById(R.id.change_pw_button_change).performClick();
        return screen;
    }

    /** Changes the PINs with the card held to the reader; returns the message of the result screen. */
    private String change(Intent changeScreen, String present, String newPin) {
        ChangePasswordActivity screen = typed(changeScreen, present, newPin, newPin);
        // The change screen first asks the card-set screen for a result.
        ShadowActivity.IntentForResult cardSet = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ICCardSetActivity.class.getName(), cardSet.intent.getComponent().getClassName());
        // what the card-set screen does when the card is held: hand its Tag to the reader and close with 0
        CardReader.instance.setTag(card.tap());
        // Result code 0 tells the change screen the card is there; idle runs the posted work that
        // sends the commands and starts the result screen.
        shadowOf(screen).receiveResult(cardSet.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(screen).getNextStartedActivity();
        ResultChangePasswordActivity resultScreen = Robolectric.buildActivity(ResultChangePasswordActivity.class, result).setup().get();
        return ((TextView) resultScreen.findViewById(R.id.textViewMessage)).getText().toString();
    }

    /**
     * Connects, selects the card application for the type and tries a login. Any JpkiException
     * counts as refused, and the session always closes so the next check can connect again.
     */
    private static boolean verifies(int type, String pin) {
        assertTrue(JpkiSmartCardUtils.connect());
        try {
            // Types 1 and 2 use application 1, while types 3, 4 and 5 map to 2, 3 and 4.
            JpkiSmartCardUtils.activateApp(type < 3 ? 1 : type - 1);
            JpkiSmartCardUtils.login(type, pin.toCharArray());
            return true;
        } catch (JpkiException e) {
            return false;
        } finally {
            JpkiSmartCardUtils.disconnect();
        }
    }

    @Test
    public void changesEachPasswordAloneOnTheCard() {
        String done = RuntimeEnvironment.getApplication().getString(R.string.result_change_password_updated_message);
        // The new PIN typed as xyz789 logs in as XYZ789, and the old one no longer logs in.
        assertEquals(done, change(singleChange(1), "abc123", "xyz789"));
        assertFalse(verifies(1, "ABC123"));
        assertTrue(verifies(1, "XYZ789"));
        for (int type = 2; type <= 4; type++) {
            // Types 2 to 4 start at 1234 and each gets its own new PIN: 5672, 5673 and 5674.
            assertEquals(done, change(singleChange(type), "1234", "567" + type));
            assertFalse(verifies(type, "1234"));
            assertTrue(verifies(type, "567" + type));
        }
        // the residence-registry PIN is held by two applications: both change together
        assertTrue(verifies(5, "5674"));
    }

    @Test
    public void changesAllFourDigitPasswordsAtOnce() {
        // The all-at-once button on the root screen leads to the same change screen.
        Intent all = opened(Robolectric.setupActivity(SelectChangePWRootActivity.class), R.id.buttonSelectAll);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.result_change_password_updated_message),
                change(all, "1234", "8642"));
        // Types 2 to 5 all change, while the signing PIN, type 1, keeps its default.
        for (int type = 2; type <= 5; type++) {
            assertFalse(verifies(type, "1234"));
            assertTrue(verifies(type, "8642"));
        }
        assertTrue(verifies(1, SimulatedCard.DEFAULT_SIGN_PIN));
    }

    @Test
    public void wrongPresentPinNamesThePasswordAndLeavesItUnchanged() {
        // The message must name the authentication PIN, then a blank line, then JpkiUtil's text
        // for code 30 and an opening parenthesis.
        String message = change(singleChange(2), "9999", "5678");
        assertTrue(message, message.startsWith(
                RuntimeEnvironment.getApplication().getString(R.string.result_change_password_which_auth) + "\n\n"
                        + JpkiUtil.getMessageText(30) + "("));
        assertTrue(verifies(2, "1234"));
    }

    @Test
    public void shortOrIllFormedNewPinIsRefusedOnTheScreen() {
        // Three digits for a four-digit PIN bring the length dialog before any screen starts, and
        // the new-PIN field is cleared.
        ChangePasswordActivity tooShort = typed(singleChange(2), "1234", "123", "123");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tooShort.getString(R.string.error_not_shomei_length_check_pw_msg), dialogMessage());
        assertNull(shadowOf(tooShort).getNextStartedActivity());
        assertEquals("", ((EditText) tooShort.findViewById(R.id.change_pw_new_edit)).getText().toString());

        // Letters alone for the signing PIN bring the mixing dialog and start nothing.
        ChangePasswordActivity lettersOnly = typed(singleChange(1), "abc123", "abcdef", "abcdef");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lettersOnly.getString(R.string.error_char_mix_check_pw_msg), dialogMessage());
        assertNull(shadowOf(lettersOnly).getNextStartedActivity());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message_txt)).getText().toString();
    }

    /**
     * Keeps the last refusal's message so a test can check it after the code.
     */
    private static String refusalMessage;

    /**
     * Returns 0 when the check passes, otherwise the exception's major code.
     */
    private static int refusal(boolean alphanumeric, String newPin, String confirm) {
        try {
            if (alphanumeric) {
                ChangePasswordCommon.inputCheckAlphanumeric(newPin.toCharArray(), confirm.toCharArray());
            } else {
                ChangePasswordCommon.inputCheckNumeralOnly(newPin.toCharArray(), confirm.toCharArray());
            }
            return 0;
        } catch (JpkiException e) {
            refusalMessage = e.getMessage();
            return e.majorCode;
        }
    }

    @Test
    public void pinFormatRules() {
        Robolectric.setupActivity(ScreenActivity.class);
        // signing PIN: 6 to 16 letters and digits, both kinds present; the confirmation may differ in case
        assertEquals(0, refusal(true, "abc123", "ABC123"));
        assertEquals(0, refusal(true, "A1P6X5B7S2O7L1R7", "A1P6X5B7S2O7L1R7"));
        // Codes seen here: 20 for a confirmation that differs, 21 for a length outside 6 to 16 (5
        // and 17 characters), 23 for a character that is neither letter nor digit, and 25 for
        // digits alone.
        assertEquals(20, refusal(true, "abc123", "abc124"));
        assertEquals(21, refusal(true, "abc12", "abc12"));
        assertEquals(21, refusal(true, "A1P7H8K1M6M6O6X6D", "A1P7H8K1M6M6O6X6D"));
        assertEquals(23, refusal(true, "abc-123", "abc-123"));
        assertEquals("英字と数字以外の文字が含まれています。英字と数字のみで入力してください。", refusalMessage);
        assertEquals(25, refusal(true, "123456", "123456"));
        assertEquals("英字のみ、または数字のみの暗証番号は設定できません。英字と数字を組み合わせてください。", refusalMessage);
        // the other PINs: exactly 4 digits
        assertEquals(0, refusal(false, "0123", "0123"));
        // For the numeric check, code 20 means a mismatch, 22 a wrong length and 24 a non-digit; a
        // leading zero passes.
        assertEquals(20, refusal(false, "1234", "1235"));
        assertEquals(22, refusal(false, "12345", "12345"));
        assertEquals(24, refusal(false, "12a4", "12a4"));
        assertEquals("数字以外の文字が含まれています。数字のみで入力してください。", refusalMessage);
    }
}
