/*
 * Entry screen for the revoke procedure. It registers the bottom and cancel buttons, moves forward
 * to ICCardSetOrderActivity, and closes itself in three cases: the back key, the app-information
 * button, or any result code of 0 arriving in onActivityResult. The cancel button only raises a
 * confirmation dialog with request code 9. Nothing here checks that code specifically, so the
 * screen closes after the dialog only if its result arrives with code 0.
 */
package jp.go.pelvevo.mobile.revoke;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import jp.go.pelvevo.mobile.R;

public class RevokeStartActivity
  extends JpkiBaseActivity
{
  public RevokeStartActivity()
  {
    super(R.string.revoke_start_title, 6);
  }
  
  @Override
  public final void onContentReady()
  {
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::initListener: start");
    findViewById(R.id.button_bottom).setOnClickListener(this);
    findViewById(R.id.button_cancel).setOnClickListener(this);
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::initListener: end");
  }
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    int keyCode = JpkiUtil.getKeyCodeLogged("RevokeStartActivity::dispatchKeyEvent: start", event);
    JpkiUtil.logInt("RevokeStartActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3);
    // Back key released: leave this screen
    if ((keyCode == 4) && (event.getAction() == 1))
    {
      // Returning true consumes the release, so super.dispatchKeyEvent does not also handle it.
      // Key-down events and all other keys pass through to the base class.
      finishActivity(TransitionType.NONE, 0);
      JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::dispatchKeyEvent: end");
      return true;
    }
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::dispatchKeyEvent: end");
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    JpkiUtil.logAndGetLogger("RevokeStartActivity::onActivityResult: start").logInfo("activityResult resultCode :" + resultCode + ", requestCode :" + requestCode, 3);
    // A result code of 0 closes this screen whatever the request code, so a 0 from the started
    // screen or from the cancel dialog closes this entry screen as well. Any other result code
    // leaves it open.
    if (resultCode == 0) {
      finishActivity(TransitionType.NONE, 0);
    }
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::onActivityResult: end");
  }
  
  @Override
  public void onClick(View view)
  {
    super.onClick(view);
    int viewId = JpkiUtil.getViewId(view, "RevokeStartActivity::onClick: start");
    JpkiUtil.logInt("RevokeStartActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);
    TransitionType transitionType = TransitionType.NONE;
    // View ids not matched below fall through to the closing log line with no action.
    if (viewId == R.id.button_bottom) {
      // This screen is not finished when moving on. If the started screen later reports result
      // code 0, onActivityResult closes it.
      moveNextActivity(ICCardSetOrderActivity.class, transitionType, 1);
    } else if (viewId == R.id.button_cancel) {
      // Only a dialog is shown here. Closing depends on the dialog's result reaching
      // onActivityResult with code 0.
      CommonDialogFragment.newInstance(getString(R.string.dialog_stop_procedure), 9).show(getFragmentManager(), "CANCEL");
    } else if (viewId == R.id.help_button) {
      openOnlineHelp("revoke");
    } else if (viewId == R.id.app_information_button) {
      finishActivity(transitionType, 0);
    }
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::onClick: end");
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::onCreate: start");
    // The layout must be set before onContentReady's findViewById calls can find the two buttons.
    setContentView(R.layout.revoke_start);
    JpkiProgressDialog.getInstance().logVerbose("RevokeStartActivity::onCreate: end");
  }
}
