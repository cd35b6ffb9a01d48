/*
 * Lets the user change a card password. The current password and the new one, typed twice, are
 * validated, the card is prepared, and the change runs in a Loader whose outcome goes to
 * ResultChangePasswordActivity. changePasswordRoot and singleChangePasswordType, read from the
 * launching intent, choose the mode: root 1 with type 1 takes up to 16 alphanumeric characters,
 * while root 1 with types 2 to 4, or root 2 with type 0, takes up to 4 digits. Card preparation
 * returns as request 0, which restarts loader 0 with the passwords, and onLoadFinished forwards
 * the result as request 1. isLoaderStarted is saved across recreation so an interrupted change is
 * reported as failed.
 */
package jp.go.pelvevo.mobile.changepassword;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.password.ChangePasswordCommon;
import app.password.ChangePasswordLoader;
import app.password.ChangePasswordResult;
import app.smartcard.CardReader;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;
import jp.go.pelvevo.mobile.R;

/**
 * 暗証番号変更画面 Activity
 */
public class ChangePasswordActivity extends JpkiBaseActivity implements
        LoaderManager.LoaderCallbacks {
    /** プログレスダイアログクラス */
    public final JpkiProgressDialog progressDialog;
    
    /** Loader起動判定キー */
    private static final String KEY_IS_LOADER_STARTED = "isLoaderStarted";
    
    /** 変更する暗証番号種別キー */
    private static final String SINGLE_CHANGE_PASSWORD_TYPE =
            "singleChangePasswordType";
    
    /** 変更する暗証番号種別 */
    public int singleChangePasswordType;
    
    /** 暗証番号変更の起動元種別キー */
    private static final String CHANGE_PASSWORD_ROOT = "changePasswordRoot";
    
    /** 暗証番号変更の起動元種別 */
    public int changePasswordRoot;
    
    /** 暗証番号変更エディット（前・現） */
    public EditText presentPasswordEdit;
    /** 暗証番号変更エディット（後・新） */
    public EditText newPasswordEdit;
    /** 暗証番号変更エディット（後・新・確認） */
    public EditText confirmPasswordEdit;
    
    /** Loader起動判定 */
    public boolean isLoaderStarted;
    
    /** 変更暗証番号種別キー：暗証番号（input） */
    private static final String CHAR_PREV_PASSWORD = "charPrevPassWord";
    /** 変更暗証番号種別キー：新暗証番号（input） */
    private static final String CHAR_NEW_PASSWORD = "charNewPassWord";
    
    /** コンストラクタ */
    public ChangePasswordActivity() {
        // Title and screen number go to the base class. isLoaderStarted begins false and is set
        // true only in onCreateLoader's branch that carries passwords.
        super(R.string.change_password_title, 6);
        // This same dialog instance is shown in onCreateLoader when a change starts and dismissed
        // in onLoadFinished.
        progressDialog = new JpkiProgressDialog(3);
        isLoaderStarted = false;
    }
    
    /**
     * View初期化
     */
    @Override
    public final void onContentReady() {
        // Registers this activity as click listener for the change, cancel and show-password
        // controls, so their clicks arrive in onClick.
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::initListener: start");
        // 変更ボタン
        findViewById(R.id.change_pw_button_change).setOnClickListener(this);
        // キャンセルボタン
        findViewById(R.id.change_pw_button_cancel).setOnClickListener(this);
        // 表示チェックボタン
        findViewById(R.id.change_pw_show_check).setOnClickListener(this);
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::initListener: end");
    }
    
    /**
     * KeyEvent
     * @param event キーイベント
     * @return 処理済みのとき、true.未処理のとき、falseを戻り値とする
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        int keyCode = JpkiUtil.getKeyCodeLogged("ChangePasswordActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("ChangePasswordActivity::dispatchKeyEvent: keyCode :",
                        keyCode,
                        JpkiProgressDialog.getInstance(),
                        3);

        // Back is handled only on ACTION_UP and finishes with result 2, the same result as the
        // cancel and app-information buttons. Every other event goes to the base dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finishActivity(TransitionType.NONE, 2);
                JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::dispatchKeyEvent: end");
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * EditTextからcharを取得する
     * @param id エディットページ要素のId
     * @return EditTextから取得した値を配列にして戻す
     */
    public final char[] getCharArrayFromEditText(final int id) {
        JpkiUtil.logInt("ChangePasswordActivity::getCharArrayFromEditText: id :",
                         id,
                         JpkiUtil.logAndGetLogger("ChangePasswordActivity::getCharArrayFromEditText: start"),
                         3);

        // Built from getStringFromEditText, so the array is a snapshot of the field's text at the
        // moment of the call.
        char[] charArrayFromEditText = getStringFromEditText(id).toCharArray();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::getCharArrayFromEditText: end");
        return charArrayFromEditText;
    }
    
    /**
     * EditTextから文字列を取得する
     * @param id エディットページ要素のId
     * @return EditTextから取得した値を戻す
     */
    public final String getStringFromEditText(final int id) {
        JpkiUtil.logInt("ChangePasswordActivity::getStringFromEditText: id :",
                         id,
                         JpkiUtil.logAndGetLogger("ChangePasswordActivity::getStringFromEditText: start"),
                         3);

        EditText editText = (EditText) findViewById(id);
        // Concatenating with the empty string converts the Editable returned by getText into a
        // String.
        String result = "" + editText.getText();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::getStringFromEditText: end");
        return result;
    }
    
    /**
     * 英数字表示に変更する
     * @param isChecked チェックがあればtrue
     */
    public final void showPassword(final boolean isChecked) {
        JpkiUtil.logAndGetLogger("ChangePasswordActivity::showPassword: start")
                .logInfo("ChangePasswordActivity::showPassword: isChecked :"
                                 + isChecked,
                         3);
        int inputType;
        // Only root 1 with type 1 uses a text keyboard, with capital letters forced. Every other
        // mode gets a number keyboard. The check box picks the visible or masked variation, and on
        // the numeric side the unmasked case is the plain number class.
        if (changePasswordRoot == 1 && singleChangePasswordType == 1) {
            // 英数字入力
            if (isChecked) {
                // チェック時
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            } else {
                // 非チェック時
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            }
        } else {
            // それ以外
            if (isChecked) {
                // チェック時
                inputType = InputType.TYPE_CLASS_NUMBER;
            } else {
                // 非チェック時
                inputType = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
        }
        // The same input type goes to all three fields, so they always switch between masked and
        // visible together.
        presentPasswordEdit.setInputType(inputType);
        newPasswordEdit.setInputType(inputType);
        confirmPasswordEdit.setInputType(inputType);
        // After the input type changes, each cursor is moved to the end of its current text.
        presentPasswordEdit
                .setSelection(presentPasswordEdit.getText().length());
        newPasswordEdit.setSelection(newPasswordEdit.getText().length());
        confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::showPassword: end");
    }
    
    /**
     * actionActivity応答時
     * @param requestCode 戻されたリクエストコード
     * @param resultCode 結果コード
     * @param data intent
     */
    @Override
    public final void onActivityResult(final int requestCode,
                                       final int resultCode,
                                       final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JpkiUtil.logAndGetLogger("ChangePasswordActivity::onActivityResult: start")
                .logInfo("activityResult " 
                                 + "resultCode :" + resultCode + ", "
                                 + "requestCode :" + requestCode,  
                         3);
        
        // Request 0 is the card preparation started by the change button. Results 1 and 2 show a
        // connection error with codes 27, 30, 0, and any other result starts the change.
        if (requestCode == 0) {
            if (resultCode == 2 || resultCode == 1) {
                JpkiException error = new JpkiException(
                        27,
                        30,
                        0,
                        currentActivity.getResources().
                                getString(R.string.failed_connect_pw_msg));
                showErrorDialog(error);
            } else {
                // These are read after onClick wrote the upper-cased text back into the fields, so
                // the loader receives upper-case passwords. The confirmation field is not sent.
                char[] charPrevPassword = getCharArrayFromEditText(R.id.change_pw_present_edit);
                char[] charNewPassword = getCharArrayFromEditText(R.id.change_pw_new_edit);
                
                Bundle bundle = new Bundle();
                bundle.putCharArray(CHAR_PREV_PASSWORD, charPrevPassword);
                bundle.putCharArray(CHAR_NEW_PASSWORD, charNewPassword);
                bundle.putInt(CHANGE_PASSWORD_ROOT, changePasswordRoot);
                bundle.putInt(SINGLE_CHANGE_PASSWORD_TYPE,
                              singleChangePasswordType);
                    
                // restartLoader replaces loader 0, including the idle one made in onCreate, so
                // onCreateLoader runs again with this bundle.
                getLoaderManager().restartLoader(
                        0,
                        bundle,
                        this);
            }
        } else if (resultCode == 0) {
            // Other requests, such as the result screen opened as request 1, close this screen
            // only when they return 0. Any other result leaves it open.
            finishActivity(TransitionType.NONE, resultCode);
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onActivityResult: end");
    }
    
    /**
     * View動作実装
     * @param v ビューコンポーネント
     */
    @Override
    public void onClick(final View v) {
        int viewId = JpkiUtil.getViewId(v, "ChangePasswordActivity::onClick: start");
        JpkiUtil.logInt("ChangePasswordActivity::onClick view ID : ",
                        viewId,
                        JpkiProgressDialog.getInstance(),
                        3);

        // Only the change button validates input. The remaining controls navigate or toggle
        // masking.
        if (viewId == R.id.change_pw_button_change) {
            /* 暗証番号変更ボタン */
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onClickChange: start");
            
            // All three texts are read before validation so their upper-cased forms can be written
            // back once the checks pass.
            String inputAuxPassword = getStringFromEditText(R.id.change_pw_present_edit);

            String password = getStringFromEditText(R.id.change_pw_new_edit);

            String confirmPassword = getStringFromEditText(R.id.change_pw_confirm_edit);

            char[] charPassword = getCharArrayFromEditText(R.id.change_pw_new_edit);
            char[] charConfirmPassword = getCharArrayFromEditText(R.id.change_pw_confirm_edit);
            try {
                // Uses the same mode rule as showPassword and setMaxLength: alphanumeric only for
                // root 1 with type 1. Only the new and confirmation values are checked, and the
                // current password is just upper-cased.
                if (changePasswordRoot == 1 && singleChangePasswordType == 1) {
                    // 英数字チェック＆一致チェック
                    ChangePasswordCommon.inputCheckAlphanumeric(charPassword, charConfirmPassword);
                } else {
                    // 半角数字チェック＆一致チェック
                    ChangePasswordCommon.inputCheckNumeralOnly(charPassword, charConfirmPassword);
                }
                
                /* 入力値を大文字に変換 */
                presentPasswordEdit.setText(inputAuxPassword.toUpperCase());
                newPasswordEdit.setText(password.toUpperCase());
                confirmPasswordEdit.setText(confirmPassword.toUpperCase());
                
                // The fields are upper-cased and the card-set screen opened (request 0) only after
                // both checks pass. The checks themselves ran on the text as typed.
                CardReader.instance.prepare(0);
            } catch (JpkiException e) {
                showErrorDialog(e);

                // For major code 13 the typed values are kept. Any other validation error clears
                // both new-password fields and puts focus on the first one.
                if (e.majorCode != 13) {
                    // クリア
                    newPasswordEdit.getEditableText().clear();
                    confirmPasswordEdit.getEditableText().clear();
                    // フォーカス設定
                    newPasswordEdit.requestFocus();
                }
            }
            JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onClickChange: end");
        } else {
            TransitionType trasitionType = TransitionType.NONE;
            if (viewId == R.id.change_pw_button_cancel) {
                /* キャンセルボタン */
                finishActivity(trasitionType, 2);
            } else if (viewId == R.id.help_button) {
                openOnlineHelp("pw");
            } else if (viewId == R.id.app_information_button) {
                finishActivity(trasitionType, 2);
            } else if (viewId == R.id.change_pw_show_check) {
                /* 表示チェックボタン */
                CheckBox checkShowPassword =
                        (CheckBox) findViewById(R.id.change_pw_show_check);
                // The check box state after the click decides between visible and masked input.
                showPassword(checkShowPassword.isChecked());
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onClick: end");
    }
    
    /**
     * 画面初期表示
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onCreate: start");
        // 暗証番号変更画面を表示する
        setContentView(R.layout.change_password);
         
        /* 呼び出し元情報を取得 */
        Intent intent = getIntent();
        // Missing extras give root 0 and type 0, which setPasswordType and setMaxLength both log
        // as an unsupported mode.
        changePasswordRoot =
                intent.getIntExtra(CHANGE_PASSWORD_ROOT, 0);
        JpkiProgressDialog.getInstance().logInfo(
                "ChangePasswordActivity::onCreate: changePasswordRoot :" + changePasswordRoot,
                3);

        singleChangePasswordType =
                intent.getIntExtra(SINGLE_CHANGE_PASSWORD_TYPE, 0);
        JpkiProgressDialog.getInstance().logInfo(
                "ChangePasswordActivity::onCreate: singleChangePasswordType :" + singleChangePasswordType,
                3);
        
        // On recreation, a saved isLoaderStarted of true means the activity was torn down while a
        // change was running. The result screen is then opened as request 1 with isSuccess false,
        // failedPasswordType 0 and an error with codes 34, 30, 1.
        if (savedInstanceState != null) {
            /* 復帰 */
            isLoaderStarted = savedInstanceState.getBoolean(
                    KEY_IS_LOADER_STARTED, false);
            JpkiProgressDialog.getInstance().logInfo(
                    "ChangePasswordActivity::onCreate: isLoaderStarted :" + isLoaderStarted,
                    3);
            if (isLoaderStarted) {
                // 暗証番号変更処理動作中の場合、中断エラーをパラメータに設定
                Bundle bundle = new Bundle();
                bundle.putInt(CHANGE_PASSWORD_ROOT, changePasswordRoot);
                bundle.putInt(SINGLE_CHANGE_PASSWORD_TYPE,
                              singleChangePasswordType);
                bundle.putBoolean("isSuccess", false);
                bundle.putInt("failedPasswordType", 0);
                JpkiException exception = new JpkiException(34,
                                                            30,
                                                            1,
                                                            currentActivity.getResources().
                                                                    getString(R.string.failed_get_result_pw_msg));
                bundle.putSerializable("exception", exception);

                moveNextActivityWithBundle(
                        ResultChangePasswordActivity.class,
                        TransitionType.NONE,
                        1,
                        bundle);
            }
        }
        
        // The fields are bound before setPasswordType and setMaxLength, which use them. initLoader
        // with null arguments then either builds an idle loader through the null-args branch of
        // onCreateLoader or reuses loader 0 if the LoaderManager already holds one.
        presentPasswordEdit = (EditText) findViewById(R.id.change_pw_present_edit);
        newPasswordEdit = (EditText) findViewById(R.id.change_pw_new_edit);
        confirmPasswordEdit = (EditText) findViewById(R.id.change_pw_confirm_edit);
        
        /* 表示パスワード種別の設定 */
        setPasswordType();
        
        /* 表示パスワード桁数と表示形式 */
        setMaxLength();
        
        // Loaderの生成、データ読み込みを開始
        getLoaderManager().initLoader(
                0,
                null,
                this);
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onCreate: end");
    }
    
    /**
     * 暗証番号変更Loaderの生成
     * @param id ID
     * @param args パラメータ
     * @return Loader
     */
    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onCreateLoader: start");
        
        ChangePasswordLoader loader;
        
        // Null args come from initLoader in onCreate. The loader gets zero modes, no passwords and
        // mDoForceLoad false, and no progress is shown.
        if (args == null) {
            JpkiProgressDialog.getInstance().logInfo("ChangePasswordActivity::onCreateLoader: args is null", 3);
            /* 初期呼び出し時にbundleは保持されないのでnull */
            loader = new ChangePasswordLoader(this);
            loader.changePasswordRoot = 0;
            loader.singleChangePasswordType = 0;
            loader.charPresentPassword = null;
            loader.charNewPassword = null;
            loader.mChangePasswordResult = null;
            loader.mDoForceLoad = false;
            JpkiProgressDialog.getInstance().logVerbose(
                    "ChangePasswordCommon::ChangeLoader::ChangeLoader : start");
            loader.mDoForceLoad = false;
            JpkiUtil.logPair("ChangePasswordCommon::ChangeLoader::ChangeLoader : mDoForceLoad :false",
                             "ChangePasswordCommon::ChangeLoader::ChangeLoader : end");
        } else {
            JpkiProgressDialog.getInstance().logInfo("ChangePasswordActivity::onCreateLoader: args is not null", 3);
            
            char[] charPrevPassWord = args.getCharArray(CHAR_PREV_PASSWORD);
            char[] charNewPassWord = args.getCharArray(CHAR_NEW_PASSWORD);
            int changePasswordRootNumber =
                    args.getInt(CHANGE_PASSWORD_ROOT);
            int selectPasswordType =
                    args.getInt(SINGLE_CHANGE_PASSWORD_TYPE);
        
            // プログレス表示
            progressDialog.setSilentMessage();
            // The dialog is shown and isLoaderStarted set before the loader is built. Any state
            // save from here until onLoadFinished therefore records a change in progress.
            progressDialog.show2(this, 
                                 currentActivity.getResources().
                                     getString(R.string.change_password_changing_message));
            
            isLoaderStarted = true;
            
            // The loader is first reset to the same defaults as the null case, then overwritten
            // with the bundle values. Only this branch sets mDoForceLoad to true.
            loader = new ChangePasswordLoader(this);
            loader.changePasswordRoot = 0;
            loader.singleChangePasswordType = 0;
            loader.charPresentPassword = null;
            loader.charNewPassword = null;
            loader.mChangePasswordResult = null;
            loader.mDoForceLoad = false;
            // 暗証番号の内容はログに出力しない
            JpkiUtil.logAndGetLogger("ChangePasswordCommon::ChangeLoader::ChangeLoader : start")
                    .logInfo("ChangePasswordCommon::ChangeLoader::ChangeLoader : charPresentPassword :****", 5);
            JpkiProgressDialog.getInstance().logInfo(
                    "ChangePasswordCommon::ChangeLoader::ChangeLoader : charNewPassword :****", 5);
            JpkiUtil.logInt("ChangePasswordCommon::ChangeLoader::ChangeLoader : singleChangePasswordType :",
                            selectPasswordType,
                            JpkiUtil.logAndGet(
                                    "ChangePasswordCommon::ChangeLoader::ChangeLoader : changePasswordRoot :",
                                    changePasswordRootNumber,
                                    JpkiProgressDialog.getInstance(),
                                    3),
                            3);
            loader.charPresentPassword = charPrevPassWord;
            loader.charNewPassword = charNewPassWord;
            loader.changePasswordRoot = changePasswordRootNumber;
            loader.singleChangePasswordType = selectPasswordType;
            loader.mDoForceLoad = true;
            JpkiUtil.logPair("ChangePasswordCommon::ChangeLoader::ChangeLoader : mDoForceLoad :true",
                             "ChangePasswordCommon::ChangeLoader::ChangeLoader : end");
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onCreateLoader: end");
        return loader;
    }
    
    /**
     * 暗証番号変更Loaderの処理結果を受け取る。
     * @param loader Loader
     * @param result 結果
     */
    @Override
    public final void onLoadFinished(final Loader loader,
                                     final Object result) {
        // The result is expected to be a non-null ChangePasswordResult, since it is cast and its
        // fields are read without checks.
        ChangePasswordResult chModeResult = (ChangePasswordResult) result;
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onLoadFinished: start");
        // ダイアログを閉じる。
        progressDialog.dismiss2();
        
        // Cleared before moving on, so a state save after this point no longer reports an
        // interrupted change. Loader 0 is then destroyed, so the next change builds a new loader
        // through restartLoader.
        isLoaderStarted = false;
        
        // 終了済みのLoaderを削除
        getLoaderManager().destroyLoader(0);
        
        Bundle bundle = new Bundle();
        bundle.putInt(CHANGE_PASSWORD_ROOT, changePasswordRoot);
        bundle.putInt(SINGLE_CHANGE_PASSWORD_TYPE,
                      singleChangePasswordType);
        // These three keys come from the loader's result. onCreate fills the same keys with fixed
        // failure values after an interrupted change.
        bundle.putBoolean("isSuccess",
                          chModeResult.result);
        bundle.putInt("failedPasswordType",
                      chModeResult.errorChangePasswordType);
        bundle.putSerializable("exception",
                               chModeResult.jpkiException);
        
        // Request 1 comes back to onActivityResult, which closes this screen when the result
        // screen returns 0.
        moveNextActivityWithBundle(
                ResultChangePasswordActivity.class,
                TransitionType.NONE,
                1,
                bundle);
        
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onLoadFinished: end");
    }
    
    /**
     * Loaderのリセット
     * @param loader Loader
     */
    @Override
    public final void onLoaderReset(final Loader loader) {
        JpkiUtil.logPair("ChangePasswordActivity::onLoaderReset: start",
                         "ChangePasswordActivity::onLoaderReset: end");
    }
    
    /**
     * 画面遷移シーケンス中にバックグランドになったとき
     * @param outState outState
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onSaveInstanceState: start");
        /* Loader起動状態を保持 */
        outState.putBoolean(KEY_IS_LOADER_STARTED, isLoaderStarted);
        // The flag stored just above is what onCreate reads back on recreation to detect a change
        // that was cut off.
        super.onSaveInstanceState(outState);
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onSaveInstanceState: end");
    }
    
    /**
     * 暗証番号変更画面出力停止
     */
    @Override
    public final void onStop() {
        super.onStop();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onStop: start");
        // The card connection is closed every time the screen stops, which includes another
        // activity covering it.
        CardReader.instance.disconnect();
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::onStop: end");
    }
    
    /**
     * 暗証番号の種類を取得して表示する。
     */
    private void setPasswordType() {
        final int root = changePasswordRoot;
        final int type = singleChangePasswordType;

        JpkiUtil.logInt("ChangePasswordActivity::initialDisplayPWType: selectPasswordType :",
                        type,
                        JpkiUtil.logAndGet(
                                "ChangePasswordActivity::initialDisplayPWType: changePasswordRoot :",
                                root,
                                JpkiUtil.logAndGetLogger("ChangePasswordActivity::initialDisplayPWType: start"),
                                3),
                        3);

        TextView passwordType = (TextView) findViewById(R.id.change_pw_type_text);
        // Root 1 maps types 1 to 4 to one label each, and root 2 is valid only with type 0.
        // Unsupported combinations build an error with minor code 2 or 3 that is only logged, so
        // the label keeps its layout text.
        if (root == 1) {
            switch (type) {
                case 1:
                    passwordType.setText(R.string.change_password_type_sign);
                    break;
                case 2:
                    passwordType.setText(R.string.change_password_type_auth);
                    break;
                case 3:
                    passwordType.setText(R.string.change_password_type_kenmen);
                    break;
                case 4:
                    passwordType.setText(R.string.change_password_type_juki);
                    break;
                default:
                    // 不正な種別
                    JpkiException error = new JpkiException(
                            35,
                            30,
                            2,
                            currentActivity.getResources().
                                    getString(R.string.failed_get_info_pw_msg));
                    JpkiProgressDialog.getInstance().logError("ChangePasswordActivity::initialDisplayPWType: error", 
                            error);
            }
        } else if (root == 2 && type == 0) {
            passwordType.setText(R.string.change_password_type_all);
        } else {
            // 不正な種別
            JpkiException error = new JpkiException(
                    35,
                    30,
                    3,
                    currentActivity.getResources().
                            getString(R.string.failed_get_info_pw_msg));
            JpkiProgressDialog.getInstance().logError("ChangePasswordActivity::initialDisplayPWType: error", error);
        }
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::initialDisplayPWType: end");
    }

    /**
     * 暗証番号の桁数と表示形式を設定する。
     */
    private void setMaxLength() {
        final int root = changePasswordRoot;
        final int type = singleChangePasswordType;

        JpkiUtil.logInt("ChangePasswordActivity::initialDisplayEditText: selectPasswordType :",
                        type,
                        JpkiUtil.logAndGet(
                                "ChangePasswordActivity::initialDisplayEditText: changePasswordRoot :",
                                root,
                                JpkiUtil.logAndGetLogger("ChangePasswordActivity::initialDisplayEditText: start"),
                                3),
                        3);

        InputFilter[] inputFilters = new InputFilter[1];
        TextView textPRS = (TextView) findViewById(R.id.change_pw_hint1);
        TextView textAFT = (TextView) findViewById(R.id.change_pw_hint2);

        int errStrId;
        // Root 1 with type 1 gets a 16-character filter and the alphanumeric hint. The other
        // supported modes get 4 characters and the numeric hint; for example, root 2 with type 0
        // falls into the 4-character branch.
        if (root == 1 && type == 1) {
            inputFilters[0] = new InputFilter.LengthFilter(16);
            errStrId = R.string.change_password_hint_alphanumeric;
        } else if (
        (root == 1 && (type == 2 || type == 3 || type == 4))
         ||
         (root == 2 && type == 0)) {
            inputFilters[0] = new InputFilter.LengthFilter(4);
            errStrId = R.string.change_password_hint_numeral;
        } else {
            // 不正な種別
            JpkiException error = new JpkiException(
                    35,
                    30,
                    4,
                    currentActivity.getResources().
                            getString(R.string.failed_get_info_pw_msg));
            JpkiProgressDialog.getInstance().logError("ChangePasswordActivity::initialDisplayEditText: error", 
                    error);
            // -1 marks an unsupported mode, so the hints and length filters are skipped. The error
            // with minor code 4 is only logged.
            errStrId = -1;
        }
        if (errStrId != -1) {
            textPRS.setText(errStrId);
            textAFT.setText(errStrId);
            presentPasswordEdit.setFilters(inputFilters);
            newPasswordEdit.setFilters(inputFilters);
            confirmPasswordEdit.setFilters(inputFilters);
        }

        // The box is unchecked and showPassword(false) applied, so the fields start masked in the
        // keyboard of the current mode.
        CheckBox checkHidePassword = (CheckBox) findViewById(R.id.change_pw_show_check);
        checkHidePassword.setChecked(false);
        /* 文字は非表示 */
        showPassword(checkHidePassword.isChecked());
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordActivity::initialDisplayEditText: end");
    }
}
