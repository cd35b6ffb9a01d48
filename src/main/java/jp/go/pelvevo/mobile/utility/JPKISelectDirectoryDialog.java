/*
 * Shows a folder picker as an AlertDialog whose title is the current directory's path and whose
 * list holds that directory's subdirectories, sorted, with a ".." entry for the parent placed
 * first. Tapping an entry dismisses the dialog and calls show again for that directory, so
 * browsing is a chain of fresh dialogs that share mDlg, mFileDirectory and the adapter. The select
 * button hands the directory now shown to the listener, while cancel or a released Back key just
 * closes the dialog.
 */
package jp.go.pelvevo.mobile.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ディレクトリ選択ダイアログ.
 */
public class JPKISelectDirectoryDialog implements AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	/**
	 * ディレクトリ選択時のリスナ.
	 */
	public interface OnDirectorySelectListener {
		void onDirectorySelect(File fileDirectory);
	}

	private static final int CLASS_ERR_CODE = 18;

	private Context mParent;
	private OnDirectorySelectListener mListener;
	private AlertDialog mDlg;
	/**
	 * Directory of the dialog now on screen; show sets it only after the existence check passes,
	 * so a failed show keeps the previous value.
	 */
	private File mFileDirectory = null;
	private FileInfoArrayAdapter mFileInfoArrayAdapter;

	public JPKISelectDirectoryDialog(Context parent,
			OnDirectorySelectListener listener) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::JPKISelectDirectoryDialog: start");
		this.mParent = parent;
		this.mListener = listener;
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::JPKISelectDirectoryDialog: end");
	}

	public void show(File fileDirectory) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::show: start");
		// Only existence is checked. For a plain file, listFiles returns null, so the list holds
		// just the ".." entry.
		if (!fileDirectory.exists()) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKISelectDirectoryDialog::show : Abnormal end");
			throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT,
					CLASS_ERR_CODE, 0,
					"invalid fileDirectory");
		}

		this.mFileDirectory = fileDirectory;
		String message = fileDirectory.getAbsolutePath();
		ListView listView = new ListView(mParent);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);

		// ディレクトリに存在しているディレクトリのリスト
		File[] files = fileDirectory.listFiles();
		List<FileInfo> fileList = new ArrayList<FileInfo>();

		if (files != null) {
			// ディレクトリのみ追加
			for (File file : files) {
				if (file.isDirectory()) {
					fileList.add(new FileInfo(file.getName(), file));
				}
			}
			// The parent entry is inserted after sorting so it stays at position 0; a root
			// directory has no parent and gets no ".." entry.
			Collections.sort(fileList);
		}

		// パラメーターのファイルに親ファイルが存在すれば追加
		if (fileDirectory.getParent() != null) {
			fileList.add(0,
					new FileInfo("..", new File(fileDirectory.getParent())));
		}

		mFileInfoArrayAdapter = new FileInfoArrayAdapter(mParent, fileList);
		listView.setAdapter(mFileInfoArrayAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(message);
		builder.setPositiveButton(JPKIBaseActivity
				.getCurrentActivity().getResources().getString(
				R.string.select), this);
		builder.setNegativeButton(JPKIBaseActivity
				.getCurrentActivity().getResources()
				.getString(R.string.cancel), null);
		builder.setView(listView);
		// Not cancelable, so Back does not close the dialog on its own; onKey closes it when the
		// key is released.
		builder.setCancelable(false);
		builder.setOnKeyListener(this);
		mDlg = builder.show();

		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::show: end");
	}

	/**
	 * ディレクトリ選択.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onItemClick: start");
		// ダイアログが存在する場合
		if (mDlg != null) {
			mDlg.dismiss();
			mDlg = null;
		}

		FileInfo fileInfo = mFileInfoArrayAdapter.getItem(position);
		try {
			// 選択したディレクトリでダイアログを再表示
			show(fileInfo.getFile());
		} catch (JPKIMobileException e) {
			JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					e.getMessage(), e);
		}
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onItemClick: end");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onClick: start");
		// Registered only on the positive button, so which is not checked; the negative button has
		// no listener and only closes the dialog.
		mListener.onDirectorySelect(mFileDirectory);
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onClick: end");
	}

	@Override
	public boolean onKey(final DialogInterface dialog, int keyCode,
			KeyEvent event) {
		// ダイアログのキャンセル
		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onKey: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKISelectDirectoryDialog::onKey: keyCode :" + keyCode);

		// 戻るボタンの場合
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKISelectDirectoryDialog::onKey: KeyEvent :"
							+ event.getAction());

			// キーが離された場合
			if (event.getAction() == KeyEvent.ACTION_UP) {
				mDlg.dismiss();
				mDlg = null;
				JPKILog.getInstance().outputMethodInfo(
						"JPKISelectDirectoryDialog::onKey: end");
				return true;
			}
		}

		JPKILog.getInstance().outputMethodInfo(
				"JPKISelectDirectoryDialog::onKey: end");
		return false;
	}

}
