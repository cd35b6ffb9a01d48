package task;

import android.widget.TextView;

import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.pclink.PcLinkActivity;

/**
 * Shows the message of a PC link state (1 CONNECTED, 2 STANDBY, 3 DISCONNECTING, 4 ERROR) on the
 * PC link screen; PcLinkActivity.updatePcLinkStateMessage posts it to the UI thread.
 */
public final class UiUpdateRunnable implements Runnable {
    private final PcLinkActivity activity;
    private final int pcLinkState;

    public UiUpdateRunnable(PcLinkActivity activity, int pcLinkState) {
        this.activity = activity;
        this.pcLinkState = pcLinkState;
    }

    @Override
    public void run() {
        TextView message = (TextView) activity.findViewById(R.id.textView_pcLinkStateMessage);
        message.setText(JpkiUtil.getTitleResId(pcLinkState));
    }
}
