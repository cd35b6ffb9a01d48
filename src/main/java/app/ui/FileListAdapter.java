/*
 * Supplies one row per FileEntry to a list in a ViewCertAbstractActivity. Each row is built in
 * code as a white, padded LinearLayout holding a single TextView. Rows are recycled through
 * convertView, the text view is found again by its tag, and directories are shown with a trailing
 * slash.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.elvirio.ViewCertAbstractActivity;

import java.util.ArrayList;

// arrayadapterクラスを継承したfilelistadapterクラスの作成
public final class FileListAdapter extends ArrayAdapter {
    public final ArrayList entries;
    public final ViewCertAbstractActivity context;

    // コンストラクタ
    public FileListAdapter(ViewCertAbstractActivity activity, ArrayList fileDataList) {
        // The layout resource -1 is never inflated, because getView below builds every row itself.
        super(activity, -1, fileDataList);
        context = activity;
        entries = fileDataList;
    }

    @Override
    public final Object getItem(int index) {
        int indexNum = index;
        // Reads the stored list directly and casts, so every element must be a FileEntry.
        return (FileEntry) this.entries.get(indexNum);
    }

    /**
     * 指定したpositionのViewを返す
     */
    @Override
    public final View getView(int index, View view, ViewGroup parent) {
        View convertView = view;
        View resultView;
        TextView textView;

        // Viewが無い場合は生成
        if (convertView == null) {

            LinearLayout linearLayout;
            linearLayout = new LinearLayout(context);
            resultView = linearLayout;

            // レイアウト調整
            linearLayout.setPadding(10, 10, 10, 10);
            linearLayout.setBackgroundColor(Color.WHITE);

            textView = new TextView(context);
            // 後でfindViewWithTagでViewを取得するためのタグを設定
            textView.setTag("text");
            // パディング設定
            textView.setPadding(10, 10, 10, 10);
            linearLayout.addView(textView);
        } else resultView = convertView;

        // リストの位置のデータを取得
        FileEntry fileEntry;
        fileEntry = (FileEntry) entries.get(index);

        // データをViewに設定
        textView = (TextView) resultView.findViewWithTag("text");
        if (fileEntry.file.isDirectory()) {
            // For example, a directory entry named "certs" shows as "certs/".
            textView.setText(fileEntry.name + "/");
        } else {
            textView.setText(fileEntry.name);
        }

        // Viewを返す
        return resultView;
    }
}
