/*
 * Shows the outcome of a signature-certificate revocation from intent extras. A resultCode of 200
 * shows the success message and hides the apply date. Any other code switches the title to the
 * error string, takes its message from getSendRevokeMessage and shows the apply date, or the
 * current time when none is given. The name, gender, birth and address block is shown only for
 * 200, 663, 607, 608, 657 and 658, and is hidden otherwise. Both the back key and the bottom
 * button close the screen.
 */
package jp.go.pelvevo.mobile.revoke;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

import app.nfc.JpkiUtil;

public class RevokeSignEndActivity extends JpkiBaseActivity {

	/**
	 * Either the success text or the message chosen from the result code.
	 */
	public String resultText = null;
	/** 結果コード */
	public int resultCode = 0;
	public RevokeSignEndActivity() {
		// Uses the same title resource and value 5 as the authentication end screen.
		super(R.string.revoke_auth_end_title_id,5);
	}

	@Override
	public final void onContentReady(){
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignEndActivity::initListener: start");
		// イベントリスナーの登録

		View nextButton = findViewById(R.id.button_bottom);
		// Only the bottom button is wired here. Help is matched in onClick by id.
		nextButton.setOnClickListener(this);
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignEndActivity::initListener: end");
	}

	//キー押下時
	@Override
	public final boolean dispatchKeyEvent(KeyEvent keyEvent) {

		// キーを取得
		int keyCode = JpkiUtil.getKeyCodeLogged(
				"RevokeSignEndActivity::dispatchKeyEvent: start", keyEvent);
		JpkiUtil.logInt("RevokeSignEndActivity::dispatchKeyEvent: keyCode :",
						keyCode, JpkiProgressDialog.getInstance(), 3);
		// Back closes at once with no confirmation dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
			// 画面終了
			finishActivity(TransitionType.NONE, 0);

			JpkiProgressDialog.getInstance().logVerbose(
					"RevokeSignEndActivity::dispatchKeyEvent: end");
			return true;
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignEndActivity::dispatchKeyEvent: end");
		// 通常のkeyイベントは上位クラスに任せる
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId= JpkiUtil.getViewId(
				v, "RevokeSignEndActivity::onClick: start");
		JpkiUtil.logInt("RevokeSignEndActivity::onClick view ID :",
				viewId, JpkiProgressDialog.getInstance(), 3);
		// ボタン押下時
		if (viewId == R.id.button_bottom) {
			// 画面終了イベント発行
			finishActivity(TransitionType.NONE, 0);
		}else if(viewId == R.id.help_button){
			openOnlineHelp("revoke");
		}
		JpkiProgressDialog.getInstance().logVerbose(
			"RevokeSignEndActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignEndActivity::onCreate: start");

		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.revoke_sign_end);

		TextView resultView = (TextView) findViewById(R.id.textView_result);
		TextView nameText = (TextView) findViewById(R.id.textView_name);
		TextView genderText = (TextView) findViewById(R.id.textView_gender);
		TextView birthText = (TextView) findViewById(R.id.textView_birth);
		TextView addressText = (TextView) findViewById(R.id.textView_address);
		TextView applyDateText = (TextView) findViewById(R.id.textView_applyDate);
		Intent intent = getIntent();
		intent.getByteArrayExtra("certData");
		intent.getIntExtra("certType", 0);
		// The default 0 is not 200, so a missing extra takes the error path.
		resultCode = intent.getIntExtra("resultCode", 0);
		JpkiProgressDialog.getInstance().logInfo(
				"RevokeSignEndActivity::onCreate: mResultCode:" + resultCode,
				3);
		// Each attribute is written to the info log before display. A missing extra gives null.
		String name = intent.getStringExtra("name");
		JpkiProgressDialog.getInstance().logInfo(
				"RevokeSignEndActivity::onCreate: name:" + name,
				3);
		String gender = intent.getStringExtra("gender");
		JpkiProgressDialog.getInstance().logInfo(
				"RevokeSignEndActivity::onCreate: gender:" + gender,
				3);
		String birth = intent.getStringExtra("birth");
		JpkiProgressDialog.getInstance().logInfo(
				"RevokeSignEndActivity::onCreate: birth:" + birth,
				3);
		String address = intent.getStringExtra("address");
		JpkiProgressDialog.getInstance().logInfo(
				"RevokeSignEndActivity::onCreate: address:" + address,
				3);

		//申請完了
		if (resultCode == 200 ) {
			resultText = getString(R.string.revoke_sign_end_success_message);
			// 申請日時は非表示
			applyDateText.setVisibility(View.GONE);
		} else {
			// Replaces the title chosen in the constructor with the error title.
			titleBarId=R.string.revoke_title_error;
			// The full name is needed because the imported JpkiUtil is the app.nfc one.
			resultText = jpki.util.JpkiUtil.getSendRevokeMessage(resultCode);
			String applyDate = intent.getStringExtra("applyDate");
			if(applyDate == null){
				Date date = new Date();
				// The pattern formats with the device's default locale and time zone, using a
				// 24-hour clock.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				applyDate = dateFormat.format(date);
			}
			// The label and the date are joined with no separator.
			applyDateText.setText(getString(R.string.text_label_apply_date_time) + applyDate);
		}
		resultView.setText(resultText);

		//申請完了、又は、処理実行欄
		if (resultCode == 200 || resultCode == 663 || resultCode == 607 || resultCode == 608 || resultCode == 657 || resultCode == 658) {
			nameText.setText(name);
			genderText.setText(gender);
			birthText.setText(birth);
			addressText.setText(address);
		} else {
		    // For other codes the whole attribute block is hidden, so the fetched values are not
		    // shown.
		    View attributeLayout = findViewById(R.id.linearLayout_attribute);
		    attributeLayout.setVisibility(View.GONE);
		}
		JpkiProgressDialog.getInstance().logVerbose(
				"RevokeSignEndActivity::onCreate: end");
	}
}
