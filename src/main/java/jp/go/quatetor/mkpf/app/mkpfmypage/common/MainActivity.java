/*
 * Hosts the portal's web pages in one full-screen WebView and acts as their native side. onCreate
 * configures the WebView and loads either an incoming deep link that passes isMykeyHost or the
 * default page on the host chosen by the bulk setting. Requests from the page start card, QR and
 * screenshot work, and onActivityResult steps through a chain of request codes, keeping progress
 * in the static result fields. Each chain ends by calling a JavaScript callback on the page, such
 * as sendJpkiResult, sendLoginCardResult or sendScreenshotResult. The settings dialog switches the
 * bulk setting, stores it in the default SharedPreferences and reloads the portal when it changed.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.common;

import app.pelvevo.online.TaggedHolder;

import app.nfc.JpkiUtil;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.web.StringValueCallback;
import app.web.AppWebViewClient;
import app.web.MultiWindowChromeClient;

import app.webbridge.BaseActivity;
import app.webbridge.TouchBlocker;
import app.webbridge.ScanCompletionListener;
import app.webbridge.JsBridge;

import review.ReviewFlowListener;

import app.bluetooth.AcceptAsyncTask;

import jp.go.quatetor.mkpf.app.mkpfmypage.parts.MKCYJpkiMng;
import jp.go.quatetor.mkpf.app.mkpfmypage.R;

public class MainActivity extends BaseActivity {
	public WebView webView;							// メインビューのWebViewです
	public boolean active = true;					// アクティブ判定のフラグです
	public Intent jpkiIntent = null;				// JPKIIntentインスタンスです
	/**
	 * Built once in the constructor with both slots cleared; when no card id is set, its second
	 * slot supplies the text to sign in request codes 10 and 30, so it must hold a String by then.
	 */
	public final TaggedHolder messageHolder;


	
	// インスタンス変数とフラグ
	public String pendingUrl;						// 保留 URLです
	/**
	 * Assigned in onCreate to the same view as webView; the static lets code without this instance
	 * reach the page, and it stays null until onCreate runs.
	 */
	public static WebView sharedWebView;			// 共有WebViewです
	/**
	 * Chooses between the two portal hosts; loaded from the "Bulk setting" preference in onCreate
	 * (true if absent) and changed by the dialog switch.
	 */
	public static boolean bulkSetting = true;
	/**
	 * Value of bulkSetting when the settings dialog was opened, so onClick_Close can tell whether
	 * the switch actually changed.
	 */
	public static boolean bulkSettingSaved = true;
	
	public static boolean startupFlag = true;
	
	// 結果値格納用　resultCode "0":正常|"1":ユーザキャンセル|"2":エラー
	public static String resultCode = "";
	/**
	 * Together with the fields below, this holds the outcome of the current card flow until
	 * sendJpkiResult or sendLoginCardResult reports it; both clear certificate and signature when
	 * resultCode is not "0".
	 */
	public static String errorMessage = "";
	public static String certificate = "";
	public static String signature = "";
	public static String cardId = "";
	
	/**
	 * Leaves both holder slots null, so a signing flow without a card id depends on the second
	 * slot being filled in before it reaches request 10 or 30.
	 */
	public MainActivity() {
		TaggedHolder holder = new TaggedHolder(1);
		holder.first = null;
		holder.second = null;
		messageHolder = holder;
	}
	
/************************************************************************/
	public static boolean isMykeyHost(String url) {
		// Compares the host exactly with two fixed host names, ignoring port and path; a null URL
		// or a URL with no host throws inside the try and yields false.
		try {
			return Uri.parse(url).getHost().equals("id.mykey.quatetor.go.jp")
					|| Uri.parse(url).getHost().equals("id.mykey.digital.go.jp");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Makes text safe to place inside a quoted JavaScript string literal, whether single, double
	 * or template quoted.
	 */
	public static String escapeForJs(String s) {
		// Backslashes must be doubled first, or the backslashes added by later steps would be
		// doubled again; for example, the input a'b becomes a\'b, and ${x} becomes \${x} so that a
		// template literal does not evaluate it.
		return s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("'", "\\'")
				.replace("`", "\\`")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("${", "\\${");
	}

	/**
	 * The address of a portal host: the setting "Digital portal URL" (bulk) or "Quatetor portal URL", by default
	 * the portal's own hosts.
	 */
	public final String portalUrl(boolean bulk) {
		// Reads the stored host prefix on every call, so a changed preference takes effect on the
		// next load; callers append the path, as in portalUrl(true) + "/mypage/MKCAS010/".
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return bulk ? pref.getString("Digital portal URL", "https://id.mykey.digital.go.jp")
				: pref.getString("Quatetor portal URL", "https://id.mykey.quatetor.go.jp");
	}

	/**
	 * An empty cardId means no card-id page flow is active; onActivityResult uses this to choose
	 * between the jpkiOnResponse callback and the login-card iframe callback.
	 */
	public static boolean hasCardId() {
		return !MainActivity.cardId.equals("");
	}

	/**
	 * sendLoginCardResult pushes its result to the page only when this equals 3; with any other
	 * value the result stays in the static fields.
	 */
	public int cardStep;
/************************************************************************/

	// message
	public static String messageText = "";
	
	/**
	 * Renders the WebView into a PNG in the public Pictures/Screenshots folder and reports to the
	 * page; a "2" goes out from the finally block on any failure, and "0" only after the media
	 * scan has been requested.
	 */
	public final void saveScreenshot() {
		boolean bRet = false;
		
		try{
			webView.clearCache(true);
			Bitmap bitmap;
			// The height adds the content height to the view height so more than the visible part
			// of the page is captured; this depends on enableSlowWholeDocumentDraw having been
			// called in onCreate.
			bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight() + webView.getContentHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			webView.draw(canvas);

			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			Date date = new Date(System.currentTimeMillis());
			
		    // ディレクトリ取得
		    File downloadDir = Environment.getExternalStorageDirectory();
		    // Only the last folder is created with mkdir, so the method relies on the Pictures
		    // directory already existing.
		    File appDir = new File(downloadDir.getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" + "Screenshots");
		    if(!appDir.exists()){
		        appDir.mkdir();
		    }
		    
			// ファイル書き込み
			File file = new File(appDir.getPath() + "/" + sdf.format(date) + ".png");
			
			FileOutputStream fileStream = null;
			
			// An early return here still runs the finally block, which reports "2" because bRet is
			// still false, and the "0" report at the end is skipped.
			try {
				fileStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				return;
			}
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
			
			try {
				fileStream.close();
			} catch (IOException e) {
				return;
			}					    
			
		    // 画像のスキャンと登録.
		    MediaScannerConnection.scanFile(this.getApplicationContext(),
		        new String[] {file.getAbsolutePath()},
		        new String[] {"image/png"},
		        new ScanCompletionListener());
		    // Set last, so any exception thrown earlier leaves it false; the finally block then
		    // reports "2" while the exception keeps propagating.
		    bRet = true;
			
		}finally{
			// 失敗時はエラーを通知する
			if(!bRet){
			    sendScreenshotResult("2");
			} 
		}
		// Reached only when the try block completed normally, which means bRet is true and no "2"
		// was sent.
		sendScreenshotResult("0");
	}

	/**
	 * Codes used in this file are "0" for a saved file, "2" for a failure while saving, and "3"
	 * for a refused storage permission; the card id is escaped and sent with the code so the page
	 * can match the reply.
	 */
	public final void sendScreenshotResult(String resultCode) {
		String cardIdArg = "'" + MainActivity.escapeForJs(cardId) + "'";
		String js = "javascript:Common.MK.screenshotOnResponse(" + cardIdArg + ", " + JpkiUtil.concat3("'", resultCode, "'") + ");";
		webView.evaluateJavascript(js, new StringValueCallback(4));
	}

	/**
	 * ログインカード確認結果を画面に返します
	 */
	public final void sendLoginCardResult() {
		// コード 0 以外はエラー
		if(!"0".equals(resultCode)){
			// Ensures that a failed or cancelled flow never hands the page a certificate or
			// signature left over from an earlier run.
			certificate = "";
			signature = "";
		}
		if (cardStep == 3) {
			// All four values go into the iframe's function as one single-quoted argument
			// separated by commas; for example, a cancel with empty values sends "1,,,".
			String response = JpkiUtil.concat3("javascript:iframe=document.getElementById('content1');iframe.contentWindow.LoginCardChkOfAndroid('", resultCode + "," + errorMessage + "," + certificate + "," + signature, "');");
			webView.loadUrl(response);
		}
	}

	/**
	 * Drives the card flow one step per returned activity: request 1 starts the PIN step (10), 10
	 * signs (50), 30 reads the certificate and then signs (40), and 0, 40 and 50 all finish by
	 * starting request 20, which reports the result. The int parameter resultCode hides the static
	 * String field, so the static field is always written as MainActivity.resultCode.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The local copy is read only by requests 10 and 30, as the text to sign when no card id
		// is set.
		TaggedHolder messageHolder = this.messageHolder;
		switch(requestCode){
			// Ignored if the intent was already cleared by request 20; otherwise the outcome is
			// recorded and the same intent is started again as request 20 so that the result gets
			// sent.
			case 0:
				// 結果判定
				if(jpkiIntent != null){
					if(data.getBooleanExtra("result", false)){
						MainActivity.resultCode = "0";
					}else{
						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_intent);
					}
					jpkiIntent.putExtra("command_type", 16793602);
					startActivityForResult(jpkiIntent, 20);
				}
				break;
		
			// Only a zero result continues the flow; the intent is built only once and reused by
			// every later step until request 20 clears it.
			case 1: 
				// トークン状態取得結果判定
				if(resultCode == 0){
					// 証明書取得APIをインテントして、証明書を取得する
					if(jpkiIntent == null){
						MKCYJpkiMng.getInstance();
						jpkiIntent = new Intent(Intent.ACTION_SEND);
						jpkiIntent.setAction(Intent.CATEGORY_LAUNCHER);
						jpkiIntent.setClassName("jp.go.quatetor.mkpf.mkpfmypage", "jp.go.pelvevo.mobile.intent.JPKIIntentActivity");
					}

					jpkiIntent.putExtra("command_type", 16793601);					
					// If the activity cannot be started, no result will ever come back, so the
					// error is reported right away and the intent is dropped.
					try{
						startActivityForResult(jpkiIntent, 10);
					}catch(Exception e) {
						// Activityを起動できなかった場合は結果が返ってこないのでエラーにする。
						jpkiIntent = null;
						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_intent);
						if(hasCardId()){
							sendJpkiResult();
						}else{
							sendLoginCardResult();
						}
					}
				}else{
					// 取得エラー
					MainActivity.resultCode = "1";
			        // Any nonzero result is reported as "1" without starting another activity.
			        if(hasCardId())
			        {
			        	 sendJpkiResult();
			        }
			        else
			        {
			        	 sendLoginCardResult();
			        }
				}
				break;
		
			// A missing p_cert is treated as an error rather than signing without a certificate;
			// whatever the outcome, the intent is started again as request 20, which sends the
			// report.
			case 30:
				// 証明書取得結果判定
				if(resultCode == 0){
					// p_certデータを取得する
					byte[] p_cert = data.getByteArrayExtra("p_cert");
					if(p_cert != null){
						// Base64形式に変換する
						certificate = android.support.v4.media.session.a_2.encodeBase64(p_cert);
						
						// 署名コマンドを設定する
						jpkiIntent.putExtra("command_type", 16781315);
						// 署名対象文字列を設定する
						if(hasCardId()){
							jpkiIntent.putExtra("message", MainActivity.messageText.getBytes());
						} else {
							// The card-id flow signs messageText, while the login flow signs the
							// holder's second slot; getBytes uses the platform default charset.
							jpkiIntent.putExtra("message", ((String) messageHolder.second).getBytes());
						}
						// アルゴリズムを指定する
						jpkiIntent.putExtra("alg_id", 1);
						
						startActivityForResult(jpkiIntent, 40);
					}else{
						// エラーメッセージを設定する

						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_jpki_sign);
						
						// JPKIIntentActivityをクローズする
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}					
				}else{
					// A result of 1 means the user cancelled and is reported as "1"; any other
					// nonzero result becomes "2" with the signing error text.
					if (1 == resultCode){
						// ユーザキャンセル時の処理
						MainActivity.resultCode = "1";
						// 証明書取得Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}else{
						// エラーメッセージを設定する

						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_jpki_sign);
						
						//証明書取得Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}
				}
				break;
		
			case 40:		
				// 結果判定
				if(resultCode == 0){
					// 署名値を取得する
					byte[] signature = data.getByteArrayExtra("signature");
					// The local byte array named signature hides the static field, so the Base64
					// text is stored through MainActivity.signature.
					if(signature != null){
						// Base64形式に変換する
						MainActivity.signature = android.support.v4.media.session.a_2.encodeBase64(signature);
						
						// エラーメッセージをリセットする
						MainActivity.resultCode = "0";

						//署名生成Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);

					}else{
						// エラーメッセージを設定する

						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_jpki_sign);

						//署名生成Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}
				}else{
					if(1 == resultCode){
						// ユーザキャンセル時の処理

						MainActivity.resultCode = "1";
						
						//署名生成Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);

					}else{
						// エラーメッセージを設定する from string.xml
						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_jpki_sign);
						
						//署名生成Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}
				}
				break;
		
			// The PIN entered in the returned data is forwarded unchanged with the sign command;
			// result 1 is reported as a cancel, and result 3 selects the locked-PIN message.
			case 10:
				// 認証用暗証番号入力結果判定
				if(jpkiIntent != null){
					// Success is judged by the "result" extra, so the numeric result code is
					// checked only when that flag is false.
					if(data.getBooleanExtra("result", false)){
						// 公的個人認証APIをインテントして、電子署名を取得する
						jpkiIntent.putExtra("command_type", 16781317);
						// 署名対象文字列を設定する
						if(hasCardId()){
							jpkiIntent.putExtra("message", MainActivity.messageText.getBytes());
						} else {
							jpkiIntent.putExtra("message", ((String) messageHolder.second).getBytes());
						}
						// 入力された暗証番号を設定する
						jpkiIntent.putExtra("password", data.getStringExtra("password"));
						// Returns to request 50, which expects both p_cert and signature in its
						// data.
						startActivityForResult(jpkiIntent, 50);
					}else if(1 == resultCode) {
						// ユーザキャンセル時の処理

						MainActivity.resultCode = "1";

						//公的個人認証Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);

					}else if(3 == resultCode){
						// 暗証番号ブロック中の表示

						MainActivity.resultCode = "2";
						// 暗証番号ブロック中のエラーメッセージを表示する
						errorMessage = getString(R.string.error_lock_pin);

						//公的個人認証Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}else{
						// エラーメッセージを設定する

						MainActivity.resultCode = "2";
						errorMessage = getString(R.string.error_intent);

						//公的個人認証Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}
				}
				break;
		
			case 50:		
				// 結果判定
				if(resultCode == 0){
					// 証明書と署名値をBase64形式に変換する
					certificate = android.support.v4.media.session.a_2.encodeBase64(data.getByteArrayExtra("p_cert"));
					// Both extras are encoded together and resultCode is set to "0" only after
					// both succeed.
					signature = android.support.v4.media.session.a_2.encodeBase64(data.getByteArrayExtra("signature"));

					// エラーメッセージをリセットする
					MainActivity.resultCode = "0";						

					//署名生成Activityを終了する
					jpkiIntent.putExtra("command_type", 16793602);
					startActivityForResult(jpkiIntent, 20);
				}else{
					if(1 == resultCode){
						// ユーザキャンセル時の処理

						MainActivity.resultCode = "1";
						
						// JPKIIntentActivityをクローズする
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}else{
						// エラーコードに応じたエラーメッセージを設定する
						MainActivity.resultCode = "2";
						// The jpki_code extra selects the message: E0062 and E0063 each have their
						// own text, and a missing code or any other code gets the generic signing
						// error.
						if(data.getStringExtra("jpki_code") == null){
							errorMessage = getString(R.string.error_jpki_sign);
						}else if(data.getStringExtra("jpki_code").equals("E0062")){
							errorMessage = getString(R.string.error_jpki_sign_e0062);
						}else if(data.getStringExtra("jpki_code").equals("E0063")){
							errorMessage = getString(R.string.error_jpki_sign_e0063);
						}else{
							errorMessage = getString(R.string.error_jpki_sign);
						}

						//署名生成Activityを終了する
						jpkiIntent.putExtra("command_type", 16793602);
						startActivityForResult(jpkiIntent, 20);
					}
				}
				break;
						
			// The final step of every card chain; the same hasCardId test as in request 1 decides
			// which page callback receives the stored result.
			case 20:
				// Cleared so the next flow in case 1 builds a fresh intent, and so a late case 0
				// or 10 result is ignored.
				jpkiIntent = null;
				if(hasCardId()){
					sendJpkiResult();
				} else {
					sendLoginCardResult();
				}
				break;
				
			case 60: {
				String qrData = data.getStringExtra("qrData");
				String title = data.getStringExtra("result");
				// エスケープが必要なデータは空にする
				String escapedQrData = MainActivity.escapeForJs(qrData);
				// Any QR text that escaping would change is replaced with an empty string instead
				// of being sent escaped; for example, abc passes through, but a'b is sent as ''.
				String qrArg = !escapedQrData.equals(qrData) ? "" : escapedQrData;
				String cardIdArg = "'" + MainActivity.escapeForJs(MainActivity.cardId) + "'";
				String titleArg = JpkiUtil.concat3("'", MainActivity.escapeForJs(title), "'");
				String qrDataArg = JpkiUtil.concat3("'", qrArg, "'");
				
				// The resulting call is Common.MK.readQRCodeOnResponse('cardId', 'title',
				// 'qrData');, run with evaluateJavascript, so no javascript: prefix is needed.
				String js = JpkiUtil.appendTwo(new StringBuilder("Common.MK.readQRCodeOnResponse(").append(cardIdArg).append(", ").append(titleArg).append(", "), qrDataArg, ");");
				webView.evaluateJavascript(js, new StringValueCallback(1));
				break;
			}
			case 70: {
        		String kenmenData = data.getStringExtra("result");
        		String name = data.getStringExtra("name");
        		String address = data.getStringExtra("address");
        		String birthDay = data.getStringExtra("birthday");
        		String sex = data.getStringExtra("sex");
        		String authCert = data.getStringExtra("authCert");
        		String publicHash = data.getStringExtra("hash");
        		
				// Each returned field is escaped and wrapped in single quotes so that it can be
				// placed directly into the JavaScript argument list.
				String cardIdArg = "'" + MainActivity.escapeForJs(MainActivity.cardId) + "'";
				kenmenData = "'" + MainActivity.escapeForJs(kenmenData) + "'";
				name = "'" + MainActivity.escapeForJs(name) + "'";
				address = "'" + MainActivity.escapeForJs(address) + "'";
				birthDay = "'" + MainActivity.escapeForJs(birthDay) + "'";
				sex = "'" + MainActivity.escapeForJs(sex) + "'";
				authCert = "'" + MainActivity.escapeForJs(authCert) + "'";
				publicHash = "'" + MainActivity.escapeForJs(publicHash) + "'";
					
				// The argument order is card id, result, name, address, birthday, sex, authCert
				// and hash.
				String js = "Common.MK.inputAssistKenmenOnResponse(" + cardIdArg + ", " + kenmenData + ", " 
						+  name + ", " +  address  + ", " + birthDay + ", " + sex + ", " +  authCert + ", " + publicHash + ");";
				webView.evaluateJavascript(js, new StringValueCallback(2));
	        	break;
			}
	        default:
	        	break;
		}
	}
	
	/**
	 * 設定ダイアログを閉じます
	 */
	public void onClick_Close(View v) {
		// Commits the switch value to bulkSetting, hides the dialog and swaps the WebView touch
		// listener back to TouchBlocker(1).
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_setting);
		TextView menuText = (TextView) this.findViewById(R.id.text_menu);
		Switch settingSwitch = (Switch) this.findViewById(R.id.switch_bulk_setting);
		bulkSetting = settingSwitch.isChecked();
		layout.setVisibility(View.INVISIBLE);
		menuText.setText(R.string.app_setting_menu_closed);
		menuText.setVisibility(View.INVISIBLE);
		settingSwitch.setVisibility(View.INVISIBLE);
		webView.setOnTouchListener(new TouchBlocker(1));
		
		// Only a real change reloads the page and saves the setting; the bulk URL also adds
		// bulk=1, and both URLs add TOPBtnON=1.
		if(bulkSettingSaved != bulkSetting) {
			String url;
			if(bulkSetting) {
				url = portalUrl(true) + "/mypage/MKCAS010/?TOPBtnON=1&bulk=1";
			} else {
				url = portalUrl(false) + "/mypage/MKCAS010/?TOPBtnON=1";
			}

			sharedWebView.loadUrl(url);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("Bulk setting", bulkSetting);
			// commit writes synchronously, so onCreate reads the new value the next time the
			// activity starts.
			editor.commit();
		}
	}
	
	/**
	 * 設定ダイアログで設定ボタン押下時に処理する
	 */
	public void onClick_Menu(View v) {
		TextView menuText = (TextView) this.findViewById(R.id.text_menu);
		Switch settingSwitch = (Switch) this.findViewById(R.id.switch_bulk_setting);
		// Toggles the switch and updates the menu label to match; the switch starts hidden each
		// time the dialog is opened.
		if(settingSwitch.getVisibility() == View.INVISIBLE) {
			menuText.setText(R.string.app_setting_menu_open);
			settingSwitch.setVisibility(View.VISIBLE);
		} else {
			menuText.setText(R.string.app_setting_menu_closed);
			settingSwitch.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 設定ダイアログを表示します
	 */
	public void onClick_Setting(View v) {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_setting);
		TextView menuText = (TextView) this.findViewById(R.id.text_menu);
		Switch settingSwitch = (Switch) this.findViewById(R.id.switch_bulk_setting);
		// Syncs the switch with the current setting before showing it, so a value left from an
		// earlier session does not carry over.
		settingSwitch.setChecked(bulkSetting);
		// Opening only happens from the hidden state, so a second tap while the dialog is showing
		// does not overwrite bulkSettingSaved.
		if(layout.getVisibility() == View.INVISIBLE) {
			LinearLayout layout2 = (LinearLayout) this.findViewById(R.id.layout_setting);
			TextView menuText2 = (TextView) this.findViewById(R.id.text_menu);
			Switch settingSwitch2 = (Switch) this.findViewById(R.id.switch_bulk_setting);
			bulkSettingSaved = bulkSetting;
			// The opposite of onClick_Close, which installs TouchBlocker(1) when the dialog is
			// closed.
			webView.setOnTouchListener(new TouchBlocker(0));
			layout2.setVisibility(View.VISIBLE);
			menuText2.setVisibility(View.VISIBLE);
			String url = webView.getUrl();
			
			// The menu entry is enabled only while the page is under the bulk portal's MKCAS010
			// path; elsewhere it is shown grayed out.
			if (webView.getUrl().startsWith(portalUrl(true) + "/mypage/MKCAS010/")) {
				menuText2.setEnabled(true);
				menuText2.setTextColor(Color.WHITE);
			} else {
				menuText2.setEnabled(false);
				menuText2.setTextColor(Color.GRAY);
			}
		}
	}
	
	/**
	 * Settings that affect WebView drawing have to be applied before the layout creates the
	 * WebView, and the deep link, if there is one, replaces the default page load.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebView webViewBeforeLayout = (WebView) findViewById(R.id.webview);
		
		// This must run before any WebView is created, so it comes before setContentView; without
		// it, saveScreenshot could capture only the part of the page that is on screen.
		WebView.enableSlowWholeDocumentDraw();
		setContentView(R.layout.activity_portal_main);

		sharedWebView = (WebView) findViewById(R.id.webview);
		webView = sharedWebView;

		WebSettings settings = sharedWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setTextZoom(100);

		sharedWebView.clearCache(true);
		sharedWebView.setWebChromeClient(new MultiWindowChromeClient(1));
		sharedWebView.setWebViewClient(new AppWebViewClient(MainActivity.this, 1));
		// Page scripts reach JsBridge under the name AndroidWebView, which is how the page starts
		// native work.
		sharedWebView.addJavascriptInterface(new JsBridge(MainActivity.this, MainActivity.this), "AndroidWebView");
		String ua = sharedWebView.getSettings().getUserAgentString();
		// The suffix is appended to the stock user agent so the server can recognise requests
		// coming from this app.
		sharedWebView.getSettings().setUserAgentString(ua + " START_APP_V004");

		// Every start clears all cookies and the cache, so no earlier session survives a new
		// launch.
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Must be read before the default URL is chosen below; defaults to true.
		bulkSetting = pref.getBoolean("Bulk setting", true);

		// AcceptAsyncTaskを開始します
		new AcceptAsyncTask(this).execute(new String[0]);

		// A deep link is loaded only if isMykeyHost accepts it; any other link closes the task
		// instead of loading an unknown site.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			String url = startIntent.getDataString();
			if (url != null) {
				if (isMykeyHost(url)) {
					sharedWebView.loadUrl(url);
				} else {
					finishAndRemoveTask();
				}
				// Returning here skips both the default page load and the window-insets listener
				// for launches that carry a URL.
				return;
			}
		}

		// The default page is the MKCAS010 path on the host selected by bulkSetting.
		String url;
		if(bulkSetting) {
			url = portalUrl(true) + "/mypage/MKCAS010/";
		} else {
			url = portalUrl(false) + "/mypage/MKCAS010/";
		}

		sharedWebView.loadUrl(url);
		WebView targetView = sharedWebView;
		ReviewFlowListener listener = new ReviewFlowListener();
	    targetView.setOnApplyWindowInsetsListener(listener);
	}
	
	/**
	 * Back first walks through the WebView history and leaves the activity to its default handling
	 * only when there is no earlier page.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && sharedWebView.canGoBack()) {
			sharedWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Applies the same host check as onCreate to links that arrive while the activity is already
	 * running.
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String url = intent.getDataString();
			 if (url != null) {
			    if (isMykeyHost(url)) {
			    	sharedWebView.loadUrl(url);
			    } else {
			    	finishAndRemoveTask();
			    }
			}
		 }
	}
	
	/**
	 * Request code 1 is the storage-permission request for a screenshot; an empty result array, as
	 * with a cancelled request, is treated as refused and reported as "3".
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveScreenshot();
			} else {
				sendScreenshotResult("3");
			}
		}
	}
	
	/**
	 * Reports the card flow to Common.MK.jpkiOnResponse through evaluateJavascript.
	 */
	public final void sendJpkiResult() {
		// コード 0 以外はエラー

		if(!"0".equals(resultCode)){
			// Clearing happens before the values are read below, so the page gets empty strings
			// for both unless the result is "0".
			certificate = "";
			signature = "";
		}
		// The locals hide the static fields, so every value is read through MainActivity; only the
		// card id goes through escapeForJs, while the other values are quoted without escaping.
		String cardId = "'" + MainActivity.escapeForJs(MainActivity.cardId) + "'";
		String resultCode = JpkiUtil.appendTwo(new StringBuilder("'"), MainActivity.resultCode, "'");
		String errorMessage = JpkiUtil.appendTwo(new StringBuilder("'"), MainActivity.errorMessage, "'");
		String certificate = JpkiUtil.appendTwo(new StringBuilder("'"), MainActivity.certificate, "'");
		String signature = JpkiUtil.appendTwo(new StringBuilder("'"), MainActivity.signature, "'");
		
		// The call has the form jpkiOnResponse('cardId', 'code', 'message', 'cert', 'signature');,
		// with the certificate and signature as Base64 text or empty.
		String js = JpkiUtil.appendTwo(new StringBuilder("javascript:Common.MK.jpkiOnResponse(").append(cardId).append(", ").append(resultCode)
				.append(", ").append(errorMessage).append(", ").append(certificate).append(", "), signature, ");");
		webView.evaluateJavascript(js, new StringValueCallback(3));
	}
}
