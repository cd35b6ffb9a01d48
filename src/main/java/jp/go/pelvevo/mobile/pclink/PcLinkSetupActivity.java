/*
 * Shows whether the device is ready for PC linking. onCreate checks Bluetooth and then NFC once,
 * and picks a message and icon for the first requirement that is off. With both on it shows the
 * completion text with a check icon; otherwise it shows a caution icon with the matching text. The
 * bntSettei button, the close button and back all close the screen downward with code -1.
 */
package jp.go.pelvevo.mobile.pclink;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.bluetooth.BtServer;

import app.smartcard.CardReader;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;

public class PcLinkSetupActivity extends JpkiBaseActivity {
    
    public PcLinkSetupActivity() {
        super(R.string.pclink_setup_title, 3);
    }
    
    @Override
    public final void onContentReady() {
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::initListener: start");
        
        // Only bntSettei is wired here; onClick closes the screen for it and for
        // destroy_log_button alike.
        final View cancelButton = findViewById(R.id.bntSettei);
        cancelButton.setOnClickListener(this);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::initListener: end");
    }
    
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        
        int keyCode = JpkiUtil.getKeyCodeLogged(
                "PcLinkSetupActivity::dispatchKeyEvent: start", keyEvent);
        JpkiUtil.logInt("PcLinkSetupActivity::dispatchKeyEvent: keyCode :",
                keyCode, JpkiProgressDialog.getInstance(), 3);
        
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            
            finishActivity(TransitionType.DOWN, -1);
            JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::dispatchKeyEvent: end");
            return true;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(keyEvent);
    }
    
    @Override
    public void onClick(View view) {
        
        super.onClick(view);
        
        int viewId = JpkiUtil.getViewId(view,
                "PcLinkSetupActivity::onClick: start");
        JpkiUtil.logInt("PcLinkSetupActivity::onClick view ID : ", viewId,
                JpkiProgressDialog.getInstance(), 3);
        
        if (viewId == R.id.bntSettei || viewId == R.id.destroy_log_button) {
            
            finishActivity(TransitionType.DOWN, -1);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::onClick: end");
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::onCreate: start");
        
        setContentView(R.layout.activity_pclink_setup);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::checkSetting: start");
        
        TextView message = (TextView) findViewById(R.id.textView_settingMessage);
        ImageView icon = (ImageView) findViewById(R.id.imageView_settingIcon);
        
        // The caution icon is the default and is replaced only when both checks pass, so the two
        // failure branches share it.
        int imageID = R.drawable.icon_caution;
        int textID;
        
        BtServer btServer = BtServer.getInstance();
        // Bluetooth is checked first, so with both off the Bluetooth message wins; with Bluetooth
        // on and NFC off the screen shows pclink_setting_nfc_off with the caution icon.
        if (!btServer.isBluetoothEnabled()) {
            textID = R.string.pclink_setting_bluetooth_off;
        } else if (!CardReader.instance.isNfcEnabled()) {
            textID = R.string.pclink_setting_nfc_off;
        } else {
            textID = R.string.pclink_setting_complete;
            imageID = R.drawable.icon_chk;
        }
        
        // The inner call logs textID and returns the logger that the outer call then uses to log
        // imageID.
        JpkiUtil.logInt("PcLinkSetupActivity::checkSetting: imageID :", imageID,
                JpkiUtil.logAndGet("PcLinkSetupActivity::checkSetting: textID :",
                        textID, JpkiProgressDialog.getInstance(), 3), 3);
        
        // The message reflects the settings at creation time and is not rechecked while the screen
        // stays open.
        message.setText(textID);
        icon.setImageResource(imageID);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::checkSetting: end");
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkSetupActivity::onCreate: end");
    }
}
