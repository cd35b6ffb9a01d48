/*
 * Dispatches deferred UI work by kind, casting the receiver to the type that branch expects. Case
 * 2 builds a progress dialog for card reading and keeps the dialog and its activity in a
 * TaggedHolder, and case 1 later dismisses the dialog held by an NfcCardReader and clears that
 * holder. Case 23 forwards a login-info notification, and any other kind loads an account URL into
 * a web view.
 */
package app.pelvevo.online;

import app.nfc.NfcCardReader;
import app.nfc.TagDiscoveryCallback;
import app.nfc.KeyDismissListener;

import app.web.LoginInfoBridge;
import app.webbridge.JsBridge;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen.MKCYInputAssistanceAPICCardSetActivity;

/**
 * Runs one of several deferred UI actions, selected by {@code kind}, on the given receiver.
 */
public final class UiActionRunnable implements Runnable {

    /**
     * Values 1, 2 and 23 select a branch in run(). Any other value runs the default branch.
     */
    public final int kind;
    public final Object receiver;

    /**
     * The receiver must have the type the chosen kind casts to, or run throws ClassCastException
     * at that cast.
     */
    public UiActionRunnable(int kind, Object receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 1: {
                NfcCardReader nfcCardReader0 = (NfcCardReader)this.receiver;
                TaggedHolder tlvResult2 = nfcCardReader0.resultListener;
                // A null holder means there is no dialog to dismiss, so the branch does nothing;
                // nulling the field below makes a repeated run a no-op.
                if(tlvResult2 != null) {
                    ((ProgressDialog)tlvResult2.first).dismiss();
                    tlvResult2.first = null;
                    MKCYInputAssistanceAPICCardSetActivity mKCYInputAssistanceAPICCardSetActivity0 = (MKCYInputAssistanceAPICCardSetActivity)tlvResult2.second;
                    // Removes window flag 128, undoing the flag that case 2 adds while the dialog
                    // is shown.
                    mKCYInputAssistanceAPICCardSetActivity0.getWindow().clearFlags(128);
                    nfcCardReader0.resultListener = null;
                    return;
                }
                return;
            }
            case 2: {
                TagDiscoveryCallback tagDiscoveryCallback0 = (TagDiscoveryCallback)this.receiver;
                // The holder is filled in steps: second takes the activity before first is built,
                // because the ProgressDialog constructor uses that activity as its context.
                TaggedHolder tlvResult1 = new TaggedHolder(3);
                tlvResult1.first = null;
                tlvResult1.second = null;
                // Stored before the dialog exists, so until the show call below completes, first
                // is still null.
                tagDiscoveryCallback0.activity.resultListener = tlvResult1;
                MKCYInputAssistanceAPICCardSetActivity mKCYInputAssistanceAPICCardSetActivity1 = tagDiscoveryCallback0.activity.activity;
                String s = mKCYInputAssistanceAPICCardSetActivity1.getString(0x7F1001B8);
                tlvResult1.second = mKCYInputAssistanceAPICCardSetActivity1;
                mKCYInputAssistanceAPICCardSetActivity1.getWindow().addFlags(0x80);
                tlvResult1.first = new ProgressDialog(((MKCYInputAssistanceAPICCardSetActivity)tlvResult1.second));
                ((ProgressDialog)tlvResult1.first).setTitle(s);
                ((ProgressDialog)tlvResult1.first).setMessage(((MKCYInputAssistanceAPICCardSetActivity)tlvResult1.second).getResources().getString(0x7F1001B6));
                ((ProgressDialog)tlvResult1.first).setProgressStyle(0);
                ((ProgressDialog)tlvResult1.first).setCanceledOnTouchOutside(false);
                ((ProgressDialog)tlvResult1.first).setOnKeyListener(new KeyDismissListener(0));
                ((ProgressDialog)tlvResult1.first).show();
                return;
            }
            case 23: {
                LoginInfoBridge loginInfoBridge0 = (LoginInfoBridge)this.receiver;
                loginInfoBridge0.resultActivity.notifyLoginInfo();
                return;
            }
            default: {
                JsBridge jsBridge0 = (JsBridge)this.receiver;
                // Uses the "Account URL" value from the default shared preferences, or the fixed
                // account page when that key is absent.
                jsBridge0.activity.webView.loadUrl(PreferenceManager.getDefaultSharedPreferences(jsBridge0.activity).getString("Account URL", "https://login.portal.example/account/"));
            }
        }
    }
}
