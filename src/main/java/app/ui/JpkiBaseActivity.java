/*
 * Base class for the app's activities. It records the visible activity in a static field, fills
 * the action bar from a layout chosen by actionBarType, and offers navigation helpers. onStart
 * sets currentActivity, attaches the inflated action bar view, sets the title from titleBarId,
 * points the bar's buttons at onClick, and only then calls the subclass's onContentReady. The
 * start and finish helpers call applyTransition after startActivity or finish, because the
 * animation override applies to the transition just requested. currentActivity is also read by
 * showErrorDialog, CommonDialogFragment and JpkiFormatUtil.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.AcceptAsyncTask;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

import java.util.Objects;

/**
 * JPKIアプリ基底クラス
 */
public abstract class JpkiBaseActivity extends Activity implements View.OnClickListener {

    // 表示対象となるActionBarタイプ
    public final int actionBarType;
    // タイトル文字列のリソースID 使用しない場合は-1を指定
    public int titleBarId;
    // タイトル文字列を設定しないActionBarタイプ
    private static final int SCREEN_MODE_NORMAL = 1;
    // 現在表示しているアクティビティを保持しておく
    public static JpkiBaseActivity currentActivity = null;

    // コンストラクタ
    public JpkiBaseActivity(int titleBarID, int actionBarID) {
        // actionBarType must be 1 to 7 for onStart to complete, and a titleBarId of -1 turns off
        // the title lookup.
        this.titleBarId = titleBarID;
        this.actionBarType = actionBarID;
    }

    /**
     * エラーダイアログ表示タスク
     */
    public static void showErrorDialog(JpkiException exception) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        String logMessage = "JPKIBaseActivity::showErrorDialog: start";
        logger.logVerbose(logMessage);
        // Even this logging-only branch reads currentActivity's resources, so some activity must
        // already have set currentActivity.
        if (exception == null ||
                exception.majorCode == 1) {
            // 例外が無い場合やコード1の場合は画面にエラーを表示しない
            JpkiBaseActivity currentActivity = JpkiBaseActivity.currentActivity;
            String string = currentActivity.getResources().getString(R.string.error959);
            JpkiProgressDialog.getInstance().logError(string, null);
            JpkiProgressDialog.getInstance().logVerbose(
                    "JPKIBaseActivity::showErrorDialog Abnormal end");
        } else {
            // エラーダイアログ表示
            Objects.requireNonNull(currentActivity);
            // The requireNonNull check just above throws NullPointerException when no activity has
            // set currentActivity yet. The task is started on THREAD_POOL_EXECUTOR, so it can run
            // alongside other AsyncTasks instead of waiting behind them on the serial default
            // executor.
            AcceptAsyncTask ErrorDialogTask = new AcceptAsyncTask(1);
            // ロガー出力
            ErrorDialogTask.exception = null;
            JpkiProgressDialog.getInstance().logVerbose(
                    "JPKIBaseActivity::ErrorDialogTask::ErrorDialogTask : start");
            // インスタンス変数に例外を保持
            ErrorDialogTask.exception = exception;
            // ロガー出力
            JpkiProgressDialog.getInstance().logVerbose(
                    "JPKIBaseActivity::ErrorDialogTask::ErrorDialogTask : end");
            // サブスレッドを実行する
            ErrorDialogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // ロガー出力
            logger = JpkiProgressDialog.getInstance();
            logMessage = "JPKIBaseActivity::showErrorDialog end";
            logger.logVerbose(logMessage);
        }
    }

    /**
     * Must be called right after startActivity or finish, because overridePendingTransition only
     * affects the transition that was just requested. NONE leaves the system default animation in
     * place.
     */
    public final void applyTransition(TransitionType type) {
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose(
                "JPKIBaseActivity::doOverridePendingTransition: start");

        // type must not be null, because switching on a null enum throws NullPointerException.
        // finishActivityWithBundle filters null out before calling here, but callers of
        // moveNextActivityWithBundle must avoid passing null themselves.
        switch (type) {
            case NONE:
                // トランジション無し
                break;
            case DOWN:
                // 上から下のアニメーターを指定
                this.overridePendingTransition(
                        R.anim.bottom_up_activity_close,
                        R.anim.top_down_activity_close);
                break;
            case UP:
                // 下から上のアニメーターを指定
                this.overridePendingTransition(
                        R.anim.bottom_up_activity_open,
                        R.anim.bottom_up_activity_close);
                break;
            // Only reached by a TransitionType constant without a case here; it is logged, and no
            // animation override is applied.
            default:
                // 指定されたAnimationTypeが無効な場合はエラーを表示
                JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
                String logMessage = "JPKIBaseActivity::doOverridePendingTransition: type is invalid :" + type;
                logger.logError(logMessage, null);
        }
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose(
                "JPKIBaseActivity::doOverridePendingTransition: end");
    }

    /**
     * finishActivity
     * 呼び出し元アクティビティにresultCodeと共に終了を通知
     */
    public final void finishActivity(TransitionType type, int resultCode) {
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::finishActivity: start");

        //Extra情報は無いためnullを設定
        Bundle bundle = null;
        // With a null bundle, finishActivityWithBundle calls setResult with the code alone.
        this.finishActivityWithBundle(type, resultCode, bundle);

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::finishActivity: end");
    }

    /**
     * アクティビティ終了
     * Bundle情報に基づき呼び出し元アクティビティSetResult処理を行い、Finish関数を呼び出す。
     */
    public final boolean finishActivityWithBundle(
            TransitionType type,
            int resultCode,
            Bundle bundle) {
        // ロガー出力
        JpkiProgressDialog logger = JpkiUtil.logAndGetLogger("JPKIBaseActivity::finishActivity_Bundle: start");
        String logValue = "JPKIBaseActivity::finishActivity_Bundle: AnimationType :" + type;
        logger.logInfo(logValue, 3/*DEBUG*/);

        logger = JpkiProgressDialog.getInstance();
        String logMessage = "JPKIBaseActivity::finishActivity_Bundle: resultCode :";
        int logLevel = 3;
        JpkiUtil.logInt(logMessage, resultCode, logger, logLevel);

        // AnimationTypeが指定されていない場合は終了する
        if (type == null) {
            // ロガー出力
            logger = JpkiUtil.logAndGetLogger(
                    "JPKIBaseActivity::finishActivity_Bundle: Abnormal end");
            // A null type is rejected before any result is set or finish is called, so the
            // activity stays open and false is returned.
            String resourceName = this.getResources().getString(R.string.error955);
            logger.logError(resourceName, null);
            return false;
        }
        // bundle情報が渡された場合は、呼び出し元アクティビティに渡す
        if (bundle != null) {
            Intent intent = null;
            // A resultCode of -1 means no result: setResult is skipped and the bundle is dropped,
            // so the result stays at whatever was set earlier, or the platform default
            // RESULT_CANCELED. Activity.RESULT_OK also has the value -1, so passing it here sets
            // no result.
            intent = new Intent();
            // resultCodeが-1（指定なし）以外の場合のみ設定
            if (resultCode != -1) {
                // bundle情報を設定
                intent.putExtras(bundle);

                // 呼び出し元アクティビティにSetResult
                this.setResult(resultCode, intent);
            }
        } else {
            // bundle情報が無い場合はResultCodeのみ送信
            if (resultCode != -1) {
                // 呼び出し元アクティビティにSetResult
                this.setResult(resultCode);
            }
        }

        // Activity終了
        this.finish();
        // トランジション設定
        this.applyTransition(type);
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::finishActivity_Bundle: end");
        // Returns true whenever type is non-null, whether or not a result was set.
        return true;
    }

    /**
     * moveNextActivity
     */
    public final boolean moveNextActivity(
            Class nextActivity,
            TransitionType type,
            int requestCode) {
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::moveNextActivity: start");

        // Bundle情報なし
        Bundle bundle = null;
        // 次画面遷移
        this.moveNextActivityWithBundle(nextActivity, type, requestCode, bundle);

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::moveNextActivity: end");
        // Always returns true, as moveNextActivityWithBundle does.
        return true;
    }

    /**
     * moveNextActivityWithBundle
     */
    public final boolean moveNextActivityWithBundle(
            Class nextActivity,
            TransitionType type,
            int requestCode,
            Bundle bundle) {
        // ロガー出力
        JpkiProgressDialog logger = JpkiUtil.logAndGetLogger(
                "JPKIBaseActivity::moveNextActivity_Bundle: start");
        String logFormat = "JPKIBaseActivity::moveNextActivity_Bundle: AnimationType :";
        logger.logInfo(logFormat + type, 3/*DEBUG*/);

        logger = JpkiProgressDialog.getInstance();
        String logMessageRequestCode = "JPKIBaseActivity::moveNextActivity_Bundle: requestCode :";
        int logLevel = 3;
        logger = JpkiUtil.logAndGet(logMessageRequestCode, requestCode, logger, logLevel);
        String logMessage = "JPKIBaseActivity::moveNextActivity_Bundle: " +
                "nowActivity :" + this.getClass().getName() + ", " + "nextActivity :" + nextActivity.getName();
        logger.logInfo(logMessage, 3/*DEBUG*/);

        // The intent carries the bundle's extras when one is given. With requestCode -1 the
        // activity is started plainly; any other code starts it for a result that comes back to
        // onActivityResult with the same code. type must be non-null, because applyTransition
        // switches on it after the start.
        Intent intent = new Intent(this, nextActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // CLEAR_TOP is set for UP and DOWN but not for NONE. If nextActivity is already in this
        // task, the activities above it are finished and it is brought forward. setFlags replaces
        // the intent's flags rather than adding to them.
        if (type != TransitionType.NONE) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // requestコードが-1（指定なし）の場合のみstartActivity、それ以外はstartActivityForResult
        if (requestCode == -1) {
            // アクティビティ遷移
            this.startActivity(intent);
        } else {
            // アクティビティ遷移
            this.startActivityForResult(intent, requestCode);
        }

        // トランジション設定
        this.applyTransition(type);
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose(
                "JPKIBaseActivity::moveNextActivity_Bundle: end");
        return true;
    }

    /**
     * オンラインヘルプを開く
     */
    public final void openOnlineHelp(String anchorLabel) {
        // ロガー出力
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        String logMessage = "JPKIBaseActivity::openOnlineHelp : start";
        logger.logVerbose(logMessage);

        String onlineHelpUrl = "http://www.pelvevo.go.jp/download/howto_android/index.html";
        String str1 = "";
        Uri resultUri = null;
        // anchorLabel must be non-null, since equals is called on it. An empty label opens the
        // help page itself, while a label such as "nfc" opens the same page with "#nfc" appended,
        // jumping to that anchor.
        if (anchorLabel.equals(str1)) {
            resultUri = Uri.parse(onlineHelpUrl);
        } else {
            onlineHelpUrl = "http://www.pelvevo.go.jp/download/howto_android/index.html#";
            String resultPath = onlineHelpUrl + anchorLabel;
            resultUri = Uri.parse(resultPath);
        }
        String action = "android.intent.action.VIEW";
        Intent intent = new Intent(action, resultUri);
        // If no installed app can handle the VIEW intent, startActivity throws
        // ActivityNotFoundException.
        this.startActivity(intent);

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::openOnlineHelp : end");
    }

    /**
     * 呼び出したアクティビティが終了した時に呼び出される
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also sets currentActivity to this activity, so dialogs and other code that read it while
        // this result is handled use this activity.
        super.onActivityResult(requestCode, resultCode, data);
        // ロガー出力
        JpkiUtil.logAndGetLogger("JPKIBaseActivity::onActivityResult: start")
                .logInfo("activityResult resultCode :" + String.valueOf(resultCode) +
                        ", requestCode :" + String.valueOf(requestCode), 3/*DEBUG*/);

        // 現在のアクティビティを保持しておく
        currentActivity = this;
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::onActivityResult: end");
    }

    /**
     * ボタン処理をまとめる
     */
    @Override
    public void onClick(View view) {
        // The base handling only logs the clicked view's ID; every action bar button wired in
        // onStart reports here.
        int id = JpkiUtil.getViewId(view, "JPKIBaseActivity::onClick: start");
        JpkiProgressDialog.getInstance().logInfo("JPKIBaseActivity::onClick: id :" + id, 3/*DEBUG*/);
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::onClick: end");
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        // currentActivity is set before anything else in onStart, so onContentReady and any dialog
        // it opens see this activity.
        super.onStart();
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::onStart: start");

        // 現在のアクティビティを保持しておく
        currentActivity = this;

        // 先にアクションバー初期化
        // 表示するレイアウトIDを決定
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::initActionBarLayout: start");

        // LayoutInflater作成
        LayoutInflater inflater = LayoutInflater.from(this);

        int layoutID;
        int barType = this.actionBarType;
        switch (barType) {
            // 通常画面（ローダー・プログレス表示：共通レイアウト）
            case 1:
                layoutID = R.layout.action_bar_modal_normal_layout;
                break;
            // 通常画面（スタートメニュー:スタートメニュー独自レイアウト）
            case 2:
                layoutID = R.layout.action_bar_menu_normal_layout;
                break;
            // 通常画面（複数ボタン表示画面:共通レイアウト）
            case 3:
                layoutID = R.layout.action_bar_common_layout;
                break;
            // 通常画面（ヘルプ画面：ヘルプ画面用レイアウト）
            case 4:
                layoutID = R.layout.action_bar_help_normal_layout;
                break;

            // 通常画面（関連ソフトウェア画面：関連ソフトウェア画面用レイアウト）
            case 5:
                layoutID = R.layout.action_bar_other_normal_layout;
                break;

            // 通常画面
            case 6:
                layoutID = R.layout.action_bar_input_normal_layout;
                break;
            // 通常画面
            case 7:
                layoutID = R.layout.action_bar_common_layout_custom;
                break;
            default:
                // An actionBarType outside 1 to 7 makes onStart throw NullPointerException here,
                // before the action bar is set up or onContentReady runs.
                throw null;
        }

        // Logcat出力
        JpkiUtil.logInt("JPKIBaseActivity::initActionBarLayout: layoutID :",
                layoutID, JpkiProgressDialog.getInstance(), 3/*DEBUG*/);

        // LayoutInflaterから結果のViewを作成
        View actionView = inflater.inflate(layoutID, null);

        // ActionBarを取得
        ActionBar actionBar = this.getActionBar();
        // Without an action bar, the custom view is never attached, and the listener wiring below
        // is skipped.
        if (actionBar == null) {
            JpkiProgressDialog.getInstance().logError(
                    this.getResources().getString(R.string.error877), null);
            // ロガー出力
            JpkiProgressDialog.getInstance().logVerbose(
                    "JPKIBaseActivity::initActionBarLayout: Abnormal end");
        } else {
            // ActionBarのタイトルなどを無効にし、設定したLayoutを表示するようにします
            actionBar.setDisplayShowTitleEnabled(false);
            // setDisplayOptions below replaces every option with DISPLAY_SHOW_CUSTOM alone, which
            // by itself leaves the title and home hidden, the same state these setters produce.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // カスタムビューのみ表示する
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionView);

            JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
            String logFormat = "JPKIBaseActivity::initActionBarLayout: titleBarID :";
            String screenModeName = JpkiUtil.screenModeName(this.actionBarType);
            int logLevel = 3;
            logger.logInfo(logFormat + this.titleBarId + ", " +
                    "ActionBarState :" + screenModeName, logLevel);
            // The title is only set when titleBarId is not -1 and the type is not 1, so type 1
            // bars never get a title, even with a valid ID.
            if (this.titleBarId != -1) {
                // 共通ログ画面以外ならタイトル文字列設定処理を実行
                if (this.actionBarType != SCREEN_MODE_NORMAL) {
                    // アプリ共通タイトル文字列設定処理の設定文字列
                    TextView title = (TextView) this.findViewById(R.id.title_text_view);
                    // The title view is looked up after setCustomView, so it can be one inside the
                    // inflated action bar layout. If none is found, the error is logged and the
                    // title is left as the layout has it.
                    if (title == null) {
                        String errorText = this.getResources().getString(R.string.error878);
                        JpkiProgressDialog.getInstance().logError(errorText, null);
                        JpkiProgressDialog.getInstance().logVerbose(
                                "JPKIBaseActivity::initActionBarLayout: Abnormal end");
                    } else {
                        // ロガー出力
                        String titleName = this.getResources().getString(this.titleBarId);
                        JpkiProgressDialog logger2 = JpkiProgressDialog.getInstance();
                        String logFormat2 = "JPKIBaseActivity::initActionBarLayout: titleName :";
                        logger2.logInfo(logFormat2 + titleName, 3);
                        // An ID whose string is empty is logged as invalid and leaves the title
                        // unchanged. An ID that names no string resource throws
                        // Resources.NotFoundException from getString above.
                        if (titleName.isEmpty() == true) {
                            logger2 = JpkiProgressDialog.getInstance();
                            String errorMessage = "titleBarID invalid : " + this.titleBarId;
                            logger2.logError(errorMessage, null);
                            logger2 = JpkiProgressDialog.getInstance();
                            String logMessage = "JPKIBaseActivity::initActionBarLayout: Abnormal end";
                            logger2.logVerbose(logMessage);
                        } else {
                            // タイトルに文字列を設定
                            title.setText(titleName);
                            JpkiProgressDialog endLogger = JpkiProgressDialog.getInstance();
                            String endMessage = "JPKIBaseActivity::initActionBarLayout: end";
                            endLogger.logVerbose(endMessage);
                        }
                    }
                } else {
                    // ロガー出力
                    JpkiProgressDialog endLogger = JpkiProgressDialog.getInstance();
                    String endMessage = "JPKIBaseActivity::initActionBarLayout: end";
                    endLogger.logVerbose(endMessage);
                }
            } else {
                // ロガー出力
                JpkiProgressDialog endLogger = JpkiProgressDialog.getInstance();
                String endMessage = "JPKIBaseActivity::initActionBarLayout: end";
                endLogger.logVerbose(endMessage);
            }
        }

        // ロガー出力
        JpkiProgressDialog logger = JpkiUtil.logAndGetLogger(
                "JPKIBaseActivity::initActionBarListener: start");
        String logFormat = "JPKIBaseActivity::initActionBarListener: ActionBarState :";
        String actionBarState = JpkiUtil.screenModeName(this.actionBarType);
        logger.logInfo(logFormat + actionBarState, 3/*DEBUG*/);

        // Listeners follow the chosen layout: types 3 and 4 get the destroy-log button, 2 and 6
        // the information and help buttons, 5 help only, 1 the close button, and 7 none. Each
        // findViewById result is cast and used directly, so the layout must contain these IDs.
        switch (actionBar == null ? 0 : actionBarType) {
            case 3:
            case 4:
                ((ImageView) this.findViewById(R.id.destroy_log_button)).setOnClickListener(this);
                break;
                // スタートメニュー画面
            case 2:
            case 6:
                ((ImageView) this.findViewById(R.id.app_information_button)).setOnClickListener(this);
                ((ImageView) this.findViewById(R.id.help_button)).setOnClickListener(this);
                break;
            case 5:
                ((ImageView) this.findViewById(R.id.help_button)).setOnClickListener(this);
                break;
            // Case 1 falls through into default, which only breaks.
            case 1:
                ((ImageView) this.findViewById(R.id.close_button)).setOnClickListener(this);
            default:
                break;
        }

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::initActionBarListener: end");
        // Called on every onStart, including each return to this activity, and only after the
        // action bar and its listeners are in place.
        this.onContentReady();

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::onStart: end");
    }

    /**
     * Content initialization (inheriting classes should override this)
     */
    public abstract void onContentReady();
}
