/*
 * Shows one certificate, held as bytes in mCertData, on two tabs backed by a basic fragment and a
 * detail fragment. From there the user can save it to a file, check its status or verify it.
 * onCreate builds the layout and, in menu mode (mExecType 0), opens an intent command session with
 * request code 11; endIntentCommand either closes that session or finishes with the data stored by
 * setFinishActivityData. The disp* handlers turn a returned intent into a message through the
 * private mapping helpers, show it, and open JPKIResultActivity with request code 22. Saving a
 * file runs through a directory dialog whose callback, onDirectorySelect, builds the path and
 * writes the file.
 */
package jp.go.pelvevo.mobile.certview;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.go.pelvevo.mobile.common.JPKICertDecode;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.ucs.JPKICertFileOutput;
import jp.go.pelvevo.mobile.ucs.JPKIConfirmResult;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;
import jp.go.pelvevo.mobile.utility.JPKISelectDirectoryDialog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * Implements the directory listener so dispFileOutputDialog can pass this as the dialog's
 * callback. initListener also passes this to setOnClickListener, which only compiles if
 * JPKIBaseActivity is a View.OnClickListener.
 */
public class ElviRioCertAbstractActivity
  extends JPKIBaseActivity
  implements JPKISelectDirectoryDialog.OnDirectorySelectListener
{
  /**
   * Argument key for the certificate bytes given to both fragments; changeFragmentDisplay writes
   * the same literal "certData".
   */
  public static final String BUNDLE_KEY_CERT_DATA = "certData";
  /**
   * Kind codes 1 to 6 are the results of getCertTypeAndSignOrAuth, which writes them as literals;
   * -1 there means an unrecognised pair.
   */
  protected static final int CERT_CA_AUTH = 3;
  protected static final int CERT_CA_OTHER = 6;
  protected static final int CERT_CA_SIGN = 4;
  protected static final int CERT_OTHER = 5;
  protected static final int CERT_USER_AUTH = 1;
  protected static final int CERT_USER_SIGN = 2;
  private static final int CLASS_ERR_CODE = 99;
  /**
   * Tab indexes kept in mTabSelect; they also reach doCertOutput_txt, with the same values as
   * JPKI_FILEOUTPUT_BASIC and JPKI_FILEOUTPUT_DETAIL.
   */
  protected static final int DISP_BASE_TAB = 0;
  protected static final int DISP_DETAIL_TAB = 1;
  private static final String EXTENSION_DER = ".cer";
  private static final String EXTENSION_TEXT = ".txt";
  private static final String FILENAME_CA_AUTH = "CertCAAuth";
  private static final String FILENAME_CA_SIGN = "CertCASign";
  private static final String FILENAME_OTHER = "CertOther";
  private static final String FILENAME_TEXT_BASIC = "Basic";
  private static final String FILENAME_TEXT_DETAIL = "Detail";
  private static final String FILENAME_USER_AUTH = "CertUserAuth";
  private static final String FILENAME_USER_SIGN = "CertUserSign";
  private static final int FILEOUTPUT_NG = 0;
  private static final int FILEOUTPUT_OK = 0;
  private static final String FILE_PATH_SEP = "/";
  protected static final String FMTSTR_OPEN_TIME = "yyyy-MM-dd HH:mm:ss";
  /**
   * Fourteen-digit timestamp pattern that outputCertFile adds to each file name, so repeated saves
   * into one folder get separate names.
   */
  private static final String FMTSTR_OUTPUT_FILE = "yyyyMMddHHmmss";
  /**
   * Base values for the codes built in getVerifyCertmMessage, for example 100000 plus the path
   * status and 400000 plus the response status.
   */
  private static final int JPKI_CERT_ERR = 100000;
  private static final int JPKI_CERT_FALSE = 2;
  private static final int JPKI_CERT_GOOD = 0;
  private static final int JPKI_CERT_INVALID = 1;
  private static final int JPKI_CLIENT_ERR = 300000;
  private static final int JPKI_RESPONSE_ERR = 400000;
  private static final int JPKI_SERVER_ERR = 200000;
  protected static final String STR_DC_CLASS_TYPE_A_NAME = "A";
  protected static final String STR_DC_CLASS_TYPE_S_NAME = "S";
  /**
   * Resource id read only once, in onCreate, so it has to be set before onCreate runs to change
   * the title.
   */
  protected int mContentTitleID = 0;
  /**
   * 0 is menu mode, which opens and closes an intent command session; any other value skips the
   * opening and finishes with the stored finish data.
   */
  protected int mExecType = 0;
  /**
   * Each fragment is reused across tab switches; changeFragmentDisplay checks isAdded so an
   * attached fragment is not added again.
   */
  protected CertViewBaseFragment mBaseFragment = new CertViewBaseFragment();
  protected CertViewDetailFragment mDetailFragment = new CertViewDetailFragment();
  /**
   * Last tab passed to changeFragmentDisplay; outputCertFile uses it to choose Basic or Detail
   * text output.
   */
  protected int mTabSelect = 0;
  /**
   * Raw certificate bytes; every decode here builds a fresh JPKICertDecode from them instead of
   * caching the result.
   */
  protected byte[] mCertData = null;
  /**
   * 1 writes the .cer bytes and 2 writes text; dispFileOutputDialog overwrites it from the
   * "selectedFileType" extra.
   */
  private int mFileType = 1;
  /**
   * These three fields stay null or 0 until setFinishActivityData fills them, and endIntentCommand
   * passes them on as they are.
   */
  protected JPKIBaseActivity.MoveAnimationType mFinishMovetype = null;
  protected int mFinishResultCode = 0;
  protected Bundle mFinishBundle = null;

  public ElviRioCertAbstractActivity()
  {
    super(R.string.cert_view_title, JPKIBaseActivity.ActionBarState.RETURN_MENU_MAIN);
  }

  /**
   * Decodes the certificate and maps its (certType, cardCertType) pair to a kind code. For example
   * (0, 2) gives 1, (0, 1) gives 2, (1, 2) gives 3, (1, 3) keeps the default 4, (1, 7) gives 6,
   * and (2, any value) gives 5. certType 0 with an unlisted card type gives -1, and so does any
   * certType above 2.
   */
  protected int getCertTypeAndSignOrAuth(byte[] certData)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: start");
    JPKICertDecode certDecode = new JPKICertDecode();
    certDecode.decodeCertFile(certData);
    int certType = certDecode.getCertType();
    int cardCertType = certDecode.getCardCertType();
    // CA certificates other than auth/other default to CA sign
    int result = 4;
    if (certType == 0)
    {
      if (cardCertType == 2)
        result = 1;
      else if ((cardCertType == 3) || (cardCertType == 1))
        result = 2;
      else
        result = -1;
    }
    else if (certType == 1)
    {
      if (cardCertType == 2)
        result = 3;
      else if ((cardCertType != 3) && (cardCertType != 1))
        result = 6;
    }
    else if (certType == 2)
    {
      result = 5;
    }
    else
    {
      result = -1;
    }
    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: Return Value :" + result);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getCertTypeAndSignOrAuth: end");
    return result;
  }

  /**
   * Maps a confirm result code to text; only 701 and 702 use JPKIConfirmResult's own message, and
   * every code not listed goes to the failed_get format.
   */
  private String getConfirmResultMessage(int resultCode)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getConfirmResultMessage: start");
    JPKIConfirmResult confirmResult = new JPKIConfirmResult(resultCode);
    int code = confirmResult.getCode();
    String message;
    switch (code)
    {
    case 200:
      message = getString(R.string.cert_view_confirm_result_ok);
      break;
    case 613:
      message = getString(R.string.cert_view_confirm_result_suspend);
      break;
    case 708:
      message = getString(R.string.cert_view_confirm_result_out_of_date);
      break;
    case 607:
      message = getString(R.string.cert_view_confirm_result_done_revoke);
      break;
    case 608:
      message = getString(R.string.cert_view_confirm_result_recv_revoke);
      break;
    case 701:
    case 702:
      message = confirmResult.getMessage();
      break;
    default:
      // Worked case: code 500 with exchanged code 3 shows "3500", but if the exchanged code is 0
      // it shows just "500".
      int exchangeCode = confirmResult.exchangeCode(code);
      // The displayed code is the exchanged code followed by the original code
      String codeText = exchangeCode == 0 ? Integer.toString(code) : Integer.toString(exchangeCode) + Integer.toString(code);
      message = String.format(getString(R.string.cert_view_confirm_result_failed_get), codeText);
      break;
    }
    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::getConfirmResultMessage: Return Value :" + message);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getConfirmResultMessage: end");
    return message;
  }

  /**
   * Starts pessimistic: status 2 and code 300300 remain whenever no branch changes them. Examples
   * with resultCode 0: certStatus -8 and response 5 gives 400005 and failed; certStatus -1 and
   * path 10 gives 100010 and invalid; path 902 gives 100902 but stays failed. resultCode 16 gives
   * 200200, and an unlisted resultCode such as 99 keeps 300300.
   */
  private String getVerifyCertmMessage(int resultCode, int certStatus, int certPathStatus, int responseStatus)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getVerifyCertmMessage: start");
    // 0: valid, 1: invalid, 2: verification failed
    int status = 2;
    int errorCode = 300300;
    if (resultCode == 0)
    {
      if (certStatus == -8)
      {
        errorCode = 400000 + responseStatus;
      }
      else if (certStatus == -1)
      {
        errorCode = 100000 + certPathStatus;
        if (certPathStatus != 902)
          status = 1;
      }
      else
      {
        status = 0;
      }
    }
    else if (resultCode == 1)
    {
      errorCode = 300400;
    }
    else
    {
      switch (resultCode)
      {
      case 12:
        errorCode = 300200;
        break;
      case 13:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        errorCode = 300400;
        break;
      case 14:
        errorCode = 300100;
        break;
      case 16:
        errorCode = 200200;
        break;
      case 19:
        errorCode = 200100;
        break;
      default:
        break;
      }
    }
    String message;
    if (status == 0)
      message = getString(R.string.cert_view_verify_cert_ok);
    else if (status == 1)
      message = String.format(getString(R.string.cert_view_verify_cert_invalid), Integer.valueOf(errorCode));
    else
      message = String.format(getString(R.string.cert_view_verify_cert_failed), Integer.valueOf(errorCode));
    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::getVerifyCertmMessage: Return Value :" + message);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::getVerifyCertmMessage: end");
    return message;
  }

  /**
   * Builds the directory path, then the kind prefix, then Basic or Detail for text output, then
   * the timestamp and the extension, and returns the writer's code; a file type other than 1 or 2
   * gives -1 and writes nothing. For example kind 2 with type 1 gives the directory,
   * "/CertUserSign", the 14 digits and ".cer". Kinds 5, 6 and -1 all share the CertOther prefix.
   */
  private int outputCertFile(File directory)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::outputCertFile: start");
    JPKICertDecode certDecode = new JPKICertDecode();
    certDecode.decodeCertFile(this.mCertData);
    JPKICertFileOutput certFileOutput = new JPKICertFileOutput(certDecode, this.mCertData);
    // The locale is fixed so the digits do not depend on device settings; the time itself uses the
    // default time zone.
    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());
    StringBuffer pathBuffer = new StringBuffer();
    pathBuffer.append(directory.getAbsolutePath());
    pathBuffer.append("/");
    int certKind = getCertTypeAndSignOrAuth(this.mCertData);
    if (certKind == 1)
      pathBuffer.append("CertUserAuth");
    else if (certKind == 2)
      pathBuffer.append("CertUserSign");
    else if (certKind == 3)
      pathBuffer.append("CertCAAuth");
    else if (certKind == 4)
      pathBuffer.append("CertCASign");
    else
      pathBuffer.append("CertOther");
    int result;
    if (this.mFileType == 1)
    {
      pathBuffer.append(timestamp).append(".cer");
      result = certFileOutput.doCertOutput_cer(pathBuffer.toString());
    }
    else if (this.mFileType == 2)
    {
      // If mTabSelect is neither 0 nor 1, no tab part goes into the name, but the value is still
      // handed to doCertOutput_txt.
      if (this.mTabSelect == 0)
        pathBuffer.append("Basic");
      else if (this.mTabSelect == 1)
        pathBuffer.append("Detail");
      pathBuffer.append(timestamp).append(".txt");
      result = certFileOutput.doCertOutput_txt(pathBuffer.toString(), this.mTabSelect);
    }
    else
    {
      result = -1;
    }
    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::outputCertFile: Return Value :" + result);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::outputCertFile: end");
    return result;
  }

  /**
   * Opens the requested tab only when its fragment is not yet attached; selecting the tab already
   * shown leaves the views unchanged. The isAdded guard also keeps setArguments from being called
   * on an attached fragment. The replace swaps the container's fragment and both tab buttons swap
   * their selected and unselected styles. mTabSelect is updated even for values other than 0 or 1.
   */
  protected void changeFragmentDisplay(int tabSelect)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::changeFragmentDisplay: start");
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    Bundle bundle = new Bundle();
    bundle.putByteArray("certData", this.mCertData);
    if (tabSelect == 0)
    {
      if (!this.mBaseFragment.isAdded())
      {
        this.mBaseFragment.setArguments(bundle);
        transaction.replace(R.id.cert_view_container, this.mBaseFragment);
        transaction.commit();
        Button baseTab = (Button)findViewById(R.id.cert_view_tab_base);
        baseTab.setBackgroundResource(R.drawable.tab_button_shape_l_selected);
        baseTab.setTextColor(getApplicationContext().getResources().getColor(R.color.view_cert_basic_detail_info_btn_selected_label_color));
        Button detailTab = (Button)findViewById(R.id.cert_view_tab_detail);
        detailTab.setBackgroundResource(R.drawable.tab_button_shape_r_not_selected);
        detailTab.setTextColor(getApplicationContext().getResources().getColor(R.color.view_cert_basic_detail_info_btn_not_selected_label_color));
      }
    }
    else if ((tabSelect == 1) && (!this.mDetailFragment.isAdded()))
    {
      this.mDetailFragment.setArguments(bundle);
      transaction.replace(R.id.cert_view_container, this.mDetailFragment);
      transaction.commit();
      Button baseTab = (Button)findViewById(R.id.cert_view_tab_base);
      baseTab.setBackgroundResource(R.drawable.tab_button_shape_l_not_selected);
      baseTab.setTextColor(getApplicationContext().getResources().getColor(R.color.view_cert_basic_detail_info_btn_not_selected_label_color));
      Button detailTab = (Button)findViewById(R.id.cert_view_tab_detail);
      detailTab.setBackgroundResource(R.drawable.tab_button_shape_r_selected);
      detailTab.setTextColor(getApplicationContext().getResources().getColor(R.color.view_cert_basic_detail_info_btn_selected_label_color));
    }
    this.mTabSelect = tabSelect;
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::changeFragmentDisplay: end");
  }

  /**
   * data must not be null; a missing "code" extra becomes -1 and is mapped through the default
   * branch. The message is written into the on-screen result view and is also shown on the result
   * activity.
   */
  protected void dispConfirmResult(int requestCode, int resultCode, Intent data)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispConfirmResult: start");
    String message = getConfirmResultMessage(data.getIntExtra("code", -1));
    ((TextView)findViewById(R.id.cert_view_confirm_result)).setText(message);
    Bundle bundle = new Bundle();
    bundle.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.cert_activity_confirm_title);
    bundle.putString("JPKI_RESULT_ACTIVITY_MESSAGE", message);
    moveNextActivity(JPKIResultActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 22, bundle);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispConfirmResult: end");
  }

  /**
   * A resultCode of 0 means a file type was chosen; the type comes from the extra, or 0 if it is
   * missing. Only types 1 and 2 open the directory dialog, and any other type returns without
   * showing anything. A nonzero resultCode shows error 99/3.
   */
  protected void dispFileOutputDialog(int requestCode, int resultCode, Intent data)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispFileOutputDialog: start");
    if (resultCode == 0)
    {
      this.mFileType = data.getIntExtra("selectedFileType", 0);
      if ((this.mFileType == 1) || (this.mFileType == 2))
      {
        JPKISelectDirectoryDialog directoryDialog = new JPKISelectDirectoryDialog(this, this);
        try
        {
          // The dialog opens at this app's external files directory; errors raised by the dialog
          // are shown as an error dialog instead of being thrown.
          directoryDialog.show(getApplicationContext().getExternalFilesDir(null));
        }
        catch (JPKIMobileException e)
        {
          showErrorDialog(e);
        }
      }
    }
    else
    {
      showErrorDialog(new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_VIEW_CERT_GET_OUTPUT_CERT_TYPE, 99, 3, getString(R.string.exception_failed_view_cert_get_output_cert_type)));
    }
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispFileOutputDialog: end");
  }

  /**
   * Each missing extra defaults to -1. For example resultCode 0 with no extras gives certStatus -1
   * and path status -1, so the code is 99999 and the message is the invalid one.
   */
  protected void dispVerifyCertmResult(int requestCode, int resultCode, Intent data)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispVerifyCertmResult: start");
    String message = getVerifyCertmMessage(resultCode, data.getIntExtra("cert_status", -1), data.getIntExtra("cert_path_status", -1), data.getIntExtra("response_status", -1));
    ((TextView)findViewById(R.id.cert_view_confirm_result)).setText(message);
    Bundle bundle = new Bundle();
    bundle.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.cert_activity_confirm_title);
    bundle.putString("JPKI_RESULT_ACTIVITY_MESSAGE", message);
    moveNextActivity(JPKIResultActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 22, bundle);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispVerifyCertmResult: end");
  }

  /**
   * Menu mode sends command 16793602, which closes the session that command 16793601 opened in
   * startIntentCommand. Otherwise the activity finishes with whatever setFinishActivityData
   * stored, or null and 0 if it was never called.
   */
  protected void endIntentCommand(int requestCode)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::endIntentCommand: start");
    if (this.mExecType == 0)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("command_type", 16793602);
      moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, requestCode, bundle);
    }
    else
    {
      finishActivity(this.mFinishMovetype, this.mFinishResultCode, this.mFinishBundle);
    }
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::endIntentCommand: end");
  }

  @Override
  protected void initListener()
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::initListener: start");
    // This only registers the listeners; what each of the five buttons does is decided in the
    // onClick handler.
    findViewById(R.id.cert_view_tab_base).setOnClickListener(this);
    findViewById(R.id.cert_view_tab_detail).setOnClickListener(this);
    findViewById(R.id.cert_view_output_but).setOnClickListener(this);
    findViewById(R.id.cert_view_confirm_but).setOnClickListener(this);
    findViewById(R.id.cert_view_close).setOnClickListener(this);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::initListener: end");
  }

  /**
   * Sends the certificate with command 16789508 and request code 17, which ElviRioCertCommon names
   * REQCD_CMD_CONFIRM.
   */
  protected void onClickedConfirmBut(byte[] cert)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onClickedConfirmBut: start");
    Bundle bundle = new Bundle();
    bundle.putInt("command_type", 16789508);
    bundle.putByteArray("cert", cert);
    moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 17, bundle);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onClickedConfirmBut: end");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // super must run first, and the layout must be set before any findViewById. Request code 11 is
    // REQCD_INTENT_INIT.
    super.onCreate(savedInstanceState);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onCreate: start");
    setContentView(R.layout.activity_elvirio_cert);
    ((TextView)findViewById(R.id.view_cert_content_title)).setText(this.mContentTitleID);
    startIntentCommand(11);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onCreate: end");
  }

  /**
   * Same shape as the confirm call, but with command 16789507 and request code 18
   * (REQCD_CMD_VERIFY_CERT).
   */
  protected void onClickedVerifyCert(byte[] cert)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onClickedVerifyCert: start");
    Bundle bundle = new Bundle();
    bundle.putInt("command_type", 16789507);
    bundle.putByteArray("cert", cert);
    moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 18, bundle);
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onClickedVerifyCert: end");
  }

  @Override
  public void onDirectorySelect(File directory)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onDirectorySelect: start");
    // Only 0 counts as success; any other code, including -1 for an unknown file type, shows error
    // 99/4.
    if (outputCertFile(directory) == 0)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.cert_activity_output_file_result_title);
      bundle.putString("JPKI_RESULT_ACTIVITY_MESSAGE", getString(R.string.cert_activity_output_file_result_message));
      moveNextActivity(JPKIResultActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 22, bundle);
    }
    else
    {
      showErrorDialog(new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_VIEW_CERT_FILEOUTPUT_ERROR, 99, 4, getString(R.string.exception_failed_view_cert_file_output)));
    }
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::onDirectorySelect: end");
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispatchKeyEvent: start");
    int keyCode = event.getKeyCode();
    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::dispatchKeyEvent: keyCode :" + keyCode);
    // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP. On release, Back finishes with result
    // 2 and a downward animation and consumes the event, while the press itself goes on to super.
    if (keyCode == 4)
    {
      JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "ElviRioCertAbstractActivity::dispatchKeyEvent: KeyEvent :" + event.getAction());
      if (event.getAction() == 1)
      {
        finishActivity(JPKIBaseActivity.MoveAnimationType.DOWN, 2);
        JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispatchKeyEvent: end");
        return true;
      }
    }
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::dispatchKeyEvent: end");
    return super.dispatchKeyEvent(event);
  }

  /**
   * Only stores the values; in app mode it needs to be called before endIntentCommand for them to
   * take effect.
   */
  protected void setFinishActivityData(JPKIBaseActivity.MoveAnimationType moveType, int resultCode, Bundle bundle)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::setFinishActivityData: start");
    this.mFinishMovetype = moveType;
    this.mFinishResultCode = resultCode;
    this.mFinishBundle = bundle;
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::setFinishActivityData: end");
  }

  protected void startIntentCommand(int requestCode)
  {
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::startIntentCommand: start");
    // Does nothing outside menu mode, which is why endIntentCommand finishes directly in that case
    // instead of closing a session.
    if (this.mExecType == 0)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("command_type", 16793601);
      moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, requestCode, bundle);
    }
    JPKILog.getInstance().outputMethodInfo("ElviRioCertAbstractActivity::startIntentCommand: end");
  }
}
