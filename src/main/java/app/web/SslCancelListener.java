/*
 * Cancels the pending SSL error request when the error dialog's button is pressed, so the failing
 * load does not continue; both kind branches call cancel.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * AlertDialog ウィンドウにおける キャンセルボタンの Listener
 */
public final class SslCancelListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final SslErrorHandler theHandler;

	public SslCancelListener(final SslErrorHandler h, final int k) { theHandler = h; kind = k; }

	@Override public void onClick(final DialogInterface dialog, final int which) {
		switch (kind) {
			case 0: theHandler.cancel(); return;
			default: theHandler.cancel(); return;
		}
	}
}
