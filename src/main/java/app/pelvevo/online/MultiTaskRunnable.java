package app.pelvevo.online;

import app.web.LoginInfoBridge;

import android.content.Intent;

import jp.go.quatetor.mkpf.app.mkpfmypage.ConfirmActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.ICCardStartActivity;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on the given payload and target.
 */
public final class MultiTaskRunnable implements Runnable {

    /**
     * Selects the branch in run(). Every value falls to the default branch.
     */
    public final int kind;

    /**
     * Its type depends on kind. A mismatched type fails with ClassCastException only when run()
     * executes, not at construction.
     */
    public final Object payload;

    public final Object target;

    /**
     * Same fields as the (kind, payload, target) constructor, now in MultiTaskRunnableLibraryParts,
     * but target and payload come in swapped order. The kind is taken from the argument.
     */
    public MultiTaskRunnable(Object target, Object payload, int kind, boolean marker) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            default: {
                // Payload must be a String or null. The static is assigned before the launch, and
                // request code 1 identifies the result for resultActivity.
                ConfirmActivity.userInfo = (String)this.payload;
                LoginInfoBridge loginInfoBridge0 = (LoginInfoBridge)this.target;
                loginInfoBridge0.resultActivity.startActivityForResult(new Intent(loginInfoBridge0.resultActivity, ICCardStartActivity.class), 1);
                return;
            }
        }
    }
}
