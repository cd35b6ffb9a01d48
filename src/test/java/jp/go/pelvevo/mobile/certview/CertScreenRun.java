package jp.go.pelvevo.mobile.certview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.minovel.CertificateHistoryFileController;
import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentService;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import jp.go.pelvevo.mobile.utility.JPKIGetCertTypeActivity;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;
import standin.card.SimulatedCard;
import standin.ocsp.OcspResponder;
import standin.online.ReceptionServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a certificate screen as the app joins it: every screen it starts (the Intent API screen
 * with its card-set and PIN screens, the type and format choosers, the result screen) is answered
 * as the user and the stand-in card would, with the validation and online server stand-ins named
 * in the settings file.
 */
public abstract class CertScreenRun {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SimulatedCard card = new SimulatedCard();
    protected OcspResponder cvs;
    protected ReceptionServer online;
    private ShadowNfcAdapter nfc;
    /** The certificate type the type chooser picks: 1 signing, 2 authentication. */
    protected int certType = 2;
    /** The radio the format chooser checks: R.id.jpki_sign (.cer) or R.id.jpki_auth (.txt). */
    protected int fileFormat = R.id.jpki_sign;
    /** Class names of the screens started, in order, and the messages the result screens showed. */
    protected final List<String> opened = new ArrayList<>();
    protected final List<String> results = new ArrayList<>();

    @Before
    public void cardServiceAndServer() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfc.setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cvs = new OcspResponder(card.pki.signCaCert, card.pki.signCaKeys.getPrivate());
        online = new ReceptionServer(card.pki.signCaCert, card.pki.authCaCert);
        try (FileWriter writer = new FileWriter(new File(app.getDir("jpki", Context.MODE_PRIVATE), "jpki.properties"))) {
            writer.write("CVS_URL=" + cvs.getUrl() + "\nONLINE_URL=" + online.getUrl() + "\nPROXY_HOST=\n");
        }
        JPKIPropertyFileManager.getInstance().initSetting(app);
        CardReader.instance = null;
        // the history as the utility's top screen loads it at its start
        CertificateHistoryFileController.instance.initialize(app);
        JPKIIntentService service = Robolectric.buildService(JPKIIntentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JPKIIntentService.class), service.onBind(null));
    }

    @After
    public void stopServers() {
        cvs.close();
        online.close();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and answers what it starts. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setComponent(new ComponentName(app, screen))).setup().get();
        drive(activity);
        return activity;
    }

    /** Answers each screen the given one starts for a result, until it starts none. */
    protected void drive(Activity screen) {
        idle();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            Activity child = answer(next.intent);
            shadow.receiveResult(next.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            idle();
        }
    }

    private Activity answer(Intent started) {
        String name = started.getComponent().getClassName();
        opened.add(name);
        if (name.equals(ICCardSetActivity.class.getName())) {
            ActivityController<ICCardSetActivity> screen = Robolectric.buildActivity(ICCardSetActivity.class, started).setup();
            Intent delivered = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
            delivered.fillIn(card.tapIntent(), 0);
            screen.newIntent(delivered);
            return screen.get();
        }
        Activity screen = Robolectric.buildActivity(classOf(name), started).setup().get();
        if (screen instanceof JPKIIntentActivity) {
            drive(screen);
        } else if (screen instanceof PasswordConfirmActivity) {
            ((EditText) screen.findViewById(R.id.MyPasswordEditTextPassword)).setText(
                    started.getIntExtra("passwordType", 2) == 1 ? SimulatedCard.DEFAULT_SIGN_PIN : SimulatedCard.DEFAULT_PIN);
            screen.findViewById(R.id.MyPasswordButtonOk).performClick();
        } else if (screen instanceof JPKIGetCertTypeActivity) {
            ((RadioGroup) screen.findViewById(R.id.certif_radio)).check(certType == 1 ? R.id.certif_radio_USER2 : R.id.certif_radio_USER);
            screen.findViewById(R.id.cert_separate_button).performClick();
        } else if (screen instanceof JPKIFileChooserActivity) {
            ((RadioGroup) screen.findViewById(R.id.cert_type_select)).check(fileFormat);
            screen.findViewById(R.id.file_confirm).performClick();
        } else if (screen instanceof JPKIResultActivity) {
            results.add(((TextView) screen.findViewById(R.id.result_message)).getText().toString());
            screen.findViewById(R.id.result_end_button).performClick();
        }
        idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
