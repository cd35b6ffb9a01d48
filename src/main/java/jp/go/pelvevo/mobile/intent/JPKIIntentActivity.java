/*
 * Runs one card command requested through an intent and returns its outcome to the caller as a
 * result bundle. onCreate starts JPKIIntentService and sets up loader 0 with the intent extras.
 * onStart checks command_type against validCommands, binds the service and shows a titled progress
 * dialog. A command's steps are a bit mask (16 cert viewer, 8 card set, 4 card connect and app
 * activation, 2 password, 1 load) that doNextTask walks from the high bit down, stopping when a
 * step hands off to another screen or dialog; for those request codes onActivityResult clears the
 * finished step's bit and calls doNextTask again. The last step forces the loader and
 * onLoadFinished finishes with its status, while failures and cancels finish early, sometimes
 * after an error dialog, with a bundle from createResultBundle, createErrorBundle or
 * createMessageBundle.
 */
package jp.go.pelvevo.mobile.intent;

import app.asn1.CertDecoder;
import jpki.ocsp.ConfirmResult;
import connection.ServiceConnectionImpl;
import jpki.intent.IntentCmdLoader;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.common.PasswordConfirmActivity;
import app.log.JpkiProgressDialog;
import app.password.PasswordTypeMap;
import app.smartcard.CardReader;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.ErrorDialogFragment;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;
import app.nfc.JpkiUtil;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;

public class JPKIIntentActivity extends JpkiBaseActivity implements LoaderManager.LoaderCallbacks<Bundle> {
    // Supported command types
    public static final PasswordTypeMap validCommands;
    // Command type -> title string resource
    public static final PasswordTypeMap titleResIds;
    /**
     * Read by onActivityResult's password branch to fill the error dialog and then pick the
     * outcome: majorCode 63 retries the password step, 64 finishes with confirm code 703 and
     * anything else with 704.
     */
    public static JpkiException pendingException = null;
    /**
     * Assigned both from initLoader in onCreate and in onCreateLoader; doNextTask starts it as the
     * last step.
     */
    public IntentCmdLoader loader = null;
    public JpkiProgressDialog progressDialog = null;
    /**
     * Null until onStart first reads the intent extras, so onStart validates and binds only once;
     * the bundle builders and onActivityResult read command_type from it and need it set.
     */
    public Bundle extras = null;
    /**
     * Not assigned in this class; onActivityResult and doNextTask treat null as the service not
     * being bound, and its passwordVerified flag lets the password step be skipped.
     */
    public JPKIIntentService service = null;
    public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(1, this);

    public JPKIIntentActivity() {
        super(-1, 7);
    }

    @Override
    public final void onContentReady() {
        JpkiUtil.logPair("JPKIIntentActivity::initListener: start", "JPKIIntentActivity::initListener: end");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = JpkiUtil.getKeyCodeLogged("JPKIIntentActivity::dispatchKeyEvent: start", event);
        JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::dispatchKeyEvent: keyCode :" + keyCode, 3);
        int keyAction = event.getAction();
        JpkiUtil.logInt("JPKIIntentActivity::dispatchKeyEvent: keyAction :", keyAction, JpkiProgressDialog.getInstance(), 3);
        // Key code 4 and action 1 are Android's KEYCODE_BACK and ACTION_UP, so only releasing Back
        // is intercepted: it finishes with a cancel bundle (detail 7, confirm code 700) and result
        // 1 and consumes the event, while every other key goes to the superclass.
        if (keyCode != 4 || keyAction != 1) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::dispatchKeyEvent: end");
            return super.dispatchKeyEvent(event);
        }
        Bundle bundle = createMessageBundle(7, 700, JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_message));
        finishActivityWithBundle(TransitionType.NONE, 1, bundle);
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::dispatchKeyEvent: end");
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_for_intent);
        // The bundle builders and dialogs in this class fetch strings through currentActivity, so
        // it must point here before they run.
        JpkiBaseActivity.currentActivity = this;
        // Starting the service as well as binding it in onStart keeps it running independently of
        // the binding.
        startService(new Intent(getBaseContext(), JPKIIntentService.class));
        Intent startIntent = getIntent();
        LoaderManager manager = getLoaderManager();
        // A loader kept across a re-creation is returned as it is, without onCreateLoader.
        this.loader = (IntentCmdLoader) manager.initLoader(0, startIntent.getExtras(), this);
    }

    @Override
    public final Loader<Bundle> onCreateLoader(int id, Bundle args) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onCreateLoader: start");
        // A fresh loader has no result, status 0 and the intent extras as its arguments;
        // doNextTask starts it with forceLoad.
        IntentCmdLoader loader = new IntentCmdLoader(getBaseContext());
        loader.result = null;
        loader.statusCode = 0;
        loader.args = args;
        this.loader = loader;
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onCreateLoader: end");
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onLoadFinished: start");
        // A non-null result is returned with the loader's own statusCode; null is reported as
        // command-not-found with detail 8, confirm code 702 and result 4.
        if (data != null) {
            finishActivityWithBundle(TransitionType.NONE, this.loader.statusCode, data);
        } else {
            Bundle bundle = createMessageBundle(8, 702, JpkiBaseActivity.currentActivity.getString(R.string.expt_cmdnotfound_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cmdnotfound_message));
            finishActivityWithBundle(TransitionType.NONE, 4, bundle);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onLoadFinished: end");
    }

    @Override
    public final void onLoaderReset(Loader<Bundle> loader) {
        JpkiUtil.logPair("JPKIIntentActivity::onLoaderReset: start", "JPKIIntentActivity::onLoaderReset: end");
    }

    @Override
    public final void onStart() {
        super.onStart();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onStart: start");
        IntentCmdLoader loader = (IntentCmdLoader) getLoaderManager().getLoader(0);
        int command = 0;
        // If a kept loader's background load was canceled, the activity finishes as canceled
        // (detail 1, result 1) instead of starting over.
        if (loader == null || !loader.isLoadInBackgroundCanceled()) {
            // extras doubles as a first-start marker: on a later onStart it is already set,
            // command stays 0 and nothing is validated or bound again.
            if (this.extras == null) {
                this.extras = getIntent().getExtras();
                command = this.extras.getInt("command_type");
                // An unknown command finishes at once with err_code 34, detail 2 and result 2.
                if (validCommands.indexOfKey(command) < 0) {
                    finishActivityWithBundle(TransitionType.NONE, 2, createResultBundle(34, 2, false));
                } else {
                    // Flag 1 is Context.BIND_AUTO_CREATE.
                    bindService(new Intent(this, JPKIIntentService.class), this.serviceConnection, 1);
                }
            }
        } else {
            Bundle bundle = createMessageBundle(1, 700, JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_message));
            finishActivityWithBundle(TransitionType.NONE, 1, bundle);
        }
        // titleResIds has no key 0, the value command keeps on a repeat onStart. 16781317 is left
        // out here because doNextTask shows its own opening dialog just before loading.
        int idx = titleResIds.indexOfKey(command);
        if (idx >= 0 && command != 16781317) {
            this.progressDialog = new JpkiProgressDialog(3);
            String title = JpkiBaseActivity.currentActivity.getString(titleResIds.get(command));
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::onStart: title:" + title, 3);
            // The four commands listed keep the dialog's message; every other titled command gets
            // setSilentMessage before the dialog is shown.
            switch (command) {
                case 16789505:
                case 16789506:
                case 16785414:
                case 16785413:
                    break;
                default:
                    this.progressDialog.setSilentMessage();
                    break;
            }
            this.progressDialog.show2(this, title);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onStart: end");
    }

    @Override
    public final void onStop() {
        super.onStop();
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onStop: start");
        // Dismissed on stop and rebuilt by onStart, so a progress dialog is not left showing
        // behind a stopped activity.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss2();
            this.progressDialog = null;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onStop: end");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        JpkiProgressDialog logger = JpkiUtil.logAndGetLogger("JPKIIntentActivity::onActivityResult: start");
        logger.logInfo("activityResult resultCode" + resultCode + ", requestCode :" + requestCode, 3);
        int reqcodes = requestCode;
        // 131072 is the password request code (its log calls it INTENT_REQCD_PASSWORD); every
        // branch finishes the activity, and the entered password reaches the caller only when the
        // result is 0.
        if (reqcodes == 131072) {
            if (this.service == null) {
                JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::onActivityResult INTENT_REQCD_PASSWORD: service not started", 3);
                Bundle bundle = createResultBundle(34, 10, false);
                finishActivityWithBundle(TransitionType.NONE, 4, bundle);
            } else {
                Bundle bundle2;
                int finishCode = 3;
                // Result 0 is success, 2 cancel, anything else an error; finishCode starts at 3
                // for the error case.
                if (resultCode == 0) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onActivityResult INTENT_REQCD_PASSWORD: JPKI_RESULT_OK");
                    bundle2 = createResultBundle(0, 0, true);
                    String password = intent.getStringExtra("password");
                    bundle2.putString("password", password);
                    finishCode = 0;
                } else if (resultCode == 2) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onActivityResult: JPKI_RESULT_CANCEL");
                    bundle2 = createMessageBundle(6, 700, JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_message));
                    finishCode = 1;
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onActivityResult: JPKI_RESULT_ERROR");
                    bundle2 = createResultBundle(34, 10, false);
                }
                finishActivityWithBundle(TransitionType.NONE, finishCode, bundle2);
            }
        } else {
            // Any other request code is a step mask, possibly with 65536 added; only the highest
            // pending step among 16, 8, 2 and 1 is settled here, since doNextTask hands off at
            // most one of them per pass.
            int commandType = this.extras.getInt("command_type");
            if ((reqcodes & 16) != 0) {
                // -17 clears bit 16; the cert viewer finishes with result 0 on success, or detail
                // 3 and result 25 otherwise.
                reqcodes &= -17;
                if (resultCode == 0) {
                    Bundle bundle3 = createResultBundle(0, 0, true);
                    finishActivityWithBundle(TransitionType.NONE, 0, bundle3);
                } else {
                    Bundle bundle4 = createResultBundle(34, 3, false);
                    finishActivityWithBundle(TransitionType.NONE, 25, bundle4);
                }
            } else if ((reqcodes & 8) != 0) {
                // 65536 marks that an error dialog was shown for this request
                if ((reqcodes & 65536) != 0) {
                    Bundle bundle5 = createMessageBundle(5, 704, JpkiBaseActivity.currentActivity.getString(R.string.expt_cardinfo_message), JpkiBaseActivity.currentActivity.getString(R.string.expt_generateriapin_message));
                    finishActivityWithBundle(TransitionType.NONE, 24, bundle5);
                    reqcodes = 0;
                } else if (resultCode == 0) {
                    // Card set: clear bit 8 and go on, e.g. 15 becomes 7 and doNextTask then
                    // connects the card.
                    reqcodes &= -9;
                } else if (resultCode == 2) {
                    Bundle bundle6 = createMessageBundle(4, 700, JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_message));
                    finishActivityWithBundle(TransitionType.NONE, 1, bundle6);
                    reqcodes = 0;
                } else {
                    // Failure: add 65536 and show the card-info error dialog with this code, so a
                    // later result carrying the flag finishes with detail 5, confirm code 704 and
                    // result 24.
                    reqcodes |= 65536;
                    JpkiException e2 = new JpkiException(70, 34, 5, JpkiBaseActivity.currentActivity.getResources().getString(R.string.expt_cardinfo_message));
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(reqcodes, e2);
                    dialog.show(getFragmentManager(), "INTENT");
                }
            } else if ((reqcodes & 2) != 0) {
                if ((reqcodes & 65536) != 0) {
                    JpkiException e3 = pendingException;
                    // Major code 63 drops the flag and, with bit 2 still set, sends doNextTask
                    // back to the password step; 64 reports confirm code 703 and others 704, both
                    // with result 23.
                    if (e3.majorCode == 63) {
                        reqcodes &= -65537;
                    } else {
                        if (e3.majorCode == 64) {
                            Bundle bundle7 = createErrorBundle(e3.minorCode, e3.subCode, 703, e3);
                            finishActivityWithBundle(TransitionType.NONE, 23, bundle7);
                        } else {
                            Bundle bundle8 = createErrorBundle(e3.minorCode, e3.subCode, 704, e3);
                            finishActivityWithBundle(TransitionType.NONE, 23, bundle8);
                        }
                        reqcodes = 0;
                    }
                } else if (resultCode == 0) {
                    // -3 clears bit 2. For procType 2 the service remembers the verified password,
                    // so a later pass through doNextTask skips the prompt.
                    reqcodes &= -3;
                    if (getProcType(commandType, this.extras.getByteArray("cert")) == 2) {
                        this.service.passwordVerified = true;
                    }
                } else if (resultCode == 2) {
                    Bundle bundle9 = createMessageBundle(6, 700, JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_cancel_message));
                    finishActivityWithBundle(TransitionType.NONE, 1, bundle9);
                    reqcodes = 0;
                } else {
                    // Password error: add 65536 and show pendingException in a dialog, so a later
                    // result carrying the flag takes the branch above.
                    reqcodes |= 65536;
                    ErrorDialogFragment dialog2 = ErrorDialogFragment.newInstance(reqcodes, pendingException);
                    dialog2.show(getFragmentManager(), "INTENT");
                }
            } else if ((reqcodes & 1) != 0) {
                // Bit 1 is only cleared here.
                reqcodes &= -2;
            }
            // Continue only with no error flag and some step bits left in the low 16 bits; e.g.
            // 65544 (65536 plus 8) stops here, while 7 runs doNextTask.
            if ((reqcodes & 65536) == 0 && (reqcodes & 65535) != 0) {
                doNextTask(reqcodes, commandType);
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::onActivityResult: end");
    }

    /**
     * Base result for the caller: command_type from the extras, err_code and detail_code, plus the
     * boolean result only for commands 16793601 and 16793602.
     */
    public final Bundle createResultBundle(int errCode, int detailCode, boolean result) {
        JpkiUtil.logAndGetLogger("JPKIIntentActivity::createReturnData: start").logInfo("JPKIIntentActivity::createReturnData: result :" + result, 3);
        JpkiUtil.logAndGet("JPKIIntentActivity::createReturnData: classCode :", errCode, JpkiProgressDialog.getInstance(), 3)
                .logInfo("JPKIIntentActivity::createReturnData: uniqueCode :" + detailCode, 3);
        Bundle ret = new Bundle();
        int commandType = this.extras.getInt("command_type");
        JpkiUtil.logInt("JPKIIntentActivity::createReturnData: commandType :", commandType, JpkiProgressDialog.getInstance(), 3);
        ret.putInt("command_type", commandType);
        switch (commandType) {
            case 16793601:
            case 16793602:
                ret.putBoolean("result", result);
                break;
        }
        ret.putInt("err_code", errCode);
        ret.putInt("detail_code", detailCode);
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::createReturnData: end");
        return ret;
    }

    /**
     * Only for command 16789508 adds the ConfirmResult's code, exception message and message,
     * built from confirmCode and e; other commands get just the base fields with result false.
     */
    public final Bundle createErrorBundle(int errCode, int detailCode, int confirmCode, JpkiException e) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::createReturnData: start");
        Bundle ret = createResultBundle(errCode, detailCode, false);
        if (this.extras.getInt("command_type") == 16789508) {
            JpkiUtil.logAndGet("JPKIIntentActivity::createReturnData: confirmCode :", confirmCode, JpkiProgressDialog.getInstance(), 3).logInfo("JPKIIntentActivity::createReturnData: confirmException :" + e, 3);
            ConfirmResult err = new ConfirmResult(confirmCode, e);
            ret.putInt("code", err.getResultCode());
            ret.putString("exception", err.getException().getMessage());
            ret.putString("confirm_msg", err.getMessage());
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::createReturnData: end");
        return ret;
    }

    /**
     * Same confirm-only fields as createErrorBundle but taken from the given strings, with
     * err_code fixed at 34 and codeLogging as detail_code; e.g. the Back key gives err_code 34,
     * detail 7, code 700 and the cancel title and message.
     */
    public final Bundle createMessageBundle(int codeLogging, int code, String title, String message) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::createReturnData: start");
        Bundle ret = createResultBundle(34, codeLogging, false);
        if (this.extras.getInt("command_type") == 16789508) {
            JpkiUtil.logAndGet("JPKIIntentActivity::createReturnData: confirmCode :", code, JpkiProgressDialog.getInstance(), 3).logInfo("JPKIIntentActivity::createReturnData: confirmException :" + title, 3);
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::createReturnData: confirmMsg :" + message, 3);
            ret.putInt("code", code);
            ret.putString("exception", title);
            ret.putString("confirm_msg", message);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::createReturnData: end");
        return ret;
    }

    /**
     * Runs the pending steps of requestCode from bit 16 down to bit 1. skip turns true once a step
     * hands off to the cert viewer, card-set preparation or password screen, so the remaining bits
     * wait for onActivityResult; setting requestCode to 0 after a finish stops the later steps the
     * same way.
     */
    public final void doNextTask(int requestCode, int commandType) {
        JpkiUtil.logInt("JPKIIntentActivity::doNextTask: commandType :", commandType,
                JpkiUtil.logAndGet("JPKIIntentActivity::doNextTask: requestCode :", requestCode,
                        JpkiUtil.logAndGetLogger("JPKIIntentActivity::doNextTask: start"), 3), 3);
        boolean skip;
        if ((requestCode & 16) != 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::moveToShowCertViewer: start");
            byte[] cert = this.extras.getByteArray("cert");
            try {
                android.support.v4.media.session.a_2.showCertViewer(cert);
            } catch (JpkiException e) {
                Bundle bundle = createResultBundle(e.minorCode, e.subCode, false);
                finishActivityWithBundle(TransitionType.NONE, 25, bundle);
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::moveToShowCertViewer: end");
            // Bit 16 is cleared and skip set even when the viewer failed, so nothing else runs on
            // this pass.
            requestCode &= -17;
            skip = true;
        } else {
            skip = false;
        }
        if (!skip && (requestCode & 8) != 0) {
            JpkiUtil.logInt("JPKIIntentActivity::moveToICCardSetActivity: requestCode :", requestCode,
                    JpkiUtil.logAndGetLogger("JPKIIntentActivity::moveToICCardSetActivity: start"), 3);
            // With no card set, prepare gets the current mask and the pass stops, and a
            // JpkiException instead opens an error dialog with 65536 added; a card already set
            // just clears bit 8.
            if (!CardReader.instance.isCardSet()) {
                try {
                    CardReader.instance.prepare(requestCode);
                } catch (JpkiException e2) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(65536 | requestCode, e2);
                    dialog.show(getFragmentManager(), "INTENT");
                }
                skip = true;
            }
            JpkiUtil.logBoolAndMessage("JPKIIntentActivity::moveToICCardSetActivity: result:", skip, JpkiProgressDialog.getInstance(), 3,
                    "JPKIIntentActivity::moveToICCardSetActivity: end");
            if (!skip) {
                requestCode &= -9;
            }
        }
        if (!skip && (requestCode & 4) != 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISmartCardUtils::isConnect: start");
            boolean isConnect = CardReader.instance.isConnected();
            JpkiUtil.logBoolAndMessage("JPKISmartCardUtils::isConnect: result:", isConnect, JpkiProgressDialog.getInstance(), 3, "JPKISmartCardUtils::isConnect: end");
            // Connect only when not already connected; on failure finish with detail 9, confirm
            // code 704 and result 21.
            if (!isConnect) {
                isConnect = JpkiSmartCardUtils.connect();
            }
            if (!isConnect) {
                Bundle bundle2 = createMessageBundle(9, 704, JpkiBaseActivity.currentActivity.getString(R.string.expt_accessfailed_title), JpkiBaseActivity.currentActivity.getString(R.string.expt_accessfailed_message));
                finishActivityWithBundle(TransitionType.NONE, 21, bundle2);
                requestCode = 0;
            } else {
                try {
                    // Command 16789509 activates with activateJpkiIgnoreToken, all others with
                    // activateApp(1).
                    if (commandType == 16789509) {
                        JpkiSmartCardUtils.activateJpkiIgnoreToken();
                    } else {
                        JpkiSmartCardUtils.activateApp(1);
                    }
                    requestCode &= -5;
                } catch (JpkiException e3) {
                    // Major code 40 finishes with result 22, anything else with 21; the card link
                    // is dropped and its tag cleared before finishing.
                    int resultCode = e3.majorCode == 40 ? 22 : 21;
                    CardReader.instance.disconnect();
                    CardReader.instance.setTag(null);
                    Bundle bundle3 = createErrorBundle(e3.minorCode, e3.subCode, 704, e3);
                    finishActivityWithBundle(TransitionType.NONE, resultCode, bundle3);
                    requestCode = 0;
                }
            }
        }
        if (!skip && (requestCode & 2) != 0) {
            byte[] cert2 = this.extras.getByteArray("cert");
            int procType = getProcType(commandType, cert2);
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::doNextTask: procType :" + procType, 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::moveToPasswordConfirmActivity: start");
            JpkiUtil.logInt("JPKIIntentActivity::moveToPasswordConfirmActivity: procType :", procType,
                    JpkiUtil.logAndGet("JPKIIntentActivity::moveToPasswordConfirmActivity: requestCode :", requestCode, JpkiProgressDialog.getInstance(), 3), 3);
            boolean isLogin = false;
            // procType 1 asks the card for its login status, treating an exception as not logged
            // in; other types rely on the service's passwordVerified flag, which counts as false
            // while the service is null.
            if (procType == 1) {
                try {
                    isLogin = JpkiSmartCardUtils.getLoginStatus(procType);
                } catch (JpkiException e4) {
                    isLogin = false;
                }
            } else if (this.service != null) {
                isLogin = this.service.passwordVerified;
            }
            if (!isLogin) {
                Bundle bundle4 = new Bundle();
                // passwordType is 2 only for procType 2, otherwise 1.
                bundle4.putInt("passwordType", procType != 2 ? 1 : 2);
                moveNextActivityWithBundle(PasswordConfirmActivity.class, TransitionType.UP, requestCode, bundle4);
                if (this.service != null) {
                    // The flag is cleared before the prompt, so only a fresh successful entry sets
                    // it again.
                    this.service.passwordVerified = false;
                }
                skip = true;
            }
            JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::moveToPasswordConfirmActivity: isLogin:" + isLogin, 3);
            JpkiUtil.logBoolAndMessage("JPKIIntentActivity::moveToPasswordConfirmActivity: result:", skip, JpkiProgressDialog.getInstance(), 3,
                    "JPKIIntentActivity::moveToPasswordConfirmActivity: end");
            if (!skip) {
                requestCode &= -3;
            }
        }
        if (!skip && (requestCode & 1) != 0) {
            // 16781317 gets its progress dialog here rather than in onStart, just before loading
            // starts.
            if (commandType == 16781317) {
                this.progressDialog = new JpkiProgressDialog(3);
                this.progressDialog.show2(this, JpkiBaseActivity.currentActivity.getString(R.string.lo_opening_message));
            }
            // The loader's bundle ends the activity through onLoadFinished.
            this.loader.forceLoad();
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::doNextTask: end");
    }

    /**
     * Maps a command to the password type used by doNextTask and onActivityResult: 2 for the four
     * commands with auth_ titles, 1 for the four with sign_ titles and 16789507, and 0 for the
     * rest. For 16789508 it comes from the decoded cert: getCertType 0 with basicInfo.certType 3
     * gives 1, with 2 gives 2, else 0; e.g. getCertType 1 gives 0.
     */
    public static int getProcType(int commandType, byte[] cert) {
        JpkiUtil.logInt("JPKIIntentActivity::getProcTypeFromCommandType: commandType :", commandType,
                JpkiUtil.logAndGetLogger("JPKIIntentActivity::getProcTypeFromCommandType: start"), 3);
        int procType = 0;
        switch (commandType) {
            case 16781313:
            case 16781314:
            case 16781315:
            case 16781316:
                procType = 2;
                break;
            case 16785409:
            case 16785410:
            case 16785411:
            case 16785412:
                procType = 1;
                break;
            case 16789507:
                procType = 1;
                break;
            case 16789508:
                CertDecoder decoder = new CertDecoder();
                decoder.decodeCertFile(cert);
                int certType = decoder.getCertType();
                int keyType = decoder.basicInfo.certType;
                if (certType == 0) {
                    if (keyType == 3) {
                        procType = 1;
                        break;
                    } else {
                        procType = keyType == 2 ? 2 : 0;
                        break;
                    }
                } else {
                    procType = 0;
                    break;
                }
        }
        JpkiProgressDialog.getInstance().logInfo("JPKIIntentActivity::getProcTypeFromCommandType: type :" + procType, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKIIntentActivity::getProcTypeFromCommandType: end");
        return procType;
    }

    static {
        // Values split into doNextTask's step bits: 15 = 8|4|2|1 asks for card set, connect,
        // password and load, 13 = 8|4|1 skips the password, 16 shows only the cert viewer, 1 only
        // loads and 0 has no steps. onStart rejects any command_type without an entry.
        PasswordTypeMap tmpvalidCommands = new PasswordTypeMap();
        tmpvalidCommands.append(16793601, 0);
        tmpvalidCommands.append(16793602, 0);
        tmpvalidCommands.append(16785409, 13);
        tmpvalidCommands.append(16785410, 15);
        tmpvalidCommands.append(16785411, 15);
        tmpvalidCommands.append(16785412, 15);
        tmpvalidCommands.append(16785413, 1);
        tmpvalidCommands.append(16785414, 1);
        tmpvalidCommands.append(16781313, 13);
        tmpvalidCommands.append(16781314, 13);
        tmpvalidCommands.append(16781315, 15);
        tmpvalidCommands.append(16781316, 15);
        tmpvalidCommands.append(16789505, 16);
        tmpvalidCommands.append(16789506, 1);
        tmpvalidCommands.append(16789507, 15);
        tmpvalidCommands.append(16789508, 15);
        tmpvalidCommands.append(16789509, 13);
        tmpvalidCommands.append(16781317, 13);
        validCommands = tmpvalidCommands;
        // Progress-dialog titles for onStart; 16793601, 16793602 and 16781317 have none, so
        // onStart shows no dialog for them.
        PasswordTypeMap tmptitleResIds = new PasswordTypeMap();
        tmptitleResIds.append(16785409, R.string.jpki_dialog_title_sign_get_ca_cert);
        tmptitleResIds.append(16785410, R.string.jpki_dialog_title_sign_get_cert);
        tmptitleResIds.append(16785412, R.string.jpki_dialog_title_sign_hash_sign);
        tmptitleResIds.append(16785411, R.string.jpki_dialog_title_sign_sign);
        tmptitleResIds.append(16785414, R.string.jpki_dialog_title_verify_hash);
        tmptitleResIds.append(16785413, R.string.jpki_dialog_title_verify_message);
        tmptitleResIds.append(16781313, R.string.jpki_dialog_title_auth_get_ca_cert);
        tmptitleResIds.append(16781314, R.string.jpki_dialog_title_auth_get_cert);
        tmptitleResIds.append(16781316, R.string.jpki_dialog_title_auth_hash_sign);
        tmptitleResIds.append(16781315, R.string.jpki_dialog_title_auth_sign);
        tmptitleResIds.append(16789505, R.string.jpki_dialog_title_show_cert);
        tmptitleResIds.append(16789506, R.string.jpki_dialog_title_get_basic_data);
        tmptitleResIds.append(16789507, R.string.jpki_dialog_title_verify_cert);
        tmptitleResIds.append(16789508, R.string.jpki_dialog_title_confirm);
        tmptitleResIds.append(16789509, R.string.jpki_dialog_title_get_card_type);
        titleResIds = tmptitleResIds;
    }
}
