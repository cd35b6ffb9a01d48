/*
 * Chooses a single file in the same style as the folder picker. showFileList lists every file and
 * subfolder of a folder, and each tap either reopens the list for a folder or hands the chosen
 * file to activity.handleFileSelected. The Cancel button and the back key both go through
 * cancel(), so either way the activity is called with null.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.certview.ElviRioOtherActivity;
import jp.go.pelvevo.mobile.R;

/**
 * File picker for ElviRioOtherActivity. Tapping a folder moves into it. Picking a file, or
 * cancelling, reports back through handleFileSelected.
 */
public final class SelectFileDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
    /**
     * Receives the result through handleFileSelected, while context supplies the views; both must
     * be set before showFileList.
     */
    public ElviRioOtherActivity activity;

    public FileListAdapter adapter;

    public ElviRioOtherActivity context;

    public AlertDialog dialog;


    /**
     * This also works when no dialog is open: the dismiss is skipped, but null is still reported.
     */
    public final void cancel() {
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::doCancel: start");
        AlertDialog alertDialog = dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
            dialog = null;
        }
        activity.handleFileSelected(null);
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::doCancel: end");
    }

    /**
     * Unlike the folder picker, this lists regular files too, so one can be picked. A missing path
     * throws codes 36 and 19 (detail "00130000") and shows nothing.
     */
    public final void showFileList(File file) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::show: start");
        if(!file.exists()) {
            JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::show : Abnormal end");
            throw new JpkiException(36, 19, 0, "invalid fileDirectory");
        }
        String str = file.getAbsolutePath();
        ElviRioOtherActivity contextActivity = this.context;
        ListView listView = new ListView(contextActivity);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(this);
        File[] files = file.listFiles();
        ArrayList<FileEntry> arrayList = new ArrayList();
        if(files != null){
            for ( File localFile2 : files){
                FileEntry localFileEntry = new FileEntry(localFile2.getName(), localFile2);
                arrayList.add(localFileEntry);
            }
            Collections.sort(arrayList);
        }
        // ".." is added after sorting so it stays at the top; a root path gets none.
        if (file.getParent() != null) {
            FileEntry localFileEntry = new FileEntry("..", new File(file.getParent()));
            arrayList.add(0, localFileEntry);
        }
        FileListAdapter adapter = new FileListAdapter(contextActivity, arrayList);
        this.adapter = adapter;
        listView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
        builder.setTitle(str);
        String cancel = JpkiBaseActivity.currentActivity.getResources().getString(R.string.cancel);
        builder.setNegativeButton(cancel,this);
        builder.setView(listView);
        builder.setCancelable(false);
        builder.setOnKeyListener(this);
        AlertDialog alertDialog = builder.show();
        dialog = alertDialog;
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::show: end");
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onClick: start");
        cancel();
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onClick: end");
    }


    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onItemClick: start");
        AlertDialog alertDialog = dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
            dialog = null;
        }
        FileEntry fileEntry = (FileEntry)adapter.entries.get(i);
        if(fileEntry.file.isDirectory()) {
            try {
                showFileList(fileEntry.file);
            } catch (JpkiException jpkiException) {
                JpkiProgressDialog.getInstance().logError(jpkiException.getMessage(), jpkiException);
            }
        } else {
            this.activity.handleFileSelected(fileEntry.file);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onItemClick: end");
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int i, KeyEvent keyEvent) {
        int keyCode = JpkiUtil.getKeyCodeLogged("JPKISelectFileDialog::onKey: start", keyEvent);
        JpkiUtil.logInt("JPKISelectFileDialog::onKey: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            JpkiProgressDialog.getInstance().logInfo("JPKISelectFileDialog::onKey: KeyEvent :" + keyEvent.getAction(), 3);
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                cancel();
                JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onKey: end");
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::onKey: end");
        return false;
    }
}
