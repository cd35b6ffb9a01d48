/*
 * Shows the PC link menu and routes its buttons: one opens the Bluetooth link screen, one the
 * setup check screen, one opens online help, and one closes the menu. Button listeners are wired
 * from the entries that BtStateMapper.values(2) returns. Back closes the menu with no transition
 * and code -1.
 */
package jp.go.pelvevo.mobile.pclink;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import enums.BtStateMapper;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;

public class PcLinkMenuActivity extends JpkiBaseActivity {
    
    public PcLinkMenuActivity() {
        super(R.string.pclink_menu_title, 6);
    }
    
    @Override
    public final void onContentReady() {
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::initListener: start");
        
        // Each entry must be 1 or 2: 1 wires bntSetupPcLink and 2 wires bntConnectWithBt, while
        // any other value throws NullPointerException out of onContentReady.
        for (int menuItem : BtStateMapper.values(2)) {
            
            // Map each menu entry to its button view
            int buttonId;
            if (menuItem != 1) {
                if (menuItem != 2) {
                    throw new NullPointerException();
                }
                buttonId = R.id.bntConnectWithBt;
            } else {
                buttonId = R.id.bntSetupPcLink;
            }
            
            View button = findViewById(buttonId);
            button.setOnClickListener(this);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::initListener: end");
    }
    
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        
        int keyCode = JpkiUtil.getKeyCodeLogged(
                "PcLinkMenuActivity::dispatchKeyEvent: start", keyEvent);
        JpkiUtil.logInt("PcLinkMenuActivity::dispatchKeyEvent: keyCode :",
                keyCode, JpkiProgressDialog.getInstance(), 3);
        
        // Consumes only the release of the back key and closes with no transition and code -1, the
        // same way app_information_button closes the menu in onClick.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            
            finishActivity(TransitionType.NONE, -1);
            JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::dispatchKeyEvent: end");
            return true;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(keyEvent);
    }
    
    @Override
    public void onClick(View view) {
        
        super.onClick(view);
        
        int viewId = JpkiUtil.getViewId(view,
                "PcLinkMenuActivity::onClick: start");
        JpkiUtil.logInt("PcLinkMenuActivity::onClick view ID : ", viewId,
                JpkiProgressDialog.getInstance(), 3);
        
        // Both child screens open with the UP transition and close themselves with DOWN; -1 is
        // passed as the code either way.
        if (viewId == R.id.bntConnectWithBt) {
            moveNextActivity(PcLinkActivity.class, TransitionType.UP, -1);
        } else if (viewId == R.id.bntSetupPcLink) {
            moveNextActivity(PcLinkSetupActivity.class, TransitionType.UP, -1);
        } else if (viewId == R.id.app_information_button) {
            finishActivity(TransitionType.NONE, -1);
        } else if (viewId == R.id.help_button) {
            openOnlineHelp("pc_connect");
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::onClick: end");
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::onCreate: start");
        
        setContentView(R.layout.activity_pclink_menu);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkMenuActivity::onCreate: end");
    }
}
