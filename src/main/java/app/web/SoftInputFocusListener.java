package app.web;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import android.app.Dialog;

/**
 * フォーカス取得時にダイアログのソフトキーボードを表示する OnFocusChangeListener 。
 */
public final class SoftInputFocusListener implements View.OnFocusChangeListener {
	public final int kind;
	public final KeyEvent.Callback target;
	public SoftInputFocusListener(final KeyEvent.Callback tgt, int k) { super(); target = tgt; kind = k; }
	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		switch (kind) {
			// Kinds 0 and 1 need a Dialog target and act only when focus is gained. Losing
			// focus leaves the soft input mode unchanged.
			case 0:
				if (hasFocus) {
					((Dialog) target).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				return;
			case 1:
				if (hasFocus) {
					((Dialog) target).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				return;
		}
	}
}
