/*
 * Confirmation screen for sending a revoke request identified by a certificate serial number.
 * onCreate reads the certificate bytes, certificate type and revoke XML from the starting intent
 * and shows the serial number. The bottom button raises a send dialog with request code 8. When
 * that result returns with code 0 and a true result extra, onActivityResult starts loader 0 with
 * the XML. onCreateLoader shows a progress dialog and builds a RevokeXmlLoader. onLoadFinished
 * hides the dialog, discards the loader and forwards the certificate, type and the loader's
 * resultCode and applyDate to RevokeAuthEndActivity. The progressDialog and loaderManager fields
 * carry state between these callbacks.
 */
package jp.go.pelvevo.mobile.revoke;

import app.nfc.JpkiUtil;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.log.JpkiProgressDialog;

import app.pelvevo.loader.RevokeXmlLoader;

import app.ui.CommonDialogFragment;
import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiFormatUtil;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

public class SendRevokeAuthActivity
  extends JpkiBaseActivity
  implements LoaderManager.LoaderCallbacks
{
  /**
   * Raw certificate bytes from the intent. They are used for the serial number display and passed
   * unchanged to the end screen. The field is null if the extra is absent.
   */
  public byte[] certData;
  /**
   * Defaults to 0 when the intent has no certType extra. It is only forwarded, never inspected
   * here.
   */
  public int certType;
  public String certText;
  /**
   * Revoke XML from the intent, handed to the loader under the key revokeXML once sending is
   * confirmed.
   */
  public byte[] revokeXml;
  /**
   * Created in onCreateLoader and dismissed in onLoadFinished, so it remains null until a loader
   * has been created.
   */
  public JpkiProgressDialog progressDialog = null;
  /**
   * Assigned only when sending is confirmed, just before initLoader. onLoadFinished calls
   * destroyLoader through it, so it must be set by then.
   */
  public LoaderManager loaderManager = null;
  
  public SendRevokeAuthActivity()
  {
    super(R.string.send_revoke_title, 5);
  }
  
  @Override
  public final void onContentReady()
  {
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::initListener: start");
    findViewById(R.id.button_bottom).setOnClickListener(this);
    findViewById(R.id.button_cancel).setOnClickListener(this);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::initListener: end");
  }
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    int keyCode = JpkiUtil.getKeyCodeLogged("SendRevokeAuthActivity::dispatchKeyEvent: start", event);
    JpkiUtil.logInt("SendRevokeAuthActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3);
    // Back key released: ask whether to cancel
    if ((keyCode == 4) && (event.getAction() == 1))
    {
      CommonDialogFragment.newInstance(getString(R.string.dialog_stop_procedure), 9).show(getFragmentManager(), "CANCEL");
      JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::dispatchKeyEvent: end");
      // Consuming the release keeps super.dispatchKeyEvent from handling the back key, so leaving
      // requires the cancel dialog's result.
      return true;
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::dispatchKeyEvent: end");
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    JpkiUtil.logAndGetLogger("SendRevokeAuthActivity::onActivityResult: start").logInfo("activityResult resultCode :" + resultCode + ", requestCode :" + requestCode, 3);
    if (resultCode == 0) {
      // 8: send confirmation, 9: cancel confirmation
      if (requestCode == 8)
      {
        // A false or missing result extra leaves the screen unchanged, so declining the send
        // dialog has no effect.
        if (data.getBooleanExtra("result", false))
        {
          Bundle args = new Bundle();
          args.putByteArray("revokeXML", this.revokeXml);
          this.loaderManager = getLoaderManager();
          // If a loader with id 0 still exists, LoaderManager reuses it instead of calling
          // onCreateLoader. Because onLoadFinished destroys it, each confirmed send after a
          // finished one builds a new loader.
          this.loaderManager.initLoader(0, args, this);
        }
      }
      else
      {
        TransitionType transitionType = TransitionType.NONE;
        if (requestCode == 9)
        {
          if (data.getBooleanExtra("result", false)) {
            finishActivity(transitionType, 0);
          }
        }
        else
        {
          // Any other request code returning 0, such as a result from the end screen started in
          // onLoadFinished, closes this screen.
          finishActivity(transitionType, 0);
        }
      }
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onActivityResult: end");
  }
  
  @Override
  public void onClick(View view)
  {
    super.onClick(view);
    int viewId = JpkiUtil.getViewId(view, "SendRevokeAuthActivity::onClick: start");
    JpkiUtil.logInt("SendRevokeAuthActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);
    if (viewId == R.id.button_bottom) {
      CommonDialogFragment.newInstance(getString(R.string.dialog_submit_revoke), 8).show(getFragmentManager(), "SEND");
    } else if (viewId == R.id.button_cancel) {
      CommonDialogFragment.newInstance(getString(R.string.dialog_stop_procedure), 9).show(getFragmentManager(), "CANCEL");
    } else if (viewId == R.id.help_button) {
      openOnlineHelp("revoke");
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onClick: end");
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onCreate: start");
    setContentView(R.layout.send_revoke_auth);
    Intent intent = getIntent();
    this.certData = intent.getByteArrayExtra("certData");
    this.revokeXml = intent.getByteArrayExtra("revokeXML");
    this.certType = intent.getIntExtra("certType", 0);
    try
    {
      // If formatting fails, certText stays null and the text view is not updated. An error dialog
      // is shown and onCreate still completes.
      this.certText = JpkiFormatUtil.getSerialNumber2(this.certData);
      TextView certTextView = (TextView)findViewById(R.id.textView_serialNumber);
      certTextView.setText(this.certText);
    }
    catch (JpkiException ex)
    {
      JpkiProgressDialog.getInstance().logWarning("SendRevokeAuthActivity::onCreate: ex.getMessage() :" + ex.getMessage(), 3);
      JpkiBaseActivity.showErrorDialog(ex);
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onCreate: end");
  }
  
  @Override
  public final Loader onCreateLoader(int id, Bundle args)
  {
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onCreateLoader: start");
    // A new dialog is made each time a loader is created, replacing any earlier reference.
    this.progressDialog = new JpkiProgressDialog(3);
    this.progressDialog.show2(this, getString(R.string.revoke_transmit_progress));
    RevokeXmlLoader loader = new RevokeXmlLoader(this, args);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onCreateLoader: end");
    return loader;
  }
  
  @Override
  public final void onLoadFinished(Loader loader, Object data)
  {
    Bundle result = (Bundle)data;
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onLoadFinished: start");
    this.progressDialog.dismiss2();
    // Destroying loader 0 here means a later initLoader builds a fresh RevokeXmlLoader rather than
    // handing back this finished one.
    this.loaderManager.destroyLoader(0);
    // On a null result the progress dialog is already gone, no transition happens, and the user
    // stays on this screen.
    if (result != null)
    {
      int resultCode = result.getInt("resultCode");
      String applyDate = result.getString("applyDate");
      Bundle extras = new Bundle();
      extras.putInt("certType", this.certType);
      extras.putByteArray("certData", this.certData);
      extras.putInt("resultCode", resultCode);
      extras.putString("applyDate", applyDate);
      // The end screen receives the certificate data again because this activity keeps no other
      // shared copy of it.
      moveNextActivityWithBundle(RevokeAuthEndActivity.class, TransitionType.NONE, 1, extras);
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeAuthActivity::onLoadFinished: end");
  }
  
  @Override
  public final void onLoaderReset(Loader loader)
  {
    // Only logs, because the result Bundle is used locally in onLoadFinished and no field holds
    // loader data.
    JpkiUtil.logPair("SendRevokeAuthActivity::onLoaderReset: start", "SendRevokeAuthActivity::onLoaderReset: end");
  }
}
