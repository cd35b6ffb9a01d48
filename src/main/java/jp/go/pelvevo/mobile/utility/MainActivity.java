/*
 * Runs the utility's top menu: each button opens another screen, the online help or a web page,
 * and the bar's menu button opens a popup whose items all lead to the version screen. onCreate
 * sets up shared state in a fixed order: the static currentActivity, then the property file and
 * the log level it supplies, then the card reader, then the certificate history file. When expiry
 * reminders are enabled and the history reports expiring certificates, the reminder screen opens
 * straight away. onDestroy releases the logger.
 */
package jp.go.pelvevo.mobile.utility;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import jp.go.pelvevo.mobile.certview.ElviRioCACertActivity;
import jp.go.pelvevo.mobile.certview.ElviRioOtherActivity;
import jp.go.pelvevo.mobile.certview.ElviRioUserCertActivity;
import jp.go.pelvevo.mobile.changepassword.SelectChangePWRootActivity;
import jp.go.pelvevo.mobile.checkenvironment.CheckEnvironmentActivity;
import jp.go.pelvevo.mobile.pclink.PcLinkMenuActivity;
import jp.go.pelvevo.mobile.proxysetting.ProxySettingActivity;
import jp.go.pelvevo.mobile.revoke.RevokeStartActivity;
import jp.go.pelvevo.mobile.updatereminder.UpdateReminderActivity;
import jp.go.pelvevo.mobile.updatereminder.UpdateReminderSettingActivity;

import app.log.JpkiProgressDialog;

import app.smartcard.CardReader;

import app.minovel.CertificateHistoryFileController;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;

/**
 * MainActivity
 * 
 * ユーティリティソフトのトップ画面を制御する
 * 
 */

public class MainActivity extends JpkiBaseActivity implements
		PopupMenu.OnMenuItemClickListener {

	public MainActivity() {
		super(-1, 1);
	}

	@Override
	public final void onContentReady() {

		final JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("MainActivity::initListener: start");

		// Every ID here must exist in activity_main, since the view is used without a null
		// check. The bar's menu button R.id.close_button is wired by the base class and handled in
		// onClick.
		int[] btnId = {R.id.BUTTON_VIEW_USER_SIGN_CERT,
				R.id.BUTTON_VIEW_USER_AUTH_CERT, R.id.BUTTON_VIEW_OTHER_CERT,
				R.id.BUTTON_CERT_DOWNLOAD_SOFT, R.id.BUTTON_READ_IC_CARD,
				R.id.BUTTON_HOTLINE, R.id.BUTTON_HOTLINE_WITHOUT_ID,
				R.id.BUTTON_HOTLINE_QRCODE,
				R.id.BUTTON_CHANGE_USER_SIGN_PASSWD,
				R.id.BUTTON_UPDATE_REMINDER_SETTING,
				R.id.BUTTON_PROXY_SETTING
		};

		/*
		 * 各ボタンのクリックリスナーを登録する
		 */
		for (int targetButton : btnId) {
			// ViewIDからそのViewを取得
			View syBtn = findViewById(targetButton);

			// リスナ登録
			syBtn.setOnClickListener(this);
		}

		logger.logVerbose("MainActivity::initListener: end");
	}

	/**
	 * A single chain of ID checks picks the target. Most moves use no animation, the environment
	 * check slides up, and the other-certificate screen receives execAppli 0. IDs not in the chain
	 * only log.
	 */
	@Override
	public void onClick(View view) {

		super.onClick(view);

		int viewId = JpkiUtil.getViewId(view, "MainActivity::onClick start");

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		JpkiUtil.logInt("MainActivity::onClick view ID : ", viewId, logger, 3);

		// アニメーションタイプ設定
		final TransitionType transitionIn = TransitionType.NONE;

		if (viewId == R.id.BUTTON_VIEW_USER_SIGN_CERT) {
			/*
			 * 利用者証明書表示ボタンの処理
			 */
			moveNextActivity(ElviRioUserCertActivity.class, transitionIn, -1);
		} else if (viewId == R.id.BUTTON_VIEW_USER_AUTH_CERT) {
			/*
			 * ＣＡ証明書表示ボタンの処理
			 */
			moveNextActivity(ElviRioCACertActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.BUTTON_VIEW_OTHER_CERT) {
			/*
			 * その他の証明書表示ボタンの処理
			 */
			Bundle extras = new Bundle();
			extras.putInt("execAppli", 0);

			/*
			 * 証明書の選択画面に遷移する
			 */
			moveNextActivityWithBundle(ElviRioOtherActivity.class, transitionIn, -1, extras);
			
		} else if (viewId == R.id.BUTTON_CERT_DOWNLOAD_SOFT) {
			/*
			 * 失効画面ボタンの処理
			 */
			moveNextActivity(RevokeStartActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.BUTTON_READ_IC_CARD) {	
			/*
			 * PC連携メニューボタンの処理
			 */
			moveNextActivity(PcLinkMenuActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.BUTTON_HOTLINE) {
			/*
			 * ＨＰへのリンクのボタンの処理
			 */
			Uri uri = Uri.parse("http://www.pelvevo.go.jp/");
			// The page opens in whichever app handles ACTION_VIEW for the URI; this activity is
			// not finished.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		
		} else if (viewId == R.id.BUTTON_HOTLINE_WITHOUT_ID) {
			/*
			 * ヘルプボタンの処理
			 */
			openOnlineHelp("");

		} else if (viewId == R.id.BUTTON_HOTLINE_QRCODE) {	
			/*
			 * 動作確認ボタンの処理
			 */
			moveNextActivity(CheckEnvironmentActivity.class, TransitionType.UP, -1);
		
		} else if (viewId == R.id.BUTTON_CHANGE_USER_SIGN_PASSWD) {	
			/*
			 * 暗証番号変更ボタンの処理
			 */
			moveNextActivity(SelectChangePWRootActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.BUTTON_UPDATE_REMINDER_SETTING) {
			/*
			 * 有効期限通知設定画面ボタンの処理
			 */
			moveNextActivity(UpdateReminderSettingActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.BUTTON_PROXY_SETTING) {
		/*
		 * プロキシ設定画面ボタンの処理
		 */
			moveNextActivity(ProxySettingActivity.class, transitionIn, -1);
			
		} else if (viewId == R.id.close_button) {
			/*
			 * ポップアップメニューを表示する
			 */
			logger.logVerbose("MainActivity::showPopup: start");

			// Creating the instance of PopupMenu
			PopupMenu popup = new PopupMenu(MainActivity.this,
					findViewById(R.id.close_button));
			// Inflating the Popup using xml file
			popup.getMenuInflater().inflate(R.menu.base_menu, popup.getMenu());

			// registering popup with OnMenuItemClickListener
			popup.setOnMenuItemClickListener(MainActivity.this);
			// Item clicks from this popup go to onMenuItemClick, since this activity was
			// registered as its listener above.
			popup.show();

			logger.logVerbose("MainActivity::showPopup: end");
		}

		logger.logVerbose("MainActivity::onClick end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// super.onCreate runs here before any logging, and the start message below is logged
		// before configure runs.
		super.onCreate(savedInstanceState);

		// ログ出力インスタンス用意
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
		logger.logVerbose("MainActivity::onCreate: start");

		// メイン画面を設定
		setContentView(R.layout.activity_main);

		// staticのcurrentActivityにMainActivityの設定
		JpkiBaseActivity.currentActivity = this;

		// コンテキストの設定およびロガーの設定
		JPKIPropertyFileManager.getInstance().initSetting(this.getApplicationContext());
		// configure reads the log level after initSetting on the line above, so these two lines
		// stay in this order.
		logger.configure(this.getApplicationContext(), JPKIPropertyFileManager.getInstance().getLogLevel());

		// カードリーダ準備
		CardReader.initialize(this.getApplicationContext());

		// The property manager, logger and CardReader are set up before this block, so they are
		// ready even if the history file fails.
		try {
			/*
			 * 証明書履歴ファイルの初期化
			 */
			boolean result = CertificateHistoryFileController.instance
					.initialize(this);

			// A failed history initialization becomes a JpkiException whose text is read through
			// currentActivity, which was set to this activity earlier in onCreate. The catch shows
			// it as an error dialog and skips the reminder check.
			if (!result) {
				/* 初期化に失敗 */
				throw new JpkiException(19, 13, 1,
						JpkiBaseActivity.currentActivity
								.getResources().getString(R.string.jpki_MSG_ER_cardFail));
			}

			// The reminder screen opens only when reminderEnabled is true and getNotAfterList for
			// lastInitTime is non-empty; for example, one near-expiry certificate gives size 1 and
			// the screen slides up over the menu.
			CertificateHistoryFileController certHistFileCtrl = CertificateHistoryFileController.instance;

			/*
			 * 有効期限通知機能が有効な場合は証明書の有効期限のチェックを行う
			 */
			if (certHistFileCtrl.reminderEnabled == true) {
				/* 有効期限間近の証明書が存在する場合 */
				if (certHistFileCtrl.getNotAfterList(certHistFileCtrl.lastInitTime).size() > 0) {

					// 有効期限通知画面に遷移する
					moveNextActivity(UpdateReminderActivity.class, TransitionType.UP,
							-1);
				}
			}
		} catch (JpkiException e) {
			// エラーダイアログ表示
			JpkiBaseActivity.showErrorDialog(e);
		}

		logger.logVerbose("MainActivity::onCreate: end");
	}

	@Override
	public final void onDestroy() {
		// The end message is written before releaseLogger, since it is the last logging call this
		// activity makes.
		super.onDestroy();
		// ログ出力インスタンス用意
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("MainActivity::onDestroy: start");

		// リソース解放
		JpkiProgressDialog.getInstance().logVerbose(
				"MainActivity::onDestroy: end");
		JpkiProgressDialog.getInstance().releaseLogger();
	}

	/**
	 * Every item opens the version screen, whatever was tapped, and the item title is only logged.
	 * Returning true tells PopupMenu the click is handled.
	 */
	@Override
	public final boolean onMenuItemClick(MenuItem item) {

		// ログ出力インスタンス用意
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("MainActivity::onMenuItemClick: start");

		// アニメーションタイプ設定
		TransitionType transitionIn = TransitionType.NONE;

		moveNextActivity(JPKIVersionActivity.class, transitionIn, -1);
		CharSequence itemId = item.getTitle();
		logger.logInfo("itemId :" + itemId, 3);

		logger.logVerbose("MainActivity::onMenuItemClick: end");

		return true;
	}
}
