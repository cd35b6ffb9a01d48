/*
 * Runs a password change on a background thread as an Android loader. It connects to the card,
 * activates it, and requires card type id 2. It then changes each type from
 * ChangePasswordCommon.createChangePwList in order and always disconnects. The caller sets the
 * password arrays, route, single type and mDoForceLoad before loading starts. The outcome is
 * cached in mChangePasswordResult, so later starts and loads return it without touching the card
 * again.
 */
package app.password;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Iterator;

import app.log.JpkiProgressDialog;

import app.nfc.JpkiUtil;

import app.smartcard.JpkiCardType;

import app.smartcard.JpkiSmartCardUtils;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

public final class ChangePasswordLoader extends AsyncTaskLoader {
    public char[] charNewPassword;
    public char[] charPresentPassword;
    public int changePasswordRoot;
    public int singleChangePasswordType;
    /**
     * Cached outcome; once set, onStartLoading delivers it directly and loadInBackground returns
     * it without contacting the card.
     */
    public ChangePasswordResult mChangePasswordResult = null;
    /**
     * Must be true for onStartLoading to start work when no result is cached; when it is false,
     * starting does nothing.
     */
    public boolean mDoForceLoad;

    public ChangePasswordLoader(Context context) {
        super(context);
    }

    @Override // android.content.Loader
    public void onStartLoading() {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onStartLoading : start");
        if (this.mChangePasswordResult != null) {
            JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::ChangeLoader::onStartLoading : mChangePasswordResult is not null", 3);
            deliverResult(this.mChangePasswordResult);
        } else if (this.mDoForceLoad) {
            JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::ChangeLoader::onStartLoading : run forceLoad : mDoForceLoad :" + this.mDoForceLoad, 3);
            forceLoad();
        } else {
            JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::ChangeLoader::onStartLoading : do not run forceLoad : mDoForceLoad :" + this.mDoForceLoad, 3);
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onStartLoading : end");
    }

    @Override // android.content.Loader
    public void onStopLoading() {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onStopLoading : start");
        // Cancelling takes effect between password types, since loadInBackground checks
        // isLoadInBackgroundCanceled before each change.
        cancelLoad();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onStopLoading : end");
    }

    @Override // android.content.AsyncTaskLoader
    public Object loadInBackground() {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::loadInBackground : start");
        if (this.mChangePasswordResult != null) {
            JpkiUtil.logWithLevel(3, "ChangePasswordCommon::ChangeLoader::loadInBackground : is already started", "ChangePasswordCommon::ChangeLoader::loadInBackground : end");
            return this.mChangePasswordResult;
        }
        JpkiException jpkiException = null;
        // Records the type being changed when a failure occurs, so the result can name it; it
        // stays 0 if the failure comes before the first change.
        int changePasswordType = 0;
        try {
            // Each stage fails with its own third code: 8 for connect, 9 when activation or the
            // card type lookup throws, 10 for a card whose type id is not 2, and 11 for
            // cancellation.
            if (!JpkiSmartCardUtils.connect()) {
                throw new JpkiException(27, 32, 8, JpkiBaseActivity.currentActivity.getResources().getString(R.string.failed_connect_pw_msg));
            }
            JpkiCardType cardState;
            try {
                JpkiSmartCardUtils.activateJpkiIgnoreToken();
                cardState = android.support.v4.media.session.a_2.getCardType();
            } catch (JpkiException e) {
                JpkiProgressDialog.getInstance().logError("ChangePasswordCommon::ChangeLoader::loadInBackground error", e);
                throw new JpkiException(26, 32, 9, JpkiBaseActivity.currentActivity.getResources().getString(R.string.invalid_cardtype_unmatch_pw_msg));
            }
            if (cardState.id != 2) {
                throw new JpkiException(26, 32, 10, JpkiBaseActivity.currentActivity.getResources().getString(R.string.invalid_cardtype_unmatch_pw_msg));
            }
            Iterator it = ChangePasswordCommon.createChangePwList(this.changePasswordRoot, this.singleChangePasswordType).iterator();
            while (it.hasNext()) {
                changePasswordType = (Integer) it.next();
                // Checked before each change, so a change already sent is not interrupted; with
                // list [4, 5], cancelling after type 4 records failure with type 5.
                if (isLoadInBackgroundCanceled()) {
                    throw new JpkiException(29, 32, 11, JpkiBaseActivity.currentActivity.getResources().getString(R.string.interruption_pw_msg));
                }
                ChangePasswordCommon.changePassword(changePasswordType, this.charPresentPassword, this.charNewPassword);
            }
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logError("ChangePasswordCommon::ChangeLoader::loadInBackground error", e);
            jpkiException = e;
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logError("ChangePasswordCommon::ChangeLoader::loadInBackground error", e);
            jpkiException = new JpkiException(28, 32, 12, e);
        } finally {
            // The card is always disconnected; a failed disconnect only counts when nothing else failed
            if (!JpkiSmartCardUtils.disconnect() && jpkiException == null) {
                jpkiException = new JpkiException(33, 32, 13, JpkiBaseActivity.currentActivity.getResources().getString(R.string.failed_disconnect_pw_msg));
            }
            ChangePasswordResult changePasswordResult;
            // Success records type 0 and no exception; failure records the last attempted type
            // together with the exception caught.
            if (jpkiException == null) {
                JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::ChangeLoader::loadInBackground : result : true", 3);
                changePasswordResult = new ChangePasswordResult(true, 0, null);
            } else {
                JpkiProgressDialog.getInstance().logInfo("ChangePasswordCommon::ChangeLoader::loadInBackground : result : false", 3);
                changePasswordResult = new ChangePasswordResult(false, changePasswordType, jpkiException);
            }
            this.mChangePasswordResult = changePasswordResult;
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::loadInBackground : end");
        return this.mChangePasswordResult;
    }

    /**
     * Stops any running load, but the cached result is not cleared, so a later start delivers the
     * same result again.
     */
    @Override // android.content.Loader
    public void onReset() {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onReset : start");
        super.onReset();
        onStopLoading();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangeLoader::onReset : end");
    }
}
