/*
 * Relays platform fingerprint authentication callbacks to the p_2 fragment stored in
 * activityHolder.c. Callbacks post numbered messages to the Handler held in the fragment's U.c
 * field: 3 for cancel and lockout, 2 with code and text for other errors, 1 with text for help and
 * for an unrecognized finger, and 5 for success. Follow-up runnables then go to executor V or, on
 * the generic error path, to handler X after a delay of up to 2000 ms. Each error branch skips its
 * runnable when p_2.E() is true. The error and success callbacks end by calling D() on the
 * fragment.
 */
package app.biometric;

import A.a_2;
import A.b_2;

import E.i_2;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.biometric.o_2;
import androidx.biometric.p_2;

import java.security.Signature;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Its c field must hold a p_2, since every callback casts it and throws ClassCastException
     * otherwise.
     */
    public final i_2 activityHolder;

    public FingerprintAuthCallback(i_2 activityHolder) {
        this.activityHolder = activityHolder;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        p_2 fingerprintFragment = (p_2) this.activityHolder.c;

        // A cancel is only forwarded while the fragment's a0 field is 0; in any other state
        // nothing is sent before D() runs.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            int fragmentState = fingerprintFragment.a0;

            if (fragmentState == 0) {
                i_2 handlerHolder = fingerprintFragment.U;
                ((Handler) handlerHolder.c).obtainMessage(3).sendToTarget();

                if (!p_2.E()) {
                    Executor executor = fingerprintFragment.V;
                    // The state handed to o_2 is the a0 value, which is always 0 on this path.
                    o_2 fingerRunnable = new o_2(this.activityHolder, errMsgId, errString, fragmentState);
                    executor.execute(fingerRunnable);
                }
            }
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ||
                errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            i_2 handlerHolder = fingerprintFragment.U;
            ((Handler) handlerHolder.c).obtainMessage(3).sendToTarget();

            if (!p_2.E()) {
                Executor executor = fingerprintFragment.V;
                o_2 fingerRunnable = new o_2(this.activityHolder, errMsgId, errString, 0);
                executor.execute(fingerRunnable);
            }
        } else {
            // A null text is replaced by the generic_error_user_cancelled string from the
            // resources of the fragment's Z field, so message 2 below never carries null.
            if (errString == null) {

                Resources resources = fingerprintFragment.Z.getResources();
                errString = resources.getString(R.string.generic_error_user_cancelled);

            }
            // Unknown error codes are reported as vendor errors
            switch(errMsgId) {
                case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                case FingerprintManager.FINGERPRINT_ERROR_VENDOR:
                case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                case 13:
                case 14:
                    break;

                // For example, an errMsgId of 20 leaves this switch as 8, and both the handler
                // message and o_2 then receive 8.
                default:
                    errMsgId = 8;
                    break;
            }

            i_2 handlerHolder = fingerprintFragment.U;
            ((Handler) handlerHolder.c).obtainMessage(2, errMsgId, 0, errString).sendToTarget();
            if (!p_2.E()) {
                Handler handler = fingerprintFragment.X;
                Runnable errorRunnable = new o_2(this.activityHolder, errMsgId, errString, 1);
                Context context = fingerprintFragment.i();
                // The runnable waits 2000 ms unless three things hold: a context exists, the
                // device runs API level 28 or 29, and Build.MODEL starts with one of the
                // delay_showing_prompt_models prefixes. API 30, a null model or a null context
                // therefore always gives 2000.
                long delayMillis = 2000L;
                if (context != null) {
                    String model = Build.MODEL;
                    if (Build.VERSION.SDK_INT >= 28) {
                        if (Build.VERSION.SDK_INT <= 29 && model != null) {
                            Resources resources = context.getResources();
                            String[] modelPrefixes = resources.getStringArray(R.array.delay_showing_prompt_models);
                            int index = 0;

                            // Listed models are notified without delay
                            for (int count = modelPrefixes.length; index < count; ++index) {
                                String prefix = modelPrefixes[index];
                                if (model.startsWith(prefix)) {
                                    delayMillis = 0L;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Unlike the other paths, this runnable goes to handler X rather than executor V,
                // and its last o_2 argument is 1.
                handler.postDelayed(errorRunnable, delayMillis);
            }
        }

        // Reached on every error path, including a cancel that was ignored because a0 was not 0.
        fingerprintFragment.D();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text is sent as the obj of message 1, the same message code that
        // onAuthenticationFailed uses for its own text.
        i_2 handlerHolder = ((p_2) this.activityHolder.c).U;
        ((Handler) handlerHolder.c).obtainMessage(1, helpString).sendToTarget();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        readCrypto: {
            FingerprintManager.CryptoObject crypto = result.getCryptoObject();
            if (crypto != null) {
                Cipher cipher = crypto.getCipher();
                if (cipher != null) {
                    cipher = crypto.getCipher();
                    break readCrypto;
                }

                Signature signature = crypto.getSignature();
                if (signature != null) {
                    signature = crypto.getSignature();
                    break readCrypto;
                }

                Mac mac = crypto.getMac();
                if (mac != null) {
                    mac = crypto.getMac();
                    break readCrypto;
                }
            }
        }

        p_2 fingerprintFragment = (p_2) this.activityHolder.c;
        i_2 holder = fingerprintFragment.U;
        // Message 5 signals success to the fragment's handler before the a_2 runnable is handed to
        // V, and this path has no p_2.E() check.
        Message message = ((Handler) holder.c).obtainMessage(5);
        message.sendToTarget();
        holder = this.activityHolder;
        Executor executor = fingerprintFragment.V;
        Runnable runnable = new a_2(holder, new B1.b_2(21), 6, false);
        executor.execute(runnable);
        // D() is called as soon as execute returns, so an asynchronous executor may not have run
        // the runnable yet.
        fingerprintFragment.D();
    }

    @Override
    public void onAuthenticationFailed() {
        i_2 activity = this.activityHolder;
        p_2 fingerprintFragment = (p_2) activity.c;

        i_2 handlerHolder = fingerprintFragment.U;
        Resources resources = fingerprintFragment.Z.getResources();
        // A failed attempt reuses message 1 with the fingerprint_not_recognized string taken from
        // Z's resources.
        String text = resources.getString(R.string.fingerprint_not_recognized);
        ((Handler) handlerHolder.c).obtainMessage(1, text).sendToTarget();

        Executor executor = fingerprintFragment.V;
        Runnable runnable = new b_2(13, activity);

        // Unlike the error and success callbacks, this one does not call D() on the fragment.
        executor.execute(runnable);
    }
}
