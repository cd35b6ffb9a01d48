/*
 * Dialog key listener that returns true only for the back key (0x4, KeyEvent.KEYCODE_BACK), so the
 * dialog treats that key as consumed and lets every other key pass through. Mode 0 decides without
 * logging. Any other mode gives the same result but also logs a start line, the key code and an
 * end line.
 */
package app.nfc;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.log.JpkiProgressDialog;

/**
 * OnKeyListener that consumes the back key.
 */
public final class KeyDismissListener implements DialogInterface.OnKeyListener {

    public final int mode;

    public KeyDismissListener(int mode) {
        this.mode = mode;
    }

	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		boolean dismiss;
		switch(mode) {
        case 0:
        	dismiss=keyCode == 0x4;
        	break;
        default:
        	JpkiUtil.logAndGetLogger("JPKIProgressDialog::onKey: start").logVerbose("JPKIProgressDialog::onKey keyCode :" + keyCode);
        	if (keyCode != 0x4)
        	{
        		JpkiProgressDialog.getInstance().logVerbose("JPKIProgressDialog::onKey: end");
        		dismiss = false;
        	} 
        	else 
        	{
        		JpkiProgressDialog.getInstance().logVerbose("JPKIProgressDialog::onKey: end");
        		dismiss = true;
        	}
    	}
        return dismiss;
	}
}
