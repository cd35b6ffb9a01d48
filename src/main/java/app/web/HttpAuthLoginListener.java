/*
 * Completes a pending HTTP auth request from the dialog's OK button: it reads username and
 * password from the inflated dialog view, stores them on the owner's WebView when the remember box
 * is checked, then proceeds the handler with them. kind 0 casts the activity to ConfirmActivity
 * and uses its javascriptWebView; any other kind casts it to MainActivity and uses its webView.
 */
package app.web;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.go.quatetor.mkpf.app.mkpfmypage.ConfirmActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.R;
import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;

import app.webbridge.BaseActivity;

/**
 * AlertDialog ウィンドウにおける ログインボタンの Listener
 */
public final class HttpAuthLoginListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final BaseActivity activity;
	public final View view;
	public final String host;
	public final String realm;
	public final HttpAuthHandler handler;

	public HttpAuthLoginListener(final BaseActivity a, final View v, final String h, final String r, final HttpAuthHandler hd, final int k) {
		activity = a; view = v; host = h; realm = r; handler = hd; kind = k;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		switch (kind) {
			case 0: {
				final EditText userNameEdit = view.findViewById(R.id.username_edit);
				final EditText passwordEdit = view.findViewById(R.id.password_edit);
				final CheckBox remember = view.findViewById(R.id.remember_password);
				final String userName = userNameEdit.getText().toString();
				final String password = passwordEdit.getText().toString();
				// Stored credentials are what AppWebViewClient later reads with
				// getHttpAuthUsernamePassword for the same host and realm.
				if (remember.isChecked()) {
					((ConfirmActivity) activity).javascriptWebView.setHttpAuthUsernamePassword(host, realm, userName, password);
				}
				// Empty fields are passed on as empty strings; nothing is checked before
				// proceeding.
				handler.proceed(userName, password);
				break;
			}
			default: {
				final EditText userNameEdit = view.findViewById(R.id.username_edit);
				final EditText passwordEdit = view.findViewById(R.id.password_edit);
				final CheckBox remember = view.findViewById(R.id.remember_password);
				final String userName = userNameEdit.getText().toString();
				final String password = passwordEdit.getText().toString();
				if (remember.isChecked()) {
					((MainActivity) activity).webView.setHttpAuthUsernamePassword(host, realm, userName, password);
				}
				handler.proceed(userName, password);
			}
		}
	}
}
