package jp.go.pelvevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import jp.go.pelvevo.mobile.common.MkpfPasswordActivity;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import standin.card.SimulatedCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user of the phone with the stand-in card: opens each screen that the screen on top starts for a result, holds
 * the card to the card-set screen, types the PIN a PIN screen asks for, and hands the result of each screen that
 * finishes to the one below it, until the screen on top waits for the user. Other screens get what
 * {@link #answer(Activity)} does on them.
 */
public class PhoneUser {
    public final SimulatedCard card;
    /** The signing PINs the PIN screens get in turn ("" presses cancel); after them the card's own. */
    public final Deque<String> signPins = new ArrayDeque<>();
    /** Class names of the screens opened, in order. */
    public final List<String> opened = new ArrayList<>();
    /** The running screens, newest first, with the requests they were started for. */
    public final Deque<Activity> screens = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    public PhoneUser(SimulatedCard card) {
        this.card = card;
    }

    /** Goes on from the given screen alone and answers what it starts; returns the screen on top when one waits. */
    public Activity drive(Activity screen) {
        screens.clear();
        requests.clear();
        screens.push(screen);
        return settle();
    }

    /** Opens what the newest screen starts and hands back the results of those that finish, until one waits. */
    public Activity settle() {
        while (true) {
            Phone.idle();
            Activity top = screens.peek();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                requests.push(next);
                screens.push(open(next.intent));
            } else if (top.isFinishing() && screens.size() > 1) {
                screens.pop();
                shadowOf(screens.peek()).receiveResult(requests.pop().intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } else {
                return top;
            }
        }
    }

    /** Opens the started screen as Android would and does on it what the user does. */
    public Activity open(Intent started) {
        String name = started.getComponent().getClassName();
        opened.add(name);
        ActivityController<? extends Activity> controller;
        try {
            // by its class in this app, as a caller that names the class alone reaches it
            controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    started.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name))).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity screen = controller.get();
        if (screen instanceof ICCardSetActivity) {
            Phone.holdCard(controller, card);
        } else if (screen instanceof PasswordConfirmActivity || screen instanceof MkpfPasswordActivity) {
            String pin = started.getIntExtra("passwordType", 2) != 1 ? SimulatedCard.DEFAULT_PIN
                    : signPins.isEmpty() ? SimulatedCard.DEFAULT_SIGN_PIN : signPins.poll();
            ((EditText) screen.findViewById(R.id.MyPasswordEditTextPassword)).setText(pin);
            screen.findViewById(pin.isEmpty() ? R.id.MyPasswordButtonCancel : R.id.MyPasswordButtonOk).performClick();
        } else {
            answer(screen);
        }
        Phone.idle();
        return screen;
    }

    /** What the user does on a screen other than the card-set and PIN screens: nothing, unless a test says. */
    protected void answer(Activity screen) {
    }
}
