/*
 * Shows the applicant's name, gender, birth date and address from the intent, then runs a
 * revocation flow for the signature certificate, driven by request codes in onActivityResult. A
 * result of 0 for ACTIVITY_REQUEST_AUTH_RESET opens JPKIIntentActivity. A result of 0 for
 * ACTIVITY_REQUEST_UPDATE replaces certData with the returned certificate and starts
 * CreateXmlLoader. onLoadFinished keeps either the XML in revokeXml or an error in ex.
 * ACTIVITY_REQUEST_SEND forwards the certificate, XML, type and the four attributes to
 * SendRevokeSignActivity.
 */
package jp.go.pelvevo.mobile.revoke;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;

import app.pelvevo.loader.CreateXmlLoader;
import app.pelvevo.loader.RevokeResult;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;

import app.nfc.JpkiUtil;

public class RevokeSignActivity extends JpkiBaseActivity implements LoaderManager.LoaderCallbacks<RevokeResult> {
	/**
	 * Created in onCreateLoader and dismissed in onLoadFinished.
	 */
	public JpkiProgressDialog progressDialog = null;
	/**
	 * Assigned just before initLoader, which lets onLoadFinished destroy the same loader.
	 */
	public LoaderManager loaderManager = null;
	/**
	 * Starts as the intent's certificate. After a successful update it is overwritten with
	 * "p_cert", so the send screen receives the returned certificate.
	 */
	public byte[] certData = null;
	/**
	 * Set only when the loader returns non-null XML.
	 */
	public byte[] revokeXml = null;
	public int certType = 0;


	/** 申請者氏名 */
	public String name = null;
	/** 申請者性別 */
	public String gender = null;
	/** 申請者生年月日 */
	public String birth = null;
	/** 申請者住所 */
	public String address = null;

	/**
	 * Extras of a failed reset or update result, with "requestCode" added. The
	 * ACTIVITY_REQUEST_ALERT branch reads them when ex is null.
	 */
	public Bundle resultExtras;

	/** エラー情報 */
	public JpkiException ex = null;
	/**
	 * Request codes used both for launching screens and for the dispatch in onActivityResult.
	 * ACTIVITY_REQUEST_CANCEL has the same value as the 9 given to the stop dialog.
	 */
	private static final int ACTIVITY_REQUEST_UPDATE = 2;
	private static final int ACTIVITY_REQUEST_AUTH_RESET = 11;
	private static final int ACTIVITY_REQUEST_ALERT = 20;
	private static final int ACTIVITY_REQUEST_FINISH = 1;
	private static final int ACTIVITY_REQUEST_CANCEL = 9;
	private static final int ACTIVITY_REQUEST_SEND = 12;

	/**
	 * The same id is passed to initLoader and destroyLoader.
	 */
	private static final int LOADER_REVOKE = 0;

	public RevokeSignActivity() {
		// Passes the title string and the value 5 to the base screen.
		super(R.string.revoke_auth_title_id,5);
	}

	@Override
	public final void onContentReady(){
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::initListener: start");
		// イベントリスナーの登録

		View nextButton = findViewById(R.id.button_bottom);
		// Both buttons report to this activity's onClick.
		nextButton.setOnClickListener(this);
		View cancelButton = findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::initListener: end");
	}

	//キー押下時
	@Override
	public final boolean dispatchKeyEvent(KeyEvent keyEvent) {

		// キーを取得
		int keyCode = JpkiUtil.getKeyCodeLogged(
				"RevokeSignActivity::dispatchKeyEvent: start", keyEvent);
		JpkiUtil.logInt("RevokeSignActivity::dispatchKeyEvent: keyCode :",
						keyCode, JpkiProgressDialog.getInstance(), 3);
		// Acting only on ACTION_UP opens one dialog per press. ACTION_DOWN goes on to
		// super.dispatchKeyEvent.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
			// コンテンツ停止確認ダイアログ表示
			CommonDialogFragment dialog = CommonDialogFragment.newInstance(
					getString(R.string.dialog_stop_procedure),
					9);
			// The answer is handled by the ACTIVITY_REQUEST_CANCEL case, which finishes only when
			// "result" is true.
			dialog.show(getFragmentManager(), "CANCEL");

			JpkiProgressDialog.getInstance().logVerbose(
					"RevokeSignActivity::dispatchKeyEvent: end");
			return true;
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::dispatchKeyEvent: end");
		// 通常のkeyイベントは上位クラスに任せる
		return super.dispatchKeyEvent(keyEvent);
	}

	// コンテンツからのActivity遷移用イベント処理

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		JpkiProgressDialog logger = JpkiUtil.logAndGetLogger(
				"RevokeSignActivity::onActivityResult: start");

		logger.logInfo("activityResult resultCode :" + resultCode
					+ ", requestCode :" + requestCode, 3);

		// A result code of 0 takes the per-request path below. Every other result code goes to the
		// error branch.
		switch (resultCode) {
			case 0:

				Bundle bundle;

				switch (requestCode) {
					case ACTIVITY_REQUEST_FINISH:
						// The send screen came back, so this screen closes as well.
						finishActivity(TransitionType.NONE, 0);
						break;
					case ACTIVITY_REQUEST_UPDATE:
						// Only the returned certificate goes to the loader, under "signCertData".
						// No "authCertData" is added here, unlike the authentication screen.
						certData = data.getByteArrayExtra("p_cert");
						bundle = new Bundle();
						bundle.putByteArray("signCertData", certData);
						bundle.putInt("certType", certType);
						loaderManager = getLoaderManager();
						// onLoadFinished destroys this loader, so each update makes initLoader
						// create a new one.
						loaderManager.initLoader(LOADER_REVOKE, bundle, this);
						break;
					case ACTIVITY_REQUEST_CANCEL:
						if(data.getBooleanExtra("result", false)){
							finishActivity(TransitionType.NONE, 0);
						}
						break;
					case ACTIVITY_REQUEST_AUTH_RESET:
						bundle = new Bundle();
						// The command_type value is passed through as is. Its result returns under
						// ACTIVITY_REQUEST_UPDATE.
						bundle.putInt("command_type", 16785410);
						moveNextActivityWithBundle(JPKIIntentActivity.class, TransitionType.NONE, ACTIVITY_REQUEST_UPDATE, bundle);
						break;
					case ACTIVITY_REQUEST_SEND:
						bundle = new Bundle();
						bundle.putByteArray("certData", certData);
						bundle.putByteArray("revokeXML", revokeXml);
						bundle.putInt("certType", certType);
						bundle.putString("address", address);
						bundle.putString("birth", birth);
						bundle.putString("gender", gender);
						bundle.putString("name", name);
						// The four attributes read in onCreate travel with the XML. The result
						// returns as ACTIVITY_REQUEST_FINISH.
						moveNextActivityWithBundle(SendRevokeSignActivity.class, TransitionType.NONE, ACTIVITY_REQUEST_FINISH, bundle);
						break;
					case ACTIVITY_REQUEST_ALERT:

						// An exception saved by onLoadFinished wins, once. Otherwise the error is
						// rebuilt from the saved extras, defaulting to 92 and 1; the
						// authentication screen uses 88 instead.
						JpkiException alertEx = ex;
						ex = null;
						if (alertEx == null) {
							// エラー情報を設定
							int requestCode_ = resultExtras.getInt("requestCode", 0);
							int err_code_ = resultExtras.getInt("err_code", 92);
							int detail_code_ = resultExtras.getInt("detail_code", 1);
							switch (requestCode_) {
							case ACTIVITY_REQUEST_AUTH_RESET: //リセット画面
								alertEx = new JpkiException(80, err_code_,
									detail_code_, getString(R.string.failed_view_cert_init_intent));
								break;
							case ACTIVITY_REQUEST_UPDATE: //更新画面
								alertEx = new JpkiException(49, err_code_,
									detail_code_, getString(R.string.failed_load_cert));
								break;
							default://その他
								alertEx = null;
								break;
							}
						}
						// エラー表示
						showErrorDialog(alertEx);
						break;
					default:
						break;
				}
				break;

			default:
				// Only reset and update failures save their extras for the alert path. Any other
				// request code shows 54/92/2 directly.
				if (requestCode == ACTIVITY_REQUEST_AUTH_RESET
						|| requestCode == ACTIVITY_REQUEST_UPDATE) {
					resultExtras = new Bundle();
					resultExtras = data.getExtras();
					// The request code is added to the returned extras so the alert branch can
					// choose the message.
					resultExtras.putInt("requestCode", requestCode);
					// エラー表示処理へ
					android.support.v4.media.session.a_2.endIntentCommand(ACTIVITY_REQUEST_ALERT);
				} else {
					// エラーダイアログ表示
					JpkiException ex = new JpkiException(
							54, 92, 2,
							getString(R.string.failed_create_revoke));
					showErrorDialog(ex);

				}
				break;
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onActivityResult: end");
		return;
	}

	@Override
	public void onClick(View v) {
		// The base onClick runs for every view before the ids are checked.
		super.onClick(v);
		int viewId= JpkiUtil.getViewId(
				v, "RevokeSignActivity::onClick: start");
		JpkiUtil.logInt("RevokeSignActivity::onClick view ID :",
				viewId, JpkiProgressDialog.getInstance(), 3);
		// ボタン押下時
		if (viewId == R.id.button_bottom) {
			// 次画面遷移イベント発行
			android.support.v4.media.session.a_2.startIntentCommand();
		} else if (viewId == R.id.button_cancel) {
			// コンテンツ停止確認ダイアログ表示
			CommonDialogFragment dialog = CommonDialogFragment.newInstance(
					getString(R.string.dialog_stop_procedure),
					9);
			dialog.show(getFragmentManager(), "CANCEL");
		}else if(viewId == R.id.help_button){
			openOnlineHelp("revoke");
		}
		JpkiProgressDialog.getInstance().logVerbose(
			"RevokeSignActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onCreate: start");

		Intent intent = getIntent();
		// Any attribute missing from the intent is null. It is then shown and forwarded as null.
		certData = intent.getByteArrayExtra("certData");
		certType = intent.getIntExtra("certType", 0);
		address = intent.getStringExtra("address");
		birth = intent.getStringExtra("birth");
		gender = intent.getStringExtra("gender");
		name = intent.getStringExtra("name");

		// The layout must be set before the views below are looked up.
		setContentView(R.layout.revoke_sign);

		TextView nameText = (TextView) findViewById(R.id.textView_name);
		TextView genderText = (TextView) findViewById(R.id.textView_gender);
		TextView birthText = (TextView) findViewById(R.id.textView_birth);
		TextView addressText = (TextView) findViewById(R.id.textView_address);

		// テキスト項目に属性値を設定
		nameText.setText(name);
		genderText.setText(gender);
		birthText.setText(birth);
		addressText.setText(address);

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onCreate: end");
	}


	@Override
	public final Loader<RevokeResult> onCreateLoader(int id, Bundle args) {
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onCreateLoader: start");

		// The progress dialog must exist before onLoadFinished, which dismisses it without a null
		// check.
		progressDialog = new JpkiProgressDialog(3);
		progressDialog.setSilentMessage();
		progressDialog.show2(this, getString(R.string.revoke_auth_progress_title));
		CreateXmlLoader loader = new CreateXmlLoader(this, args);

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onCreateLoader: end");
		return loader;
	}

	@Override
	public final void onLoadFinished(Loader<RevokeResult> loader, RevokeResult result) {

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onLoadFinished: start");

		// This local shadows the field ex. The catch stores the error with this.ex.
		JpkiException ex = null;
		progressDialog.dismiss2();
		// The loader is destroyed before the checks, so every outcome leaves no loader behind.
		loaderManager.destroyLoader(LOADER_REVOKE);

		try {
			// A null result gives detail 4, a loader exception is passed on as is, and missing XML
			// gives detail 3. All three throw into the one catch.
			if (result == null) {
				// エラーダイアログ表示
				JpkiProgressDialog.getInstance().logVerbose(
						"RevokeSignActivity::onLoadFinished: Abnormal end");
				ex = new JpkiException(
						54, 92, 4,
						getString(R.string.failed_create_revoke));
				throw ex;
			} else if (result.getException() != null) {
				// エラーダイアログ表示
				JpkiProgressDialog.getInstance().logVerbose(
						"RevokeAuthActivity::onLoadFinished: Abnormal end");
				ex = result.getException();
				throw ex;
			} else if (result.getXmlData() == null) {
				// エラーダイアログ表示
				JpkiProgressDialog.getInstance().logVerbose(
						"RevokeSignActivity::onLoadFinished: Abnormal end");
				ex = new JpkiException(
						54, 92, 3,
						getString(R.string.failed_create_revoke));
				throw ex;
			}
			// XMLデータ保持
			revokeXml = result.getXmlData();
			// 失効申請送信画面へ
			android.support.v4.media.session.a_2.endIntentCommand(ACTIVITY_REQUEST_SEND);
		} catch (JpkiException e) {
			// エラー情報を保持
			this.ex = e;
			// エラー表示処理へ
			android.support.v4.media.session.a_2.endIntentCommand(ACTIVITY_REQUEST_ALERT);
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignActivity::onLoadFinished: end");
		return;
	}

	@Override
	public final void onLoaderReset(Loader<RevokeResult> loader) {
		// Only logs. revokeXml and the other fields are kept.
		JpkiUtil.logPair(
				"RevokeSignActivity::onLoaderReset: start", "RevokeSignActivity::onLoaderReset: end");
		return;
	}
}
