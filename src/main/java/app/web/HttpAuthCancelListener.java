/*
 * Cancels the pending HTTP auth request when the dialog's negative button is pressed; both kind
 * branches call cancel.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

/**
 * AlertDialog ウィンドウにおける キャンセルボタンの Listener
 */
public final class HttpAuthCancelListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final HttpAuthHandler theHandler;

	public HttpAuthCancelListener(final HttpAuthHandler h, final int k) { theHandler = h; kind = k; }

	@Override public void onClick(final DialogInterface dialog, final int which) {
		switch (kind) {
			case 0: theHandler.cancel(); return;
			default: theHandler.cancel(); return;
		}
	}
}
