// Library-only part of app.web.SoftInputFocusListener, kept out of the build (README, "Files kept out of the build"):
// the default branch of onFocusChange is appcompat's SearchView focus forwarding, merged by R8. Moved here verbatim.
package app.web;

import android.view.View;

import androidx.appcompat.widget.SearchView;

public final class SoftInputFocusListener {
	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		switch (kind) {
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
