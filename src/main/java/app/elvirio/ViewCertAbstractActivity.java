/*
 * Base screen for viewing a certificate. onCreate sets the layout and title, then asks
 * JPKIIntentActivity to wait for a card, and the tab, output, confirm and close buttons all report
 * clicks to this activity. Tab switching swaps two fragments that each receive certData, the
 * revocation check is sent under request 17, dispConfirmResult turns a returned Intent into a
 * message for the result screen, and dispFileOutputDialog opens a directory chooser. intentState
 * decides whether start and end requests reach JPKIIntentActivity, and when they don't,
 * endIntentCommand finishes with the values stored by setFinishActivityData.
 */
package app.elvirio;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;

import app.log.JpkiProgressDialog;
import app.asn1.CertDecoder;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.SelectDirectoryDialog;
import app.ui.TransitionType;
import jpki.ocsp.ConfirmResult;

/**
 * 証明書表示画面の抽象アクティビティ.
 */
public abstract class ViewCertAbstractActivity extends JpkiBaseActivity {

	// アクティビティ表示用タイトル
	public int titleText = 0;
	// JPKIIntentActivity受け取り状態
	public int intentState = 0;

	// ＜部品＞
	// フラグメント（証明書情報）
	public final CertViewBaseFragment certFragment = new CertViewBaseFragment(0);
	// フラグメント（署名情報）
	public final CertViewDetailFragment signFragment = new CertViewDetailFragment(0);

	// 表示状態
	public int currentTab = 0;
	// 証明書ファイル情報
	public byte[] certData = null;
	// 保存ファイル種別
	public int selectedFileType = 1;
	// 終了時呼び元アクティビティ
	public TransitionType finishResult = null;
	// 終了時呼び元アクティビティコード
	public int finishCode = 0;

	public ViewCertAbstractActivity() {
		super(R.string.cert_view_title, 6);
	}

	/**
	 * 証明書種別取得
	 *
	 * @param certData 証明書情報
	 *
	 * @return int 証明書種別(-1:判定不可)
	 */
	public static int getCertType(final byte[] certData) {
		// Maps the decoder's certificate type and its basicInfo.certType to one code. Type 0 gives
		// 1 for certType 2 and 2 for certType 1 or 3. Type 1 gives 3 for certType 2, 4 for 1 or 3,
		// and 6 for anything else. Type 2 gives 5 whatever certType is. Type 0 with another
		// certType, or any other type, leaves -1.
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: start");

		// 戻り値変数宣言
		int returnValue = -1;
		// 証明書解析
		CertDecoder decoder = new CertDecoder();
		decoder.decodeCertFile(certData);

		// 証明書種別取得
		final int type = decoder.getCertType();
		// アルゴリズムタイプ
		final int algType = decoder.basicInfo.certType;
		// 証明書種別値判定
		if (type == 0) {
			if (algType == 2) {
				returnValue = 1;
			} else if (algType == 3 || algType == 1) {
				returnValue = 2;
			}
		} else if (type == 1) {
			// Example: type 1 with certType 3 gives 4, while type 1 with certType 5 falls to the
			// else branch and gives 6.
			if (algType == 2) {
				returnValue = 3;
			} else if (algType == 3 || algType == 1) {
				returnValue = 4;
			} else {
				returnValue = 6;
			}
		} else if (type == 2) {
			returnValue = 5;
		}
		JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: Return Value :" + returnValue, 3);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: end");
		return returnValue;
	}

	@Override
	public final void onContentReady() {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::initListener: start");
		// 証明書ボタン押下時イベント登録
		findViewById(R.id.cert_view_tab_base).setOnClickListener(this);
		// 署名情報ボタン押下時イベント登録
		findViewById(R.id.cert_view_tab_detail).setOnClickListener(this);
		// ファイル出力ボタン押下イベント登録
		findViewById(R.id.cert_view_output_but).setOnClickListener(this);
		// 失効確認ボタン押下イベント登録
		findViewById(R.id.cert_view_confirm_but).setOnClickListener(this);
		// 閉じるボタン押下イベント登録
		findViewById(R.id.cert_view_close).setOnClickListener(this);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::initListener: end");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispatchKeyEvent: start");
		// キーコード取得
		final int keyCode = event.getKeyCode();
		JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::dispatchKeyEvent: keyCode :" + keyCode, 3);
		// Only the release of Back is handled: it finishes with TransitionType.DOWN and code 2 and
		// returns true to consume the event, so the press half and every other key fall through to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), 3);
			// キーイベント動作アクション取得
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// 現在の画面を終了する.
				this.finishActivity(TransitionType.DOWN, 2);
				JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispatchKeyEvent: end");
				return true;
			}
		}
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	/**
	 * フラグメントの表示状態切替を行う.
	 *
	 * @param tab タブ選択位置(0:証明書情報 1:署名情報)
	 */
	public final void changeFragmentDisplay(final int tab) {
		// A fresh Bundle with the current certData is built on every call, but it reaches a
		// fragment only when that fragment is not already added. Choosing the tab already on
		// screen changes nothing but currentTab.
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::changeFragmentDisplay: start");
		// フラグメント管理クラス取得
		final FragmentManager fragementManager = getFragmentManager();
		// フラグメントトランザクション取得
		final FragmentTransaction fTransaction = fragementManager.beginTransaction();
		// 証明書情報をfragmentに受け渡す。
		Bundle data = new Bundle();
		data.putByteArray("certData", certData);
		// タブ選択位置判定
		if (tab == 0) {
			// 証明書情報選択処理
			// 証明書ボタン画像、テキスト表示色変更
			if (!certFragment.isAdded()) {
				certFragment.setArguments(data);

				// フラグメントの差し替え
				fTransaction.replace(R.id.viewcertfarme_fragment_but, certFragment);
				fTransaction.commit();

				// The chosen tab gets its focus drawable and white text, and the other tab gets
				// its plain drawable and black text. The tab 1 branch mirrors this.
				Button certInfoBut = (Button) findViewById(R.id.cert_view_tab_base);
				certInfoBut.setBackgroundResource(R.drawable.nfc_map_infobut_focus);
				certInfoBut.setTextColor(getApplicationContext().getResources().getColor(R.color.color_white));
				Button signInfoBut = (Button) findViewById(R.id.cert_view_tab_detail);
				signInfoBut.setBackgroundResource(R.drawable.nfc_map_signbut);
				signInfoBut.setTextColor(getApplicationContext().getResources().getColor(R.color.color_black));
			}

		} else if (tab == 1) {
			// 署名情報選択処理
			// 署名ボタン画像、テキスト表示色変更
			if (!signFragment.isAdded()) {
				signFragment.setArguments(data);

				// フラグメントの差し替え
				fTransaction.replace(R.id.viewcertfarme_fragment_but, signFragment);
				fTransaction.commit();

				Button certInfoBut = (Button) findViewById(R.id.cert_view_tab_base);
				certInfoBut.setBackgroundResource(R.drawable.nfc_map_infobut);
				certInfoBut.setTextColor(getApplicationContext().getResources().getColor(R.color.color_black));
				Button signInfoBut = (Button) findViewById(R.id.cert_view_tab_detail);
				signInfoBut.setBackgroundResource(R.drawable.nfc_map_signbut_focus);
				signInfoBut.setTextColor(getApplicationContext().getResources().getColor(R.color.color_white));
			}
		}
		// Stored for any tab value, even one other than 0 or 1 that changes no fragment.
		currentTab = tab;
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::changeFragmentDisplay: end");
	}

	/**
	 * 失効状態画面表示
	 *
	 * @param data 失効確認結果
	 */
	public final void dispConfirmResult(final Intent data) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispConfirmResult: start");
		// レスポンスコード
		final int resultCode = data.getIntExtra("code", -1);
		// メッセージ設定
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getConfirmResultMessage: start");
		// The code from the "code" extra, or -1 when it is absent, is wrapped in a ConfirmResult
		// with null other arguments, and the code read back from it drives the message choice.
		final ConfirmResult confirmResult = new ConfirmResult(resultCode, null, null);
		final int confirmCode = confirmResult.getResultCode();
		final String message;
		// Fixed codes map to fixed strings: 200, 613, 708, 607 and 608 each map to their own
		// resource, while 701 and 702 take the ConfirmResult's own message.
		if (confirmCode == 200) {
			message = getString(R.string.cert_view_confirm_result_ok);
		} else if (confirmCode == 613) {
			message = getString(R.string.cert_view_confirm_result_suspend);
		} else if (confirmCode == 708) {
			message = getString(R.string.cert_view_confirm_result_out_of_date);
		} else if (confirmCode == 607) {
			message = getString(R.string.cert_view_confirm_result_done_revoke);
		} else if (confirmCode == 608) {
			message = getString(R.string.cert_view_confirm_result_recv_revoke);
		} else if (confirmCode == 701 || confirmCode == 702) {
			message = confirmResult.getMessage();
		} else {
			// 表示用コードの接頭値を決定する
			JpkiProgressDialog.getInstance().logVerbose("JPKIConfirmResult::exchangeCode: start");
			JpkiProgressDialog.getInstance().logInfo("JPKIConfirmResult::exchangeCode: result:" + confirmCode, 3);
			// Any other code is shown with a numeric prefix. The array checks run in order and the
			// first match wins, and 200 is kept when none match.
			int codePrefix = 200;
			if (Arrays.asList(confirmResult.unprefixedCodes).contains(confirmCode)) {
				codePrefix = 0;
			} else if (Arrays.asList(confirmResult.prefix300Codes).contains(confirmCode)) {
				codePrefix = 300;
			} else if (Arrays.asList(confirmResult.prefix100Codes).contains(confirmCode)) {
				codePrefix = 100;
			} else if (!Arrays.asList(confirmResult.ignoredCodes).contains(confirmCode) && confirmCode == 606) {
				// 400 applies only to code 606, and only when 606 is not in ignoredCodes.
				codePrefix = 400;
			}
			JpkiProgressDialog.getInstance().logInfo("JPKIConfirmResult::exchangeCode: code:" + codePrefix, 3);
			JpkiProgressDialog.getInstance().logVerbose("JPKIConfirmResult::exchangeCode: end");
			// The prefix and code are joined as text, not added: a prefix of 300 with code 5 would
			// give "3005", while prefix 0 leaves the code alone, so 5 shows as "5".
			final String displayCode = codePrefix == 0
					? Integer.toString(confirmCode)
					: Integer.toString(codePrefix) + Integer.toString(confirmCode);
			message = String.format(getString(R.string.cert_view_confirm_result_failed_get), displayCode);
		}
		JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::getConfirmResultMessage: Return Value :" + message, 3);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getConfirmResultMessage: end");
		// スクリーン上に表示
		TextView tv = (TextView) findViewById(R.id.warn_text);
		// The message is shown in warn_text and is also passed on, as title and text, to
		// JPKIResultActivity under request 22.
		tv.setText(message);
		// 結果画面へ受け渡す情報
		Bundle datas = new Bundle();
		// タイトル
		datas.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.title_proof_result);
		// メッセージ
		datas.putString("JPKI_RESULT_ACTIVITY_MESSAGE", message);
		moveNextActivityWithBundle(JPKIResultActivity.class, TransitionType.NONE, 22, datas);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispConfirmResult: end");
	}

	/**
	 * ファイル保存ダイアログ表示
	 *
	 * @param data JPKIIntentActivityからの戻り値
	 * @param resultCode 処理結果コード
	 */
	public final void dispFileOutputDialog(final Intent data, final int resultCode) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispFileOutputDialog: start");
		// Only resultCode 0 reads the chosen file type. Any other value reports error_message_0201
		// through an error dialog instead.
		if (resultCode == 0) {
			// 保存ファイル種類に合わせて保存ディレクトリを指定させる.
			selectedFileType = data.getIntExtra("selectedFileType", 0);
			// selectedFileType is stored even when it is not 1 or 2, or when it is missing and
			// defaults to 0. Such values open no dialog and show nothing.
			if (selectedFileType == 1 || selectedFileType == 2) {
				final SelectDirectoryDialog dialog = new SelectDirectoryDialog();
				dialog.directory = null;
				JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::JPKISelectDirectoryDialog: start");
				dialog.context = this;
				dialog.certActivity = this;
				JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::JPKISelectDirectoryDialog: end");
				try {
					// Browsing starts at the app-specific external files directory. A
					// JpkiException from showing it goes to the shared error dialog rather than
					// propagating.
					dialog.showDirectory(getApplicationContext().getExternalFilesDir(null));
				} catch (JpkiException e) {
					JpkiBaseActivity.showErrorDialog(e);
				}
			}
		} else {
			JpkiBaseActivity.showErrorDialog(new JpkiException(59, 99, 3, this.getString(R.string.error_message_0201)));
		}
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispFileOutputDialog: end");
	}

	/**
	 * カード切断要求
	 *
	 * @param requestCode JPKIIntentActivityからの戻り値制御用
	 */
	public final void endIntentCommand(final int requestCode) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::endIntentCommand: start");
		// With intentState 0, the end request goes to JPKIIntentActivity with command 16793602
		// under the caller's requestCode. Any other state finishes at once with finishResult and
		// finishCode, which stay null and 0 unless setFinishActivityData ran.
		if (intentState == 0) {
			// JPKIIntentActivityと通信処理実施.
			Bundle data = new Bundle();
			data.putInt("command_type", 16793602);
			moveNextActivityWithBundle(JPKIIntentActivity.class, TransitionType.NONE,
					requestCode, data);
		} else {
			// 終了処理
			finishActivityWithBundle(finishResult, finishCode, null);
		}
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::endIntentCommand: end");
	}

	/**
	 * 失効確認要求
	 *
	 * @param certData 証明書情報
	 */
	public final void onConfirmClicked(final byte[] certData) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onClickedConfirmBut: start");
		Bundle data = new Bundle();
		// 失効確認要求時はコマンドタイプ指定
		data.putInt("command_type", 16789508);
		// The parameter, not the certData field, is sent under "cert" along with command 16789508,
		// and the request goes out as request 17.
		data.putByteArray("cert", certData);
		moveNextActivityWithBundle(JPKIIntentActivity.class, TransitionType.NONE, 17, data);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onClickedConfirmBut: end");
	}

	/**
	 * アクティビティ終了時呼び元アクティビティコード設定
	 *
	 * @param newFinishCode 呼び元アクティビティコード
	 */
	public final void setFinishActivityData(final int newFinishCode) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::setFinishActivityData: start");
		// The transition is always NONE, and only the code is chosen by the caller.
		// endIntentCommand reads both when intentState is not 0.
		this.finishResult = TransitionType.NONE;
		this.finishCode = newFinishCode;
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::setFinishActivityData: end");
	}

	// ＜初期表示＞
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onCreate: start");
		// super.onCreate runs first, and setContentView must precede every findViewById because
		// the title view exists only once the layout is set.
		setContentView(R.layout.viewcertfarme_screen);

		// タイトル設定
		TextView title = (TextView) findViewById(R.id.view_cert_content_title);
		// titleText is used as a string resource id, so it must hold a valid one by the time
		// onCreate runs.
		title.setText(titleText);

		// JPKIIntentActivityへのコマンド開始要求
		this.startIntentCommand(11);
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onCreate: end");
	}

	/**
	 * カード接続待ち状態要求
	 *
	 * @param requestCode JPKIIntentActivityからの戻り値制御用
	 */
	public final void startIntentCommand(final int requestCode) {
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::startIntentCommand: start");
		// Unlike endIntentCommand, a nonzero intentState makes this do nothing at all. With 0 it
		// sends command 16793601 under the given requestCode, which is 11 when called from
		// onCreate.
		if (intentState == 0) {
			// JPKIIntentActivityと通信処理実施.
			Bundle data = new Bundle();
			data.putInt("command_type", 16793601);
			moveNextActivityWithBundle(JPKIIntentActivity.class, TransitionType.NONE,
					requestCode, data);
		}
		JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::startIntentCommand: end");
	}
}
