/*
 * Lets the user browse to a folder and save the certificate held by certActivity there, either as
 * raw bytes or as decoded text. showDirectory puts a list of subfolders in an AlertDialog. Tapping
 * an entry reopens the dialog one level down or up. The Save button runs onClick, which names the
 * file from the certificate type and a timestamp, writes it, and then opens either the result
 * screen or an error dialog. State passes between these steps through context, certActivity and
 * the folder shown last, and the decoded certificate reaches CertFileWriter through its static
 * fields before any writing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.elvirio.ViewCertAbstractActivity;
import app.asn1.CertDecoder;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jpki.ocsp.CertFileWriter;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;

public final class SelectDirectoryDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * The adapter for the list now on screen; onItemClick uses it to turn a tapped position back
     * into its entry.
     */
    public FileListAdapter adapter;
    public File directory;
    /**
     * The activity used to build the list and dialog views; it must be set before showDirectory.
     */
    public ViewCertAbstractActivity context;
    public AlertDialog dialog;
    /**
     * The source of certData, selectedFileType and currentTab for the save; it must be set before
     * Save is pressed.
     */
    public ViewCertAbstractActivity certActivity = null;

    public SelectDirectoryDialog(){}

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt){
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::onClick: start");
        int i = -1;
        File localFile = this.directory;
        ViewCertAbstractActivity localViewCertAbstractActivity = this.certActivity;
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onDirectorySelect: start");
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::outputCertFile: start");
        CertDecoder localCertDecoder = new CertDecoder();
        localCertDecoder.decodeCertFile(localViewCertAbstractActivity.certData);
        byte[] arrayOfByte =localViewCertAbstractActivity.certData;
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::JPKICertFileOutput: start");
        // Both static fields must be set before the switch: the .cer branch writes certBytes, and
        // the text branch checks certDecoder before calling getCertText.
        CertFileWriter.certDecoder = localCertDecoder;
        CertFileWriter.certBytes = arrayOfByte;
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::JPKICertFileOutput: end");
        // The 14-digit yyyyMMddHHmmss stamp keeps successive saves from overwriting each other,
        // unless two land in the same second.
        String str = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append(localFile.getAbsolutePath());
        localStringBuffer.append("/");
        // The file name begins with a prefix chosen by certificate type code 1 to 4, with
        // CertOther for any other code. For example, type 2 saved as .cer gives
        // <folder>/CertUserSign, then the stamp, then .cer.
        switch (ViewCertAbstractActivity.getCertType(localViewCertAbstractActivity.certData)) {
            case 1:
                localStringBuffer.append("CertUserAuth");
                break;
            case 2:
                localStringBuffer.append("CertUserSign");
                break;
            case 3:
                localStringBuffer.append("CertCAAuth");
                break;
            case 4:
                localStringBuffer.append("CertCASign");
                break;
            default:
                localStringBuffer.append("CertOther");
        }

        switch(localViewCertAbstractActivity.selectedFileType){
            case 1:
                String str1 = localStringBuffer.append(str).append(".cer").toString();
                JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: start");
                if (CertFileWriter.certBytes == null || str1 == null) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: end(-1)");
                    break;
                }
                if (!str1.toUpperCase().endsWith(".CER")) {
                    str1 = str1.concat(".cer");
                }
                JpkiProgressDialog.getInstance().logInfo("JPKICertFileOutput::doCertOutput_cer: path : " + str1, 3);
                FileOutputStream cerStream;
                try {
                    // If the file cannot be created, i stays at -1 and the break leaves the switch
                    // with nothing written.
                    cerStream = new FileOutputStream(new File(str1));
                } catch (Exception e) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage(), 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: end(-1)");
                    break;
                }
                try {
                    cerStream.write(CertFileWriter.certBytes);
                    // i is set only after the whole byte array is written. A write failure skips
                    // it, and the finally block still closes the stream.
                    i = 0;
                } catch (Exception e) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage(), 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: end(-1)");
                } finally {
                    try {
                        cerStream.close();
                    } catch (Exception e1) {
                        // a failed close makes the whole output fail
                        JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e1.getMessage() : " + e1.getMessage(), 3);
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: end(-1)");
                        i = -1;
                        // Breaking from inside finally leaves the whole switch at once and skips
                        // the end log below.
                        break;
                    }
                }
                if (i == 0) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_cer: end");
                }
                break;
            case 2:
                // Tab 0 adds Basic and tab 1 adds Detail after the type prefix, as in
                // CertUserAuthBasic followed by the stamp and .txt; any other tab adds nothing.
                // The same tab index is then passed on as the data type for the text.
                if (localViewCertAbstractActivity.currentTab == 0){
                    localStringBuffer.append("Basic");
                }else if (localViewCertAbstractActivity.currentTab == 1){
                    localStringBuffer.append("Detail");
                }
                String str2 = localStringBuffer.append(str).append(".txt").toString();
                int dataType = localViewCertAbstractActivity.currentTab;
                JpkiUtil.logInt("JPKICertFileOutput::doCertOutput_txt: datatype : ", dataType, JpkiUtil.logAndGetLogger("JPKICertFileOutput::doCertOutput_txt: start"), 3);
                if (CertFileWriter.certDecoder == null || str2 == null) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_txt: end(-1)");
                    break;
                }
                if (!str2.toUpperCase().endsWith(".TXT")) {
                    str2 = str2.concat(".txt");
                }
                JpkiProgressDialog.getInstance().logInfo("JPKICertFileOutput::doCertOutput_txt: path : " + str2, 3);
                FileOutputStream txtStream;
                OutputStreamWriter txtWriter;
                try {
                    txtStream = new FileOutputStream(new File(str2));
                    // If the charset named "Unicode" is not supported, the exception lands in the
                    // catch below and the save ends with i at -1.
                    txtWriter = new OutputStreamWriter(txtStream, "Unicode");
                } catch (Exception e) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage(), 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_txt: end(-1)");
                    break;
                }
                try {
                    String text = CertFileWriter.getCertText(dataType);
                    // The full text is written in one call, and i becomes 0 only if getCertText
                    // and the write both succeed.
                    txtWriter.write(text, 0, text.length());
                    i = 0;
                } catch (Exception e) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage(), 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_txt: end(-1)");
                } finally {
                    try {
                        // The writer is closed before the raw stream, so its buffered characters
                        // are flushed into the file first.
                        txtWriter.close();
                        txtStream.close();
                    } catch (Exception e1) {
                        // a failed close makes the whole output fail
                        JpkiProgressDialog.getInstance().logWarning("JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e1.getMessage(), 3);
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_txt: end(-1)");
                        i = -1;
                        break;
                    }
                }
                if (i == 0) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutput::doCertOutput_txt: end");
                }
                break;
        }
        JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::outputCertFile: Return Value :"+i, 3);
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::outputCertFile: end");
        // On success the result screen opens with request code 22 and a bundle holding the title
        // resource id and the message text. Otherwise an error dialog is shown whose detail code
        // is "00630004" (minor 99, sub 4).
        if (i == 0){
            Bundle localBundle = new Bundle();
            localBundle.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.certview_output_edit_io_complete_title);
            localBundle.putString("JPKI_RESULT_ACTIVITY_MESSAGE", localViewCertAbstractActivity.getString(R.string.certview_output_edit_io_complete_message));
            localViewCertAbstractActivity.moveNextActivityWithBundle(JPKIResultActivity.class, TransitionType.NONE, 22, localBundle);
        }else {
            String baseStr = localViewCertAbstractActivity.getString(R.string.jpki_error_00_60_99_030);
            JpkiBaseActivity.showErrorDialog(new JpkiException(60,99,4,baseStr));
        }
        JpkiUtil.logPair("ElviRioCertAbstractActivity::onDirectorySelect: end", "JPKISelectDirectoryDialog::onClick: end");
    }

    @Override
    public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong){
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::onItemClick: start");
        if (this.dialog != null){
            this.dialog.dismiss();
            this.dialog = null;
        }
        FileEntry localFileEntry = (FileEntry)this.adapter.entries.get(paramInt);
        try {
            showDirectory(localFileEntry.file);
        } catch (JpkiException localJpkiException) {
            JpkiProgressDialog.getInstance().logError(localJpkiException.getMessage(), localJpkiException);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::onItemClick: end");
    }

    @Override
    public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent){
        int i = JpkiUtil.getKeyCodeLogged("JPKISelectDirectoryDialog::onKey: start", paramKeyEvent);
        JpkiUtil.logInt("JPKISelectDirectoryDialog::onKey: keyCode :", i, JpkiProgressDialog.getInstance(), 3);
        if (i == KeyEvent.KEYCODE_BACK) {
            JpkiProgressDialog.getInstance().logInfo("JPKISelectDirectoryDialog::onKey: KeyEvent :"+paramKeyEvent.getAction(), 3);
            if (paramKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                this.dialog.dismiss();
                this.dialog = null;
                JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::onKey: end");
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::onKey: end");
        return false;
    }

    /**
     * If the path does not exist, this throws with codes 36 and 0x12 (detail "00120000") before
     * any state changes. Otherwise it records the folder for Save and shows only its subfolders,
     * sorted in FileEntry's natural order; regular files are skipped.
     */
    public final void showDirectory(File paramFile) throws JpkiException{
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::show: start");
        if (!paramFile.exists()) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::show : Abnormal end");
            throw new JpkiException(36,0x12,0,"invalid fileDirectory");
        }
        this.directory = paramFile;
        String str = paramFile.getAbsolutePath();
        ViewCertAbstractActivity contextActivity = this.context;
        ListView listView = new ListView(contextActivity);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(this);
        File[] arrayOfFile = paramFile.listFiles();
        ArrayList localArrayList = new ArrayList();
        // listFiles returns null when the folder cannot be listed, and the list then holds at most
        // the ".." entry.
        if (arrayOfFile != null) {
            for (File localFile : arrayOfFile) {
                if (!localFile.isDirectory())
                    continue;
                FileEntry localFileEntry = new FileEntry(localFile.getName(), localFile);
                localArrayList.add(localFileEntry);
            }
            Collections.sort(localArrayList);
        }
        if (paramFile.getParent() != null) {
            // This entry is added after sorting so that ".." stays first; a root folder has no
            // parent and gets no such entry.
            FileEntry localFileEntry = new FileEntry("..", new File(paramFile.getParent()));
            localArrayList.add(0, localFileEntry);
        }
        FileListAdapter localFileListAdapter = new FileListAdapter(contextActivity, localArrayList);
        this.adapter = localFileListAdapter;
        listView.setAdapter(localFileListAdapter);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(contextActivity);
        localBuilder.setTitle(str);
        String save = JpkiBaseActivity.currentActivity.getResources().getString(R.string.action_save);
        localBuilder.setPositiveButton(save,this);
        String cancel = JpkiBaseActivity.currentActivity.getResources().getString(R.string.cancel);
        // Cancel has no listener, so it only closes the dialog. setCancelable(false) leaves the
        // back key to onKey.
        localBuilder.setNegativeButton(cancel, null);
        localBuilder.setView(listView);
        localBuilder.setCancelable(false);
        localBuilder.setOnKeyListener(this);
        AlertDialog localAlertDialog = localBuilder.show();
        this.dialog = localAlertDialog;
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectDirectoryDialog::show: end");
    }
}
