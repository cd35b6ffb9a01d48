package jp.go.pelvevo.mobile.intent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.biometric.j_2;

import jpki.intent.ServiceBinder;
import app.log.JpkiProgressDialog;
import app.smartcard.CardReader;
import app.nfc.JpkiUtil;

import java.util.logging.Logger;

public class JPKIIntentService extends Service {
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
        if (!j_2.b().d) {
            j_2.b().d(getApplicationContext());
        }
        if ((Logger) JpkiProgressDialog.getInstance().logger == null) {
            JpkiProgressDialog.getInstance().configure(getApplicationContext(), j_2.b().b);
            this.loggerInitialized = true;
        }
        if (CardReader.instance == null) {
            CardReader.initialize(getApplicationContext());
        }
        j_2.b();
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
