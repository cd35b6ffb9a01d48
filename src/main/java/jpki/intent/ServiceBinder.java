/*
 * Binder that gives a bound client the JPKIIntentService it was created with.
 */
package jpki.intent;

import android.os.Binder;

import jp.go.pelvevo.mobile.intent.JPKIIntentService;

public final class ServiceBinder extends Binder {
    public final JPKIIntentService service;

    public ServiceBinder(JPKIIntentService service) {
        super();
        this.service = service;
    }
}
