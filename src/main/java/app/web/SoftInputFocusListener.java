package app.web;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;

import app.dialog.BaseDialog;

/**
 * フォーカス取得時にダイアログのソフトキーボードを表示する OnFocusChangeListener 。
 * kind が 0, 1 以外のときは SearchView のフォーカスリスナーへ転送する。
 */
public final class SoftInputFocusListener implements View.OnFocusChangeListener {
	public final int kind;
	public final KeyEvent.Callback target;
	public SoftInputFocusListener(final KeyEvent.Callback tgt, int k) { super(); target = tgt; kind = k; }
	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		switch (kind) {
			// Kinds 0 and 1 need a BaseDialog target and act only when focus is gained. Losing
			// focus leaves the soft input mode unchanged.
			case 0:
				if (hasFocus) {
					((BaseDialog) target).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				return;
			case 1:
				if (hasFocus) {
					((BaseDialog) target).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				return;
			default: {
				// Forwards to the SearchView's own query focus listener, if one is set.
				SearchView sv = (SearchView) target;
				View.OnFocusChangeListener listener = sv.mOnQueryTextFocusChangeListener;
				if (listener != null) {
					listener.onFocusChange(sv, hasFocus);
				}
				return;
			}
		}
	}
}
