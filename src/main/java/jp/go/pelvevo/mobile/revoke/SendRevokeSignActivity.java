/*
 * Confirmation screen for sending a revoke request that shows the holder's name, gender, birth and
 * address strings. onCreate reads those four strings, plus the certificate bytes, certificate type
 * and revoke XML, from the starting intent and fills four text views. The bottom button raises a
 * send dialog with request code 8. When that result returns with code 0 and a true result extra,
 * onActivityResult starts loader 0 with the XML. onCreateLoader shows a progress dialog around a
 * RevokeXmlLoader. onLoadFinished hides it, discards the loader and passes every intent value
 * except the XML, plus the loader's resultCode and applyDate, to RevokeSignEndActivity.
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
import jp.go.pelvevo.mobile.R;

public class SendRevokeSignActivity
  extends JpkiBaseActivity
  implements LoaderManager.LoaderCallbacks
{
  /**
   * Certificate bytes from the intent. They are not displayed here, only forwarded to the end
   * screen.
   */
  public byte[] certData;
  /**
   * Defaults to 0 when the intent lacks certType.
   */
  public int certType;
  /**
   * The address and the three fields below are holder strings read from the intent. Each is shown
   * in onCreate and forwarded unchanged in onLoadFinished, and each is null if its extra is
   * absent.
   */
  public String address;
  public String birth;
  public String gender;
  public String name;
  /**
   * Sent to the loader under the key revokeXML. It is not forwarded to the end screen.
   */
  public byte[] revokeXml;
  /**
   * Set in onCreateLoader and dismissed in onLoadFinished. It is null before the first loader is
   * created.
   */
  public JpkiProgressDialog progressDialog = null;
  /**
   * Assigned only after the send dialog is confirmed. onLoadFinished uses it to destroy loader 0.
   */
  public LoaderManager loaderManager = null;
  
  public SendRevokeSignActivity()
  {
    super(R.string.send_revoke_title, 5);
  }
  
  @Override
  public final void onContentReady()
  {
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::initListener: start");
    findViewById(R.id.button_bottom).setOnClickListener(this);
    findViewById(R.id.button_cancel).setOnClickListener(this);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::initListener: end");
  }
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    int keyCode = JpkiUtil.getKeyCodeLogged("SendRevokeSignActivity::dispatchKeyEvent: start", event);
    JpkiUtil.logInt("SendRevokeSignActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3);
    // Back key released: ask whether to cancel
    if ((keyCode == 4) && (event.getAction() == 1))
    {
      CommonDialogFragment.newInstance(getString(R.string.dialog_stop_procedure), 9).show(getFragmentManager(), "CANCEL");
      JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::dispatchKeyEvent: end");
      // Consuming the release stops super.dispatchKeyEvent from handling the back key, so leaving
      // goes through the cancel dialog.
      return true;
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::dispatchKeyEvent: end");
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    JpkiUtil.logAndGetLogger("SendRevokeSignActivity::onActivityResult: start").logInfo("activityResult resultCode :" + resultCode + ", requestCode :" + requestCode, 3);
    if (resultCode == 0) {
      // 8: send confirmation, 9: cancel confirmation
      if (requestCode == 8)
      {
        // A false or missing result extra means the send was declined, and nothing happens.
        if (data.getBooleanExtra("result", false))
        {
          Bundle args = new Bundle();
          args.putByteArray("revokeXML", this.revokeXml);
          this.loaderManager = getLoaderManager();
          // initLoader calls onCreateLoader only when no loader with id 0 exists. The
          // destroyLoader call in onLoadFinished ensures a fresh one for each new confirmed send.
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
          // A result code of 0 under any other request code, for example from
          // RevokeSignEndActivity, closes this screen.
          finishActivity(transitionType, 0);
        }
      }
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onActivityResult: end");
  }
  
  @Override
  public void onClick(View view)
  {
    super.onClick(view);
    int viewId = JpkiUtil.getViewId(view, "SendRevokeSignActivity::onClick: start");
    JpkiUtil.logInt("SendRevokeSignActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);
    if (viewId == R.id.button_bottom) {
      CommonDialogFragment.newInstance(getString(R.string.dialog_submit_revoke), 8).show(getFragmentManager(), "SEND");
    } else if (viewId == R.id.button_cancel) {
      CommonDialogFragment.newInstance(getString(R.string.dialog_stop_procedure), 9).show(getFragmentManager(), "CANCEL");
    } else if (viewId == R.id.help_button) {
      openOnlineHelp("revoke");
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onClick: end");
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onCreate: start");
    setContentView(R.layout.send_revoke_sign);
    Intent intent = getIntent();
    this.certData = intent.getByteArrayExtra("certData");
    this.revokeXml = intent.getByteArrayExtra("revokeXML");
    this.certType = intent.getIntExtra("certType", 0);
    this.address = intent.getStringExtra("address");
    this.birth = intent.getStringExtra("birth");
    this.gender = intent.getStringExtra("gender");
    this.name = intent.getStringExtra("name");
    // All four views must exist in the send_revoke_sign layout set just above, or these lookups
    // return null.
    TextView nameView = (TextView)findViewById(R.id.textView_name);
    TextView genderView = (TextView)findViewById(R.id.textView_gender);
    TextView birthView = (TextView)findViewById(R.id.textView_birth);
    TextView addressView = (TextView)findViewById(R.id.textView_address);
    nameView.setText(this.name);
    genderView.setText(this.gender);
    birthView.setText(this.birth);
    addressView.setText(this.address);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onCreate: end");
  }
  
  @Override
  public final Loader onCreateLoader(int id, Bundle args)
  {
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onCreateLoader: start");
    // A new dialog is created each time, so the field always refers to the one onLoadFinished must
    // dismiss.
    this.progressDialog = new JpkiProgressDialog(3);
    this.progressDialog.show2(this, getString(R.string.revoke_transmit_progress));
    RevokeXmlLoader loader = new RevokeXmlLoader(this, args);
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onCreateLoader: end");
    return loader;
  }
  
  @Override
  public final void onLoadFinished(Loader loader, Object data)
  {
    Bundle result = (Bundle)data;
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onLoadFinished: start");
    this.progressDialog.dismiss2();
    // Discarding the loader prevents its finished result from being delivered again on a later
    // initLoader with the same id.
    this.loaderManager.destroyLoader(0);
    // A null result leaves the user on this screen with the progress dialog already closed.
    if (result != null)
    {
      int resultCode = result.getInt("resultCode");
      String applyDate = result.getString("applyDate");
      Bundle extras = new Bundle();
      extras.putInt("certType", this.certType);
      extras.putByteArray("certData", this.certData);
      extras.putString("address", this.address);
      extras.putString("birth", this.birth);
      extras.putString("gender", this.gender);
      extras.putString("name", this.name);
      extras.putInt("resultCode", resultCode);
      extras.putString("applyDate", applyDate);
      // Every value read in onCreate except the XML is passed on, together with the loader's
      // outcome.
      moveNextActivityWithBundle(RevokeSignEndActivity.class, TransitionType.NONE, 1, extras);
    }
    JpkiProgressDialog.getInstance().logVerbose("SendRevokeSignActivity::onLoadFinished: end");
  }
  
  @Override
  public final void onLoaderReset(Loader loader)
  {
    // Only logs, because no field keeps data taken from the loader.
    JpkiUtil.logPair("SendRevokeSignActivity::onLoaderReset: start", "SendRevokeSignActivity::onLoaderReset: end");
  }
}
