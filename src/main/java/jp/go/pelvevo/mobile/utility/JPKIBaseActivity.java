/*
 * Base Activity that each screen extends; it sets up a custom action bar and offers shared
 * navigation, error-dialog and help helpers. A subclass constructor fixes the title string ID and
 * an ActionBarState. On each onStart the instance records itself as the static current activity,
 * inflates the state's layout as the action bar's custom view, wires that layout's buttons to
 * onClick, then calls the subclass's initListener. moveNextActivity and finishActivity start or
 * finish screens with an optional Bundle and a slide animation, and moveNextActivity raises
 * mIsMoveActivity until the next onStart clears it. The static showErrorDialog builds its dialog
 * on whichever instance is current.
 */
package jp.go.pelvevo.mobile.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;

/**
 * JPKIMobile用Activityクラス
 * 
 */
public abstract class JPKIBaseActivity extends Activity implements
		View.OnClickListener {

	private static final int CLASS_ERR_CODE = 9;
	/**
	 * 無効なリソース
	 */
	protected static final int INVALID_ID = -1;

	/**
	 * ID of the title TextView inside the inflated action-bar layouts; initActionBarLayout looks
	 * it up only when a title is to be shown.
	 */
	private static final int ACTION_BAR_TITLE = R.id.action_bar_title;

	/**
	 * 現在表示中のActivityのクラス
	 */
	protected static JPKIBaseActivity mCurrentActivity = null;
	/**
	 * ActionBarのタイトル文字列ID
	 */
	private int mTitleBarStrID = INVALID_ID;
	/**
	 * ActionBarの表示状態
	 */
	private ActionBarState mActionBarState = ActionBarState.NORMAL;
	// 次画面へ遷移したかどうか
	protected boolean mIsMoveActivity = false;

	/**
	 * ActivityのActionBarの表示状態設定列挙型
	 * 
	 */
	protected enum ActionBarState {
		/**
		 * 通常状態（ヘルプ、メニュー）
		 */
		NORMAL(R.layout.main_action_bar),
		/**
		 * 戻る（ヘルプ、メニュー）
		 */
		RETURN_MENU(R.layout.return_menu_action_bar),
		/**
		 * 閉じる
		 */
		HELP_CLOSE(R.layout.help_close_action_bar),
		/**
		 * 閉じる（トップ画面）
		 */
		HELP_CLOSE_MAIN(R.layout.help_close_action_bar_main),
		/**
		 * ヘルプ
		 */
		HELP(R.layout.help_menu_action_bar),
		/**
		 * 戻る（ヘルプ、メニュー）メイン画面用
		 */
		RETURN_MENU_MAIN(R.layout.return_menu_main_action_bar),

		/**
		 * No button listener is wired for this state in initActionBarListener, but a title is
		 * still set when a valid string ID is given.
		 */
		NON_TITLE(R.layout.non_title_action_bar),

		;
		/**
		 * Layout resource that initActionBarLayout inflates as the action bar's custom view for
		 * this state.
		 */
		private final int mValue;

		private ActionBarState(int value) {
			mValue = value;
		}

		/**
		 * ActionBarのレイアウト定数を取得する
		 * 
		 * @return レイアウト定数
		 */
		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Animation種別列挙型
	 * 
	 */
	public enum MoveAnimationType {
		/**
		 * Animationなし
		 */
		NONE,
		/**
		 * up Animation
		 */
		UP,
		/**
		 * down Animation
		 */
		DOWN,;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param strID
	 *            ActionBarのタイトル文字列ID
	 * @param state
	 *            ActionBarの表示状態
	 */
	public JPKIBaseActivity(int strID, ActionBarState state) {
		// The platform creates Activities through a no-argument constructor, so subclasses pass
		// their fixed title ID and state through their own no-argument constructor that calls this
		// one.
		mTitleBarStrID = strID;
		mActionBarState = state;
	}

	/**
	 * 現在表示中のActivityインスタンス取得
	 * 
	 * @return 現在表示中のActivityインスタンス
	 */
	public static JPKIBaseActivity getCurrentActivity() {
		// Returns the instance last stored by onStart or onActivityResult, or null if no screen
		// has started yet.
		return mCurrentActivity;
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::onActivityResult: start");
		JPKILog.getInstance().outputInfo(
				LogLevelType.OUTPUT_ARGS_RETURN,
				"activityResult resultCode :" + resultCode + ", requestCode :"
						+ requestCode);

		// Makes this screen current again as soon as a result arrives, without waiting for
		// onStart.
		mCurrentActivity = this;

		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::onActivityResult: end");
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::onStart: start");

		// 現在Activityを保持する
		mCurrentActivity = this;
		// Order matters: the custom view must be in place before initActionBarListener looks up
		// its buttons with findViewById, and initListener runs last so subclasses can rely on
		// both.
		initActionBarLayout(mActionBarState);
		initActionBarListener();
		initListener();
		// Clears the flag that moveNextActivity set, so it is true only while another screen
		// opened from here is in front.
		mIsMoveActivity = false;
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::onStart: end");
	}

	/**
	 * 画面構成に基づく初期化処理
	 */
	protected abstract void initListener();

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::onClick: start");
		// The base handler only logs the clicked view's ID; subclasses override it to react to the
		// action-bar buttons wired in initActionBarListener.
		int id = view.getId();
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::onClick: id :" + id);
		JPKILog.getInstance().outputMethodInfo("JPKIBaseActivity::onClick: end");
	}

	/**
	 * ActionBarのレイアウト設定
	 * 
	 * @param state
	 *            ActionBarのレイアウト設定
	 */
	private void initActionBarLayout(ActionBarState state) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::initActionBarLayout: start");

		// ActionBarのレイアウトを生成
		LayoutInflater inflater = LayoutInflater.from(this);
		int layoutID = state.getValue();
		JPKILog.getInstance()
				.outputInfo(
						LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIBaseActivity::initActionBarLayout: layoutID :"
								+ layoutID);

		View actionBar = inflater.inflate(layoutID, null);

		ActionBar bar = getActionBar();

		// There is no ActionBar when the theme provides none; the method then logs an error and
		// returns without a custom view or title.
		if (bar == null) {
			JPKILog.getInstance().outputError(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					getResources().getString(R.string.error_failed_actionbar),
					null);
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::initActionBarLayout: Abnormal end");
			return;
		}

		// The built-in title and home icon are hidden, and setDisplayOptions with only
		// DISPLAY_SHOW_CUSTOM replaces the whole option mask, so the custom view is all that
		// shows.
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(actionBar);

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::initActionBarLayout: titleBarID :"
						+ mTitleBarStrID + ", ActionBarState :" + state);
		// The NORMAL layout never gets a title, even with a valid ID, and INVALID_ID (-1) means no
		// title for any state.
		if (mTitleBarStrID == INVALID_ID
				|| state == ActionBarState.NORMAL) {
			// タイトル設定なし
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::initActionBarLayout: end");
			return;
		}

		// タイトル設定
		TextView title = (TextView) findViewById(ACTION_BAR_TITLE);
		// Null when the inflated layout has no view with the title ID; the title then keeps
		// whatever the layout defines.
		if (title == null) {
			JPKILog.getInstance().outputError(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					getResources().getString(R.string.error_invalid_actionbar_id),
					null);
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::initActionBarLayout: Abnormal end");
			return;
		}
		// 文字列が空の場合はエラー
		// 文字列を表示
		String titleName = getResources().getString(mTitleBarStrID);
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::initActionBarLayout: titleName :"
						+ titleName);
		// An empty string resource counts as an error and leaves the title text unchanged.
		if (titleName.isEmpty()) {
			JPKILog.getInstance().outputError(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"titleBarID invalid : " + mTitleBarStrID, null);
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::initActionBarLayout: Abnormal end");
			return;
		}
		title.setText(titleName);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::initActionBarLayout: end");
	}

	/**
	 * ActionBarのイベントリスナを設定する
	 */
	private void initActionBarListener() {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::initActionBarListener: start");
		JPKILog.getInstance()
				.outputInfo(
						LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIBaseActivity::initActionBarListener: ActionBarState :"
								+ mActionBarState);

		// Which buttons get this Activity as listener depends on the state: close for HELP_CLOSE
		// and HELP_CLOSE_MAIN; return and help for RETURN_MENU and RETURN_MENU_MAIN; help for
		// HELP; menu for NORMAL; none for NON_TITLE. Each cast expects the state's layout to
		// contain that ImageView.
		if (mActionBarState == ActionBarState.HELP_CLOSE
				|| mActionBarState == ActionBarState.HELP_CLOSE_MAIN) {
			// 閉じる
			((ImageView) findViewById(R.id.action_bar_close))
					.setOnClickListener(this);
		} else if (mActionBarState == ActionBarState.RETURN_MENU
				|| mActionBarState == ActionBarState.RETURN_MENU_MAIN) {
			// 戻る
			((ImageView) findViewById(R.id.action_bar_return))
					.setOnClickListener(this);
			// ヘルプ
			((ImageView) findViewById(R.id.action_bar_help))
					.setOnClickListener(this);
		} else if (mActionBarState == ActionBarState.HELP) {
			// ヘルプ
			((ImageView) findViewById(R.id.action_bar_help))
					.setOnClickListener(this);
		} else if (mActionBarState == ActionBarState.NORMAL) {
			// メニュー
			((ImageView) findViewById(R.id.action_bar_menu))
					.setOnClickListener(this);
		}

		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::initActionBarListener: end");
	}

	/**
	 * ActionBarの文字列を設定する
	 * 
	 * @param strID
	 *            ActionBarの文字列リソースID
	 */
	protected void setActionBarTitle(int strID) {
		// Only stores the ID; the title changes on the next onStart, when initActionBarLayout runs
		// again.
		mTitleBarStrID = strID;
	}

	/**
	 * アクティビティを終了する
	 * 
	 * @param type
	 *            アニメーション種別
	 * @param resultCode
	 *            呼び出し元へ返すレスポンス
	 * @return 終了処理結果
	 */
	public boolean finishActivity(MoveAnimationType type, int resultCode) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::finishActivity: start");
		// Same as the Bundle overload with a null bundle, so only the result code can be passed
		// back.
		boolean result = finishActivity(type, resultCode, null);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::finishActivity: end");
		return result;
	}

	/**
	 * アクティビティを終了する
	 * 
	 * @param type
	 *            アニメーション種別
	 * @param resultCode
	 *            呼び出し元へ返すレスポンス
	 * @param bundle
	 *            呼び出し元へ引数
	 */
	public boolean finishActivity(MoveAnimationType type, int resultCode,
			Bundle bundle) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::finishActivity_Bundle: start");
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::finishActivity_Bundle: AnimationType :" + type);
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::finishActivity_Bundle: resultCode :" + resultCode);

		// A null type is rejected before setResult and finish, so the screen stays open and false
		// is returned.
		if (type == null) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::finishActivity_Bundle: Abnormal end");
            JPKILog.getInstance().outputError(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    getResources().getString(R.string.exception_invalid_null_argment),
                    null);
			return false;
		}

		// setResult is called only for codes other than Activity.RESULT_OK, and the bundle is
		// attached only in that case. For example, JPKI_RESULT_ERROR (1) with a bundle sets result
		// 1 with the extras, while Activity.RESULT_OK leaves the result untouched.
		if (bundle != null) {
			Intent intent = new Intent();
			if (resultCode != Activity.RESULT_OK) {
				intent.putExtras(bundle);
				setResult(resultCode, intent);
			}
		} else {
			if (resultCode != Activity.RESULT_OK) {
				setResult(resultCode);
			}
		}

		// 呼び出し元へ返す
		finish();
		// アニメーションの設定
		// Activity終了時は、enterAnimation:戻り先のアニメーション、exitAnimation:現在のアニメーション
		doOverridePendingTransition(type);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::finishActivity_Bundle: end");
		// True means finish() and the animation were both requested. The animation call directly
		// follows finish() because overridePendingTransition applies to the transition just
		// started.
		return true;
	}

	/**
	 * アクティビティを遷移する
	 * 
	 * @param nextActivity
	 *            次に表示するアクティビティ
	 * @param type
	 *            アニメーション種別
	 * @param requestCode
	 *            次アクティビティで結果が必要の場合のリクエスト値（必要ない場合は、JPKI_REQCD_NONE）
	 * @return 遷移処理の結果
	 */
	public boolean moveNextActivity(Class nextActivity, MoveAnimationType type,
			int requestCode) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::moveNextActivity: start");
		// Same as the Bundle overload with a null bundle, so the next screen receives no extras.
		boolean result = moveNextActivity(nextActivity, type, requestCode, null);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::moveNextActivity: end");
		return result;
	}

	/**
	 * アクティビティを遷移する
	 * 
	 * @param nextActivity
	 *            次に表示するアクティビティ
	 * @param type
	 *            アニメーション種別
	 * @param requestCode
	 *            次アクティビティで結果が必要の場合のリクエスト値(必要ない場合は、JPKI_REQCD_NONE)
	 * @param bundle
	 *            次アクティビティ呼出時パラメータ（必要ない場合は、null）
	 * @return 遷移処理の結果
	 */
	public boolean moveNextActivity(Class nextActivity, MoveAnimationType type,
			int requestCode, Bundle bundle) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::moveNextActivity_Bundle: start");
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::moveNextActivity_Bundle: AnimationType :" + type);
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIBaseActivity::moveNextActivity_Bundle: requestCode :" + requestCode);

		JPKILog.getInstance()
				.outputInfo(
						LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIBaseActivity::moveNextActivity_Bundle: nowActivity :"
								+ getClass().getName()
								+ ", nextActivity :"
								+ nextActivity.getName());

		// A null type is rejected before any Intent is built, so nothing is started and false is
		// returned.
		if (type == null) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::moveNextActivity_Bundle: Abnormal end");
            JPKILog.getInstance().outputError(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    getResources().getString(R.string.exception_invalid_null_argment),
                    null);
			return false;
		}

		// Any extras in the bundle are copied onto an explicit Intent for the given class.
		Intent intent = new Intent(this, nextActivity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		// FLAG_ACTIVITY_CLEAR_TOP : 遷移先のActivityより上のActivityをStackから削除する
		if (type != MoveAnimationType.NONE) {
			// CLEAR_TOP is set only for animated moves (UP or DOWN). setFlags replaces any flags
			// set before, and NONE starts the Activity without it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// 次画面へ遷移
		if (requestCode == JPKI_REQCD_NONE) {
			// JPKI_REQCD_NONE (-1) starts the screen without expecting a result; any other code
			// uses startActivityForResult, and the result comes back through onActivityResult with
			// that request code.
			startActivity(intent);
		} else {
			startActivityForResult(intent, requestCode);
		}

		// アニメーションの設定
		// Activity生成時は、exitAnimation:現在の表示のアニメーション、enterAnimation:遷移先のアニメーション
		doOverridePendingTransition(type);
		// Stays true until this screen's next onStart resets it.
		mIsMoveActivity = true;
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::moveNextActivity_Bundle: end");
		return true;
	}

	/**
	 * Activity遷移時のアニメーション設定
	 * 
	 * @param type
	 *            アニメーション種別
	 */
	private void doOverridePendingTransition(MoveAnimationType type) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::doOverridePendingTransition: start");
		// Both public callers reject a null type before reaching here, since a switch on a null
		// enum throws NullPointerException.
		switch (type) {
		case NONE:
			// Animationを利用しない
			break;
		// UP slides the entering screen up from the bottom while the other screen stays put.
		// Opening with UP brings the new screen in from below.
		case UP:
			// 下から上
			overridePendingTransition(R.anim.activity_slide_up,
					R.anim.activity_stop);
			break;
		// DOWN keeps the entering screen still while the exiting one slides down. Finishing with
		// DOWN drops the closing screen away and reveals the one beneath.
		case DOWN:
			// 上から下
			overridePendingTransition(R.anim.activity_stop,
					R.anim.activity_slide_down);
			break;
		default:
			// 無効な値
			JPKILog.getInstance()
					.outputError(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIBaseActivity::doOverridePendingTransition: type is invalid :"
									+ type, null);
			break;
		}
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::doOverridePendingTransition: end");
	}

	/**
	 * エラー画面のダイアログを表示する
	 * 
	 * @param ex
	 *            エラー情報
	 */
	public static void showErrorDialog(JPKIMobileException ex) {
		// Expects onStart to have set a current activity, because both the error-string lookup and
		// the task creation go through getCurrentActivity(). The task is created as an inner
		// instance bound to that activity. THREAD_POOL_EXECUTOR lets it run in parallel instead of
		// queueing behind other AsyncTasks on the default serial executor.
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::showErrorDialog: start");

		// エラーを表示する処理
		if (ex == null || ex.getErrorType() == JPKIMobileErrorType.NONE) {
			// 例外不備の場合
			JPKILog.getInstance().outputError(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					getCurrentActivity().getResources().getString(
							R.string.exception_invalid_exception), null);
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIBaseActivity::showErrorDialog Abnormal end");
			return;
		}

		// エラーの画面を表示するため、異常系タスクを起動
		((JPKIBaseActivity) getCurrentActivity()).new ErrorDialogTask(ex)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::showErrorDialog end");
	}

	/**
	 * エラー画面表示タスク
	 */
	private class ErrorDialogTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Never null and never of type NONE here, because showErrorDialog rejects both before
		 * creating the task.
		 */
		private JPKIMobileException mEx = null;

		public ErrorDialogTask(JPKIMobileException ex) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::ErrorDialogTask::ErrorDialogTask : start");
			mEx = ex;
			JPKILog.getInstance().outputMethodInfo(
					"JPKIBaseActivity::ErrorDialogTask::ErrorDialogTask : end");
		}

		/**
		 * The background step does nothing but log. The dialog is built in onPostExecute, which
		 * AsyncTask runs on the UI thread after this returns.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIBaseActivity::ErrorDialogTask::doInBackground : start");

			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIBaseActivity::ErrorDialogTask::doInBackground : end");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : start");
			// Reads the static current activity at the time this runs, which can differ from the
			// instance that created the task if the screen changed in the meantime.
			LayoutInflater inflater = (LayoutInflater) mCurrentActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_error,
					(ViewGroup) mCurrentActivity
							.findViewById(R.id.dialog_error));

			// ダイアログを表示
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mCurrentActivity);
			JPKILog.getInstance()
					.outputInfo(
							LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : Title :"
									+ mEx.getErrorType().getTitle());
			// Title, error code, detail code and message all come from the exception and its error
			// type; the two codes are shown as decimal text.
			builder.setTitle(mEx.getErrorType().getTitle());
			builder.setView(view);

			JPKILog.getInstance()
					.outputInfo(
							LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : ErrorCode :"
									+ mEx.getErrorType().getErrorCode());
			((TextView) view.findViewById(R.id.dialog_error_err_code))
					.setText(String.valueOf(mEx.getErrorType().getErrorCode()));

			JPKILog.getInstance()
					.outputInfo(
							LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : DetailCode :"
									+ mEx.getErrorDetailCode());
			((TextView) view.findViewById(R.id.dialog_error_detail_code))
					.setText(String.valueOf(mEx.getErrorDetailCode()));
			
			LogLevelType level = LogLevelType.OUTPUT_ARGS_RETURN;
			JPKILog.getInstance()
					.outputInfo(
							level,
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : Message :"
									+ mEx.getErrorType().getMessage());
			((TextView) view.findViewById(R.id.dialog_error_detail))
					.setText(mEx.getErrorType().getMessage());
			
			TextView exceptionTitle = (TextView) view.findViewById(R.id.dialog_error_exception_title);
			String exceptionClassName = mEx.getExceptionClassName();
			// An empty exception class name hides the label with INVISIBLE, which keeps its layout
			// space. The name field below is still set, to the empty string.
			if(exceptionClassName.isEmpty()){
				//空の場合、例外タイトルを非表示
				exceptionTitle.setVisibility(View.INVISIBLE);
			}else{
				//空でない場合、例外タイトルを表示
				exceptionTitle.setVisibility(View.VISIBLE);
			}

			JPKILog.getInstance()
					.outputInfo(
							LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : Exception :"
									+ mEx.getExceptionClassName());
			((TextView) view.findViewById(R.id.dialog_error_exception))
					.setText(mEx.getExceptionClassName());

			// The OK button has no listener, so pressing it only dismisses the dialog.
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();

			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIBaseActivity::ErrorDialogTask::onPostExecute : end");
		}
	}
	
	/**
	 * オンラインヘルプを表示
	 * 
	 * @param anchor
	 *            ヘルプページのアンカー名（トップの場合は、JPKI_HELP_TOP）
	 */
	protected void openOnlineHelp(String anchor) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::openOnlineHelp : start");
		// JPKI_HELP_TOP (empty) opens the help page with no fragment; any other anchor is appended
		// after "#". For example, JPKI_HELP_PW opens the page at "#pw".
		Uri uri = anchor.equals(JPKI_HELP_TOP) ? Uri
				.parse("http://www.pelvevo.go.jp/download/howto_android/index.html") : Uri
				.parse(String.format("http://www.pelvevo.go.jp/download/howto_android/index.html#%s", anchor));
		// ACTION_VIEW hands the help address to whatever app handles web links, usually a browser.
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		JPKILog.getInstance().outputMethodInfo(
				"JPKIBaseActivity::openOnlineHelp : end");
	}
	
	// Activity戻り先
    public static final int JPKI_REQCD_NONE              = -1;
    /**
     * Result codes passed to finishActivity. Numerically, JPKI_RESULT_OK (0) equals
     * Activity.RESULT_CANCELED and JPKI_RESULT_NONE (-1) equals Activity.RESULT_OK, so finishing
     * with JPKI_RESULT_NONE skips setResult.
     */
    public static final int JPKI_RESULT_OK               =  0;
    public static final int JPKI_RESULT_ERROR            =  1;
    public static final int JPKI_RESULT_CANCEL           =  2;
    public static final int JPKI_RESULT_NONE             = -1;
    
    // ヘルプアンカー名
    public static final String JPKI_HELP_TOP             = "";
    /**
     * Fragment names that openOnlineHelp appends to the help page address.
     */
    public static final String JPKI_HELP_NOTICE          = "notice";
    public static final String JPKI_HELP_PROXY           = "proxy";
    public static final String JPKI_HELP_RW              = "rw";
    public static final String JPKI_HELP_JRE             = "jre";
    public static final String JPKI_HELP_CERT            = "cert";
    public static final String JPKI_HELP_SIGNATURE       = "signature";
    public static final String JPKI_HELP_EE_CERT         = "ee_cert";
    public static final String JPKI_HELP_CA_CERT         = "ca_cert";
    public static final String JPKI_HELP_REVOKE          = "revoke";
    public static final String JPKI_HELP_PW              = "pw";
    public static final String JPKI_HELP_PC_CONNECT      = "pc_connect";
    public static final String JPKI_HELP_VERCHECK        = "vercheck";
    public static final String JPKI_HELP_ACTION          = "action";
}
