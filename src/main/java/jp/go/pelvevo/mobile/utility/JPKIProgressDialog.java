/*
 * Wraps an Android ProgressDialog so a screen can show a spinner that the user cannot cancel while
 * work runs, and keeps the display awake until the dialog is closed. setMessageType chooses the
 * body text for later show calls. show stores the activity, sets the keep-screen-on flag and
 * builds a fresh dialog, and dismiss closes that dialog and clears the flag on the same stored
 * activity. show must be called before dismiss, because dismiss uses both fields that show fills
 * in.
 */
package jp.go.pelvevo.mobile.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * JPKIProgressDialog
 *
 * 処理中ダイアログ（プログレスダイアログ）の表示制御クラス。
 *
 */
public class JPKIProgressDialog {
	/** クラス毎に割り振られた固有数値 */
	private static final int CLASS_ERR_CODE = 17;

    /** 「処理中ダイアログ」表示時 メッセージ種別(その他) */
    public static final int MESSAGE_TYPE_OTHER = 0;

    /** 「処理中ダイアログ」表示時 メッセージ種別(IC カードアクセス) */
    public static final int MESSAGE_TYPE_IC_CARD_ACCESS = 1;

	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog = null;

    /** 呼び出し元アクティビティ */
    private Activity mActivity = null;

    /** 処理中ダイアログのメッセージ種別 */
    private int mMessageType = MESSAGE_TYPE_OTHER;

	/**
	 * 処理中ダイアログのメッセージ種別をセットする。
	 *
	 * @param messageType 処理中ダイアログのメッセージ種別
	 */
	public void setMessageType(int messageType) {
		// The chosen type persists across later show calls until it is changed again, so it must
		// be set before show to affect that dialog.
		JPKILog.getInstance().outputMethodInfo(
				"JPKIProgressDialog::setMessageType: start");
		// 処理中ダイアログのメッセージ種別をセットする。
		mMessageType = messageType;

		JPKILog.getInstance().outputMethodInfo(
				"JPKIProgressDialog::setMessageType: end");
	}

	/**
	 * 処理中ダイアログを表示する。
	 *
	 * @param activity 呼び出し元アクティビティ
	 * @param title ダイアログに設定するタイトル
	 */
	public void show(Activity activity, String title) {
		JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::show: start");
        JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::show title :" + title);

		// 呼び出し元アクティビティを保持する。
		mActivity = activity;

        // スリープ無効化
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// プログレスダイアログを生成する。
		mProgressDialog = new ProgressDialog(activity);

		// ダイアログにタイトル／メッセージを設定する。
		mProgressDialog.setTitle(title);
		// The body text comes from the activity reported by JPKIBaseActivity rather than the one
		// passed in; a type other than the two constants matches no case and leaves the dialog
		// without a message.
		switch (mMessageType) {
		case MESSAGE_TYPE_OTHER:
			mProgressDialog.setMessage(JPKIBaseActivity.getCurrentActivity().
                    getResources().getString(R.string.progress_dialog_wait_message));
			break;
		case MESSAGE_TYPE_IC_CARD_ACCESS:
			mProgressDialog.setMessage(JPKIBaseActivity.getCurrentActivity().
                    getResources().getString(R.string.progress_dialog_wait_message_ic_card_access));
			break;
		}

		// プログレスダイアログのインジケーターを円形回転にする。
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// この画面以外で操作されないようにする。

        // ダイアログのcanceledOnTouchOutsideプロパティでfalseを設定。
        mProgressDialog.setCanceledOnTouchOutside(false);

        // OnKeyEventでBackPressを抑制。
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                JPKILog.getInstance().outputMethodInfo(
                        "JPKIProgressDialog::onKey: start");
                JPKILog.getInstance().outputMethodInfo(
                        "JPKIProgressDialog::onKey keyCode :" + keyCode);

                // BackPressの場合
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::onKey: end");
                    // Consuming the back key stops it from closing the dialog, so together with
                    // setCanceledOnTouchOutside(false) only dismiss closes it; other keys return
                    // false and get default handling.
                    return true;

                } else {
                    JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::onKey: end");
                    return false;
                }
            }
        });

		mProgressDialog.show();

		JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::show: end");
	}

	/**
	 * 処理中ダイアログを非表示にする。
	 */
	public void dismiss() {
		JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::dismiss: start");

		// 処理中ダイアログを非表示にする。
		mProgressDialog.dismiss();
		// With the reference cleared, a second dismiss without a new show fails on the null
		// dialog; mActivity is kept, so the flag is cleared on the activity given to the most
		// recent show.
		mProgressDialog = null;
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		JPKILog.getInstance().outputMethodInfo("JPKIProgressDialog::dismiss: end");
	}
}
