/*
 * Background service that the intent activity starts and binds, holding state for one command run.
 * onCreate sets up the shared settings, logger and card reader only where none exist yet, and
 * onDestroy releases the logger only if this service configured it. passwordVerified is reset on
 * creation and lets the activity skip the password prompt once a password has been entered.
 */
package jp.go.pelvevo.mobile.intent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;

import jpki.intent.ServiceBinder;
import app.log.JpkiProgressDialog;
import app.smartcard.CardReader;
import app.nfc.JpkiUtil;

import java.util.logging.Logger;

public class JPKIIntentService extends Service {
    /**
     * True only when onCreate configured the logger, so a logger set up elsewhere is left alone on
     * destroy.
     */
    public boolean loggerInitialized = false;
    public boolean passwordVerified = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentService::onCreate: start");
        if (!JPKIPropertyFileManager.getInstance().isInitialized()) {
            JPKIPropertyFileManager.getInstance().initSetting(getApplicationContext());
        }
        if ((Logger) JpkiProgressDialog.getInstance().logger == null) {
            JpkiProgressDialog.getInstance().configure(getApplicationContext(), JPKIPropertyFileManager.getInstance().getLogLevel());
            this.loggerInitialized = true;
        }
        if (CardReader.instance == null) {
            CardReader.initialize(getApplicationContext());
        }
        JPKIPropertyFileManager.getInstance();
        JpkiProgressDialog.getInstance();
        this.passwordVerified = false;
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentService::onCreate: end");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        JpkiUtil.logPair("JPKIIntentService::onDestroy: start", "JPKIIntentService::onDestroy: end");
        if (this.loggerInitialized) {
            JpkiProgressDialog.getInstance().releaseLogger();
            this.loggerInitialized = false;
        }
    }
}
