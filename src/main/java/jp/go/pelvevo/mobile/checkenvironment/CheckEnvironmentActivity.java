/*
 * Shows whether the device is ready to read a card, as an OK or NG image with a message. On a
 * first start, onStart makes sure the CardReader singleton exists and, when NFC is enabled, calls
 * prepare(0). A JpkiException or disabled NFC shows the NG message at once. A later activity
 * result goes through onActivityResult: code 2 closes this screen, and any other code sets
 * activityResultReceived, so the next onStart reports isCardSet through updateResultMessage. The
 * back key, the close button and destroy_log_button each finish with RESULT_OK.
 */
package jp.go.pelvevo.mobile.checkenvironment;

import app.nfc.JpkiUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.smartcard.CardReader;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

public class CheckEnvironmentActivity extends JpkiBaseActivity

{
	/**
	 * Set when another activity returns with a result code other than 2. While false, onStart
	 * opens the card-set screen; once true, onStart reports the reader state instead.
	 */
	public boolean activityResultReceived = false;

	public CheckEnvironmentActivity()
	{
		super(
			R.string.CheckEnvironmentTitle,
			3);
	}

	/**
	 * Only the close button is registered here; destroy_log_button, which onClick also handles,
	 * gets no listener in this class.
	 */
	@Override
	public final void onContentReady()
	{
		// OnClickListenerの設定
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::initListener: start");

		// 「閉じる」ボタン押下
		findViewById(R.id.MyPasswordButtonClose).setOnClickListener(this);

		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(
		KeyEvent event)
	{
		int keyCode = JpkiUtil.getKeyCodeLogged("CheckEnvironmentActivity::dispatchKeyEvent: start", event);
		JpkiUtil.logInt("CheckEnvironmentActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3);
		// The back key is consumed only on ACTION_UP; its ACTION_DOWN, like every other key, falls
		// through to super.dispatchKeyEvent.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			JpkiProgressDialog.getInstance().logInfo("CheckEnvironmentActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), 3);
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				finishActivity(TransitionType.DOWN, Activity.RESULT_OK);
				JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::dispatchKeyEvent: end");
				return true;
			}
		}
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	/**
	 * result 0 shows the OK image and 1 the NG image, and any other value keeps the current image.
	 * A null message leaves the text and the image's content description as they were, so
	 * updateResultMessage(null, 0) would only swap the image.
	 */
	public final void updateResultMessage(
		String message,
		int    result)
	{
		JpkiUtil.logAndGet("CheckEnvironmentActivity::updateResultMessage: result :", result, JpkiUtil.logAndGetLogger("CheckEnvironmentActivity::updateResultMessage: start"), 3).logInfo("CheckEnvironmentActivity::updateResultMessage: message :" + message, 3);
		TextView textview = (TextView)findViewById(R.id.CheckEnvironmentTextView01);
		ImageView imageview = (ImageView)findViewById(R.id.CheckEnvironmentImageView01);
		if (result == 0)
		{
			imageview.setImageResource(R.drawable.check_environment_result_ok);
		}
		else if (result == 1)
		{
			imageview.setImageResource(R.drawable.check_environment_result_ng);
		}
		if (message != null)
		{
			textview.setText(message);
			// The same text becomes the image's content description, so accessibility services
			// read the result rather than just the icon.
			imageview.setContentDescription(message);
		}
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::updateResultMessage: end");
		return;
	}

	/**
	 * 別のアクティビティー完了時の処理
	 */
	@Override
	public final void onActivityResult(
		final int requestCode,
		final int resultCode,
		final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		JpkiUtil.logAndGetLogger("CheckEnvironmentActivity::onActivityResult: start").logInfo("activityResult resultCode :" + String.valueOf(resultCode) + ", requestCode :"
			+ String.valueOf(requestCode), 3);

		// Code 2 from the returned activity closes this screen as well, and the caller of this
		// screen sees RESULT_OK.
		if (resultCode == 2)
		{
			finishActivity(TransitionType.DOWN, Activity.RESULT_OK);
		}
		else
		{
			// The flag is never cleared, so every later onStart of this instance reports the
			// reader state instead of calling prepare again.
			activityResultReceived = true;
		}

		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onActivityResult: end");
	}

	@Override
	public void onClick(
		View v)
	{
		super.onClick(v);
		int viewId = JpkiUtil.getViewId(v, "CheckEnvironmentActivity::onClick: start");
		JpkiUtil.logInt("CheckEnvironmentActivity::onClick view ID : ", viewId, JpkiProgressDialog.getInstance(), 3);
		// Both ids close the screen the same way, with RESULT_OK and a DOWN transition.
		if (viewId == R.id.destroy_log_button)
		{
			finishActivity(TransitionType.DOWN, Activity.RESULT_OK);
		}
		else if (viewId == R.id.MyPasswordButtonClose)
		{
			finishActivity(TransitionType.DOWN, Activity.RESULT_OK);
		}
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onClick: end");
	}

	@Override
	public final void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onCreate: start");
		setContentView(R.layout.activity_check_environment);
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onCreate: end");
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onStart: start");
		// The singleton is created here from the application context when absent; both branches
		// below dereference CardReader.instance.
		if (CardReader.instance == null)
		{
			CardReader.initialize(getApplicationContext());
		}
		if (!activityResultReceived)
		{
			// Message01 with NG is used only on this first-start path, both for disabled NFC and
			// for a failed prepare.
			if (CardReader.instance.isNfcEnabled())
			{
				try
				{
					// If the card-set screen cannot open, that is logged and the NG message is shown.
					CardReader.instance.prepare(0);
				}
				catch (JpkiException jp)
				{
					JpkiProgressDialog.getInstance().logError("CheckEnvironmentActivity::onStart: Abnormal end", jp);
					updateResultMessage(getResources().getString(R.string.CheckEnvironmentMessage01), 1);
				}
			}
			else
			{
				// The reader is unavailable, so the card-set screen is not opened and the NG message
				// is shown at once.
				updateResultMessage(getResources().getString(R.string.CheckEnvironmentMessage01), 1);
			}
		}
		// 別のアクティビティーから戻った場合
		else
		{
			// After a returned result, a set card gives Message03 with the OK image; otherwise
			// Message02 with the NG image.
			if (CardReader.instance.isCardSet())
			{
				updateResultMessage(getResources().getString(R.string.CheckEnvironmentMessage03), 0);
			}
			else
			{
				updateResultMessage(getResources().getString(R.string.CheckEnvironmentMessage02), 1);
			}
		}
		JpkiProgressDialog.getInstance().logVerbose("CheckEnvironmentActivity::onStart: end");
	}

}
