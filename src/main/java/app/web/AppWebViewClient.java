package app.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import jp.go.quatetor.mkpf.app.mkpfmypage.ConfirmActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.R;
import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;

import app.webbridge.BaseActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.MKCYJpkiMng;

/**
 * ConfirmActivity (kind 0) と MainActivity (それ以外) 用の WebViewClient。
 */
public final class AppWebViewClient extends WebViewClient {

    /**
     * Selects the owner type: 0 for ConfirmActivity, anything else for MainActivity; every handler
     * switches on it and casts owner to match.
     */
    public final int kind;
    /**
     * Activity the handlers cast and write state into; it is also the Context for the dialogs
     * built here.
     */
    public final BaseActivity owner;

    /**
     * @param c この WebViewClient を使う activity インスタンス。
     * @param k 0 なら ConfirmActivity、それ以外なら MainActivity 用。
     */
    public AppWebViewClient(final BaseActivity c, final int k) { owner = c; kind = k; }

    /**
     * Webコンテンツ取得中の現状確認処理。
     *
     */
    @Override public void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);
        switch (kind) {
            case 0:
                ((ConfirmActivity) owner).javascriptWebView = view;    //webView保持（setHttpAuthUsernamePasswordメソッドを利用するために保持）
                // Returns without looking at the URL, so ConfirmActivity pages never start the
                // card-login flow.
                return;
            default: {
                MainActivity that = (MainActivity) owner;
                that.webView = view;
                // pendingUrl is the page URL currently shown in the WebView, which can differ from
                // url, the resource being loaded now.
                that.pendingUrl = that.webView.getUrl();

                // 現在のページを確認する。
                final Uri uri = Uri.parse(url);
                if (url.startsWith("https://android_action")) {
                    if (uri.getQuery() != null) {
                        that.messageHolder.first = uri.getQueryParameter("cmd");
                        that.messageHolder.second = uri.getQueryParameter("sign");
                        if ("logincard".equals(that.messageHolder.first) && that.messageHolder.second != null) {
                            that.cardStep = 3; // カードログイン要求
                        } else {
                            // 対象画面以外
                            that.cardStep = 99;
                        }
                    } else {
                        // 対象画面以外
                        that.cardStep = 99;
                    }
                } else { // 通常のページ
                    that.cardStep = 1;
                }

                // cardStep 1 leaves loading alone, 3 starts card login, and 99 only stops the
                // load.
                if (that.cardStep == 1) {
                    return;
                } else if (that.cardStep == 3) {
                    // カードログイン要求
                    that.webView.stopLoading();
                    // The static result fields are cleared first so that values from an earlier
                    // attempt are not left in them.
                    MainActivity.resultCode = "";
                    MainActivity.errorMessage = "";
                    MainActivity.certificate = "";
                    MainActivity.signature = "";

                    // Intent生成
                    if (that.jpkiIntent == null) {
                        // The returned instance is discarded; the call is made only when the
                        // intent is first built.
                        MKCYJpkiMng.getInstance();
                        // The intent is built once and cached on the activity; a failed launch
                        // clears it so the next request rebuilds it.
                        that.jpkiIntent = new Intent("android.intent.action.SEND");
                        // setAction replaces the action given to the constructor, so the intent's
                        // action ends up as this category string.
                        that.jpkiIntent.setAction("android.intent.category.LAUNCHER");
                        // setClassName makes the intent explicit, naming the target package and
                        // activity.
                        that.jpkiIntent.setClassName("jp.go.quatetor.mkpf.mkpfmypage",
                                "jp.go.pelvevo.mobile.intent.JPKIIntentActivity");
                    }

                    // The command extra is put on every launch, including when the cached intent
                    // is reused.
                    that.jpkiIntent.putExtra("command_type", 16793601);
                    // 念のため初期化
                    MainActivity.cardId = "";
                    try {
                        // Request code 10 marks this launch when its result returns to
                        // MainActivity.
                        that.startActivityForResult(that.jpkiIntent, 10);
                    } catch (Exception e) {
                        // If the launch throws, for example when no activity matches the intent,
                        // result code 2 and the error_intent string are reported at once through
                        // sendLoginCardResult.
                        that.jpkiIntent = null;
                        MainActivity.resultCode = "2";
                        MainActivity.errorMessage = that.getString(R.string.error_intent);
                        that.sendLoginCardResult();
                    }
                    return;
                } else {
                    // cardStep 99: android_action URLs that are not a complete card-login request
                    // are stopped with nothing else done.
                    that.webView.stopLoading();
                    return;
                }
            }
        }
    }

    /**
     * プロキシの HTTP 認証要求を処理する。
     */
    @Override public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // Both branches run the same steps against their own activity; they differ only in the
        // kind passed to the dialog listeners, which decides which WebView stores remembered
        // credentials.
        switch (kind) {
            case 0: {
                final ConfirmActivity that = (ConfirmActivity) owner;
                // 直前に認証情報を送った場合は今回の要求を取り消す
                if (that.active) {
                    // プロキシが設定されていなければ取り消す
                    if (System.getProperty("http.proxyHost") != null) {
                        String authUsername = null;
                        String authPassword = null;
                        // 保存済みの認証情報を取得
                        if (handler.useHttpAuthUsernamePassword() && view != null) {
                            // Saved credentials for this host and realm are read only when the
                            // handler allows it; a result whose length is not 2 is ignored.
                            String[] up = view.getHttpAuthUsernamePassword(host, realm);
                            if (up != null && up.length == 2) {
                                authUsername = up[0];
                                authPassword = up[1];
                            }
                        }
                        // システムプロパティのプロキシ認証情報を優先
                        if (System.getProperty("http.proxyUser") != null && System.getProperty("http.proxyPassword") != null) {
                            // Proxy credentials from system properties override saved ones, but
                            // only when both user and password are set.
                            authUsername = System.getProperty("http.proxyUser");
                            authPassword = System.getProperty("http.proxyPassword");
                        }

                        // 認証情報がある場合
                        if (authUsername != null && authPassword != null) {
                            // username、passwordを指定
                            handler.proceed(authUsername, authPassword);
                            // Clearing active makes the next auth request be cancelled, and that
                            // cancellation sets active back to true.
                            that.active = false;
                        } else {
                            // 認証ダイヤログ表示
                            final LayoutInflater factory = (LayoutInflater)
                                    that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The inflated view holds username_edit, password_edit and
                            // remember_password, which HttpAuthLoginListener reads back.
                            final View textEntryView = factory.inflate(
                                    R.layout.alert_dialog_text_entry, null);
                            final AlertDialog.Builder adb = new AlertDialog.Builder(that);
                            adb.setView(textEntryView);
                            adb.setTitle("プロキシ認証");
                            // When http.proxyPort is unset, string concatenation shows it as null,
                            // e.g. host:null.
                            final String proxyStr = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
                            adb.setMessage("プロキシの認証が必要です。\n" + proxyStr);
                            // Not cancelable, so the dialog closes only through OK, which
                            // proceeds, or Cancel, which cancels the handler.
                            adb.setCancelable(false);
                            adb.setPositiveButton("ＯＫ", new HttpAuthLoginListener(that, textEntryView, host, realm, handler, 0));
                            adb.setNegativeButton("キャンセル", new HttpAuthCancelListener(handler, 0));
                            final Dialog aDialog = adb.create();
                            final EditText et01 = (EditText) textEntryView.findViewById(R.id.username_edit);
                            // Makes the soft keyboard show once the username field gains focus.
                            et01.setOnFocusChangeListener(new SoftInputFocusListener(aDialog, 0));
                    /*アラートダイアログを表示します。*/
                            aDialog.show();
                        }
                    } else {
                        // Without an http.proxyHost system property the request is cancelled and
                        // active stays true.
                        handler.cancel();
                    }
                } else {
                    // active was false, so credentials were just sent: this challenge is cancelled
                    // and the flag set again for the next one.
                    handler.cancel();
                    that.active = true;
                }
                return;
            }
            default: {
                // Same flow as kind 0, with MainActivity as owner and kind 1 passed to the
                // listeners.
                final MainActivity that = (MainActivity) owner;
                if (that.active) {
                    // プロキシが設定されていなければ取り消す
                    if (System.getProperty("http.proxyHost") != null) {
                        String authUsername = null;
                        String authPassword = null;
                        // 保存済みの認証情報を取得
                        if (handler.useHttpAuthUsernamePassword() && view != null) {

                            String[] up = view.getHttpAuthUsernamePassword(host, realm);

                            if (up != null && up.length == 2) {
                                authUsername = up[0];
                                authPassword = up[1];
                            }
                        }
                        // システムプロパティのプロキシ認証情報を優先
                        if (System.getProperty("http.proxyUser") != null && System.getProperty("http.proxyPassword") != null) {
                            authUsername = System.getProperty("http.proxyUser");
                            authPassword = System.getProperty("http.proxyPassword");
                        }

                        // 認証情報がある場合
                        if (authUsername != null && authPassword != null) {
                            // username、passwordを指定
                            handler.proceed(authUsername, authPassword);
                            that.active = false;
                        } else {
                            // 認証ダイヤログ表示
                            final LayoutInflater factory = (LayoutInflater)
                                    that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View textEntryView = factory.inflate(
                                    R.layout.alert_dialog_text_entry, null);
                            final AlertDialog.Builder adb = new AlertDialog.Builder(that);
                            adb.setView(textEntryView);
                            adb.setTitle("プロキシ認証");
                            final String proxyStr = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
                            adb.setMessage("プロキシの認証が必要です。\n" + proxyStr);
                            adb.setCancelable(false);
                            // Kind 1 makes the login listener store remembered credentials on
                            // MainActivity.webView.
                            adb.setPositiveButton("ＯＫ", new HttpAuthLoginListener(that, textEntryView, host, realm, handler, 1));
                            adb.setNegativeButton("キャンセル", new HttpAuthCancelListener(handler, 1));
                            final Dialog aDialog = adb.create();
                            final EditText et01 = (EditText) textEntryView.findViewById(R.id.username_edit);
                            et01.setOnFocusChangeListener(new SoftInputFocusListener(aDialog, 1));
                    /*アラートダイアログを表示します。*/
                            aDialog.show();
                        }
                    } else {
                        handler.cancel();
                    }
                } else {
                    handler.cancel();
                    that.active = true;
                }
            }
        }
    }

    /**
     * SSL エラー時、初回はエラーダイアログを表示し、以後は要求を取り消す。
     */
    @Override public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        switch (kind) {
            case 0: {
                // initialized works as a one-shot flag: the first SSL error shows the dialog and
                // clears it, and every later error while it stays false is cancelled directly.
                if (ConfirmActivity.initialized) {
                    final AlertDialog.Builder adb = new AlertDialog.Builder((ConfirmActivity) owner);
                    adb.setTitle("エラー");
                    adb.setMessage("お使いの端末では、本機能を利用できません。\nGooglePlayストアへアクセスし、最新版のWebViewをインストールし、再度実行してください。");
                    adb.setCancelable(false);
                    // The OK button cancels too, so both paths cancel and proceed is never called.
                    adb.setPositiveButton("ＯＫ", new SslCancelListener(handler, 0));
                    adb.create().show();
                    // Static, so the flag is shared by all ConfirmActivity instances, not only
                    // this client's owner.
                    ConfirmActivity.initialized = false;
                } else {
                    handler.cancel();
                }
                return;
            }
            default: {
                // Same one-shot handling for MainActivity, using its static startupFlag.
                if (MainActivity.startupFlag) {
                    final AlertDialog.Builder adb = new AlertDialog.Builder((MainActivity) owner);
                    adb.setTitle("エラー");
                    adb.setMessage("お使いの端末では、本機能を利用できません。\nGooglePlayストアへアクセスし、最新版のWebViewをインストールし、再度実行してください。");
                    adb.setCancelable(false);
                    adb.setPositiveButton("ＯＫ", new SslCancelListener(handler, 1));
                    adb.create().show();
                    MainActivity.startupFlag = false;
                } else {
                    handler.cancel();
                }
                return;
            }
        }
    }
}
