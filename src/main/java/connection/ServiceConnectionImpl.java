package connection;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.JpkiProgressDialog;
import app.smartcard.CardReader;
import app.ui.TransitionType;
import jp.go.pelvevo.mobile.common.MkpfPasswordActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.intent.JPKIIntentService;
import jpki.intent.ServiceBinder;

/**
 * The Intent API screen's connection to JPKIIntentService (kind 1, the only kind). Once the
 * service is bound, the screen's command runs. INIT (16793601) and END (16793602) have no steps of
 * their own and are answered here, with result = true:
 * INIT from the portal's card login (its intents carry the launcher category as their action)
 * first asks for the 4-digit PIN (request 131072), which the portal's MKPF command then takes;
 * INIT from the utility's screens only opens the session. END lets the card go and stops the
 * service.
 */
public final class ServiceConnectionImpl implements ServiceConnection {
    public final int kind;
    public final JPKIIntentActivity activity;

    public ServiceConnectionImpl(int kind, JPKIIntentActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onServiceConnected: start");
        activity.service = ((ServiceBinder) binder).service;
        int commandType = activity.extras.getInt("command_type");
        if (commandType == 16793601 && Intent.CATEGORY_LAUNCHER.equals(activity.getIntent().getAction())) {
            activity.moveNextActivity(MkpfPasswordActivity.class, TransitionType.UP, 131072);
        } else if (commandType == 16793601) {
            activity.finishActivityWithBundle(TransitionType.NONE, 0, activity.createResultBundle(0, 0, true));
        } else if (commandType == 16793602) {
            CardReader.instance.disconnect();
            CardReader.instance.setTag(null);
            activity.service.passwordVerified = false;
            activity.stopService(new Intent(activity, JPKIIntentService.class));
            activity.finishActivityWithBundle(TransitionType.NONE, 0, activity.createResultBundle(0, 0, true));
        } else {
            activity.doNextTask(JPKIIntentActivity.validCommands.get(commandType), commandType);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onServiceConnected: end");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.service = null;
    }
}
