/*
 * Runs the screen that links the device to a PC over Bluetooth through the shared BtServer.
 * onStart keeps the screen on and starts the server only when its state is 1; otherwise it just
 * shows a message for the current state. onStop lets the screen sleep again and shuts the server
 * down unless its state is 3 or 4. getPcLinkState turns a server state into a display state, and
 * updatePcLinkStateMessage shows that state on the UI thread. Back, Cancel and the close button
 * shut the server down and close downward with code -1, while results from child activities either
 * refresh the message or close the screen.
 */
package jp.go.pelvevo.mobile.pclink;

import app.nfc.JpkiUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.bluetooth.BtServer;

import enums.BtStateMapper;

import task.UiUpdateRunnable;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

public class PcLinkActivity extends JpkiBaseActivity {
    
    public PcLinkActivity() {
        super(R.string.pclink_title, 3);
    }
    
    /**
     * Maps a BtServer state to the display state used by updatePcLinkStateMessage, by the ordinal
     * BtStateMapper gives: ordinal 4 gives 1, 5 gives 3, 6 gives 4, and any other ordinal keeps
     * the default 2. For example, a state whose ordinal is 5 returns 3.
     */
    public static int getPcLinkState(final int btState) {
        
        JpkiUtil.logAndGetLogger("PcLinkActivity::getPcLinkStateFromBTState: start")
                .logInfo("state :".concat(JpkiUtil.stateName(btState)), 3);
        
        int connectionState = 2;
        switch (BtStateMapper.ordinal(btState)) {
        case 4:
            
            connectionState = 1;
            break;
            
        case 5:
            
            connectionState = 3;
            break;
            
        case 6:
            
            connectionState = 4;
            break;
            
        default:
            
            break;
        }
        
        JpkiProgressDialog.getInstance().logInfo(
                "return :".concat(JpkiUtil.connectionStateName(connectionState)), 3);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::getPcLinkStateFromBTState: end");
        return connectionState;
    }
    
    @Override
    public final void onContentReady() {
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::initListener: start");
        
        final View cancelButton = findViewById(R.id.buttonPcLinkCancel);
        cancelButton.setOnClickListener(this);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::initListener: end");
    }
    
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        
        final int keyCode = JpkiUtil.getKeyCodeLogged(
                "PcLinkActivity::dispatchKeyEvent: start", keyEvent);
        JpkiUtil.logInt("PcLinkActivity::dispatchKeyEvent: keyCode :", keyCode,
                JpkiProgressDialog.getInstance(), 3);
        
        // The server is shut down first and the screen then closes downward with code -1; onClick
        // does the same for Cancel and the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            
            BtServer.getInstance().shutdownServer();
            
            finishActivity(TransitionType.DOWN, -1);
            JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::dispatchKeyEvent: end");
            return true;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(keyEvent);
    }
    
    /**
     * Can be called from any thread: the update is wrapped in a UiUpdateRunnable and posted
     * through runOnUiThread, which runs it at once when already on the UI thread.
     */
    public final void updatePcLinkStateMessage(final int pcLinkState) {
        
        JpkiUtil.logAndGetLogger("PcLinkActivity::updatePCLinkStateMessage: start")
                .logInfo("PcLinkActivity::updatePCLinkStateMessage: state :"
                        + JpkiUtil.connectionStateName(pcLinkState)
                        + ", stringID :"
                        + JpkiUtil.getTitleResId(pcLinkState), 3);
        
        runOnUiThread(new UiUpdateRunnable(this, pcLinkState));
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::updatePCLinkStateMessage: end");
    }
    
    @Override
    public final void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        JpkiUtil.logAndGetLogger("PcLinkActivity::onActivityResult: start")
                .logInfo("activityResult resultCode :"
                        + String.valueOf(resultCode) + ", requestCode :"
                        + String.valueOf(requestCode), 3);
        
        // A cancelled child result either ends the link or refreshes the message from the current
        // server state; any other result code closes this screen, passing that code on, and shuts
        // the server down.
        if (resultCode == Activity.RESULT_CANCELED) {
            
            final int btState = BtServer.getInstance().state;
            JpkiProgressDialog.getInstance().logInfo(
                    "BTState :".concat(JpkiUtil.stateName(btState)), 3);
            
            // State 1 is the same state in which onStart starts the server; here the screen
            // finishes and the server shuts down, and the message update below still runs
            // afterwards.
            if (btState == 1) {
                
                finishActivity(TransitionType.DOWN, -1);
                BtServer.getInstance().shutdownServer();
            }
            
            final int pcLinkState = PcLinkActivity.getPcLinkState(btState);
            JpkiProgressDialog.getInstance().logInfo(
                    "PCLinkState :".concat(JpkiUtil.connectionStateName(pcLinkState)), 3);
            
            updatePcLinkStateMessage(pcLinkState);
        } else {
            
            finishActivity(TransitionType.DOWN, resultCode);
            BtServer.getInstance().shutdownServer();
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onActivityResult: end");
    }
    
    @Override
    public void onClick(View view) {
        
        super.onClick(view);
        
        final int viewId = JpkiUtil.getViewId(view,
                "PcLinkActivity::onClick: start");
        JpkiUtil.logInt("PcLinkActivity::onClick view ID :", viewId,
                JpkiProgressDialog.getInstance(), 3);
        
        if (viewId == R.id.buttonPcLinkCancel || viewId == R.id.destroy_log_button) {
            
            BtServer.getInstance().shutdownServer();
            
            finishActivity(TransitionType.DOWN, -1);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onClick: end");
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onCreate: start");
        
        setContentView(R.layout.activity_pclink);
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onCreate: end");
    }
    
    @Override
    public final void onStart() {
        
        super.onStart();
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onStart: start");
        
        // スクリーンのスリープを禁止にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        BtServer btServer = BtServer.getInstance();
        int btState = btServer.state;
        
        // Any state other than 1 means the server is not started again and the screen only shows
        // the matching message, for example when the server is still in state 3 or 4, which onStop
        // leaves running.
        if (btState != 1) {
            
            final int pcLinkState = PcLinkActivity.getPcLinkState(btState);
            updatePcLinkStateMessage(pcLinkState);
            
            JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onStart: end");
            return;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("BTServer::startServer: start");
        boolean serverStartResult = true;
        // A JpkiException from startServer is shown in an error dialog and the server is shut
        // down, so serverStartResult becomes false and display state 4 is shown instead of 2.
        try {
            btServer.startServer();
        } catch (JpkiException e) {
            JpkiBaseActivity.showErrorDialog(e);
            btServer.shutdownServer();
            serverStartResult = false;
        }
        JpkiUtil.logBoolAndMessage("BTServer::startServer: return : ",
                serverStartResult, JpkiProgressDialog.getInstance(), 3,
                "BTServer::startServer: end");
        
        if (serverStartResult) {
            
            updatePcLinkStateMessage(2);
        } else {
            
            updatePcLinkStateMessage(4);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onStart: end");
    }
    
    @Override
    public final void onStop() {
        
        super.onStop();
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onStop: start");
        
        // スクリーンのスリープを許可にする
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        final BtServer btServer = BtServer.getInstance();
        // Only states 3 and 4 keep the server running past onStop; every other state shuts it down
        // when the screen stops.
        if (btServer.state != 3
                && btServer.state != 4) {
            
            btServer.shutdownServer();
        }
        
        JpkiProgressDialog.getInstance().logVerbose("PcLinkActivity::onStop: end");
    }
}
