package jp.go.pelvevo.mobile.certview;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.minovel.CertificateHistoryFileController;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.PhoneUser;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.Servers;
import jp.go.pelvevo.mobile.utility.JPKIGetCertTypeActivity;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;
import standin.card.SimulatedCard;
import standin.ocsp.OcspResponder;
import standin.online.ReceptionServer;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a certificate screen as the app joins it: every screen it starts (the Intent API screen
 * with its card-set and PIN screens, the type and format choosers, the result screen) is answered
 * as the user and the stand-in card would, with the validation and online server stand-ins named
 * in the settings file.
 */
public abstract class CertScreenRun {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SimulatedCard card = new SimulatedCard();
    /** The servers the settings name, and the Intent API's service. */
    @Rule
    public final Servers servers = new Servers(card);
    protected final OcspResponder cvs = servers.cvs;
    protected final ReceptionServer online = servers.online;
    /** The certificate type the type chooser picks: 1 signing, 2 authentication. */
    protected int certType = 2;
    /** The radio the format chooser checks: R.id.jpki_sign (.cer) or R.id.jpki_auth (.txt). */
    protected int fileFormat = R.id.jpki_sign;
    /** The user: the card and PINs, and on the choosers and result screens what this test says. */
    private final PhoneUser user = new PhoneUser(card) {
        @Override
        protected void answer(Activity screen) {
            if (screen instanceof JPKIGetCertTypeActivity) {
                ((RadioGroup) screen.findViewById(R.id.certif_radio)).check(certType == 1 ? R.id.certif_radio_USER2 : R.id.certif_radio_USER);
                screen.findViewById(R.id.cert_separate_button).performClick();
            } else if (screen instanceof JPKIFileChooserActivity) {
                ((RadioGroup) screen.findViewById(R.id.cert_type_select)).check(fileFormat);
                screen.findViewById(R.id.file_confirm).performClick();
            } else if (screen instanceof JPKIResultActivity) {
                results.add(((TextView) screen.findViewById(R.id.result_message)).getText().toString());
                screen.findViewById(R.id.result_end_button).performClick();
            }
        }
    };
    /** Class names of the screens started, in order, and the messages the result screens showed. */
    protected final List<String> opened = user.opened;
    protected final List<String> results = new ArrayList<>();

    /** The history as the utility's top screen loads it at its start. */
    @Before
    public void loadHistory() {
        CertificateHistoryFileController.instance.initialize(app);
    }

    /** Starts the screen and answers what it starts. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setComponent(new ComponentName(app, screen))).setup().get();
        drive(activity);
        return activity;
    }

    /** Answers what the given screen starts, as the user does, until a screen waits for the user. */
    protected void drive(Activity screen) {
        user.drive(screen);
    }

    /** The title, content and option texts of the rows the shown tab lists. */
    protected static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textcertitem)).getText() + "=" + ((TextView) row.findViewById(R.id.textcertcontent)).getText());
        }
        return rows;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Draws the screen's window into target/name.png (the test runs in NATIVE graphics mode). */
    protected static void screenshot(Activity screen, String name) throws IOException {
        Phone.idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
