package jp.go.pelvevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentService;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import standin.card.SimulatedCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone around the app in the tests: its NFC, the card reader, the settings file, the Intent API's service and
 * the main thread, set up the way each test needs them.
 */
public final class Phone {
    private Phone() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** NFC hardware is there, its switch left as it is; returns the adapter's shadow. */
    public static ShadowNfcAdapter nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return shadowOf(NfcAdapter.getDefaultAdapter(app()));
    }

    /** NFC hardware is there and switched on; returns the adapter's shadow. */
    public static ShadowNfcAdapter nfcOn() {
        ShadowNfcAdapter nfc = nfcHardware();
        nfc.setEnabled(true);
        return nfc;
    }

    /** A new card reader in place of any earlier test's, as the app's start makes it. */
    public static void newCardReader() {
        CardReader.instance = null;
        CardReader.initialize(app());
    }

    /** The settings file, app_jpki/jpki.properties. */
    public static File settingsFile() {
        return new File(app().getDir("jpki", Context.MODE_PRIVATE), "jpki.properties");
    }

    /** Writes the settings file. */
    public static void writeSettings(String text) throws IOException {
        try (FileWriter writer = new FileWriter(settingsFile())) {
            writer.write(text);
        }
    }

    /** Writes the settings file and reads it in as the app's start does. */
    public static void loadSettings(String text) throws IOException {
        writeSettings(text);
        JPKIPropertyFileManager.getInstance().initSetting(app());
    }

    /**
     * Binds the Intent API's service as Android would, on a new card reader (the service makes it) and with no error
     * of an earlier test pending; background tasks run at once.
     */
    public static void bindIntentService() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CardReader.instance = null;
        JPKIIntentActivity.pendingException = null;
        JPKIIntentService service = Robolectric.buildService(JPKIIntentService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), JPKIIntentService.class),
                service.onBind(null));
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card held to the phone while the card-set screen waits: Android fills its tag into the foreground-dispatch intent and hands that to the screen. */
    public static void holdCard(ActivityController<? extends Activity> cardSet, SimulatedCard card) {
        Intent delivered = new Intent(shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(app())).getIntent()).getSavedIntent());
        delivered.fillIn(card.tapIntent(), 0);
        cardSet.newIntent(delivered);
    }
}
