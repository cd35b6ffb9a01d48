/*
 * Renders a list of FileInfo entries as padded rows of text and appends a slash to directory
 * names. The list given to the constructor is also ArrayAdapter's backing list, and getItem and
 * getView both index into it directly.
 */
package jp.go.pelvevo.mobile.utility;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * ListFactory差し込み用ListAdapter
 *
 */
public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {

    private List<FileInfo> mListFileInfo;
    private Context mContext;
    private static final String TEXT_TAG = "text";
    private static final int CLASS_ERR_CODE = 83;

    public FileInfoArrayAdapter(Context context, List<FileInfo> listFileInfo) {
        // The resource id -1 is passed because getView builds every row in code and never inflates
        // a layout through ArrayAdapter.
        super(context, -1, listFileInfo);
        this.mContext = context;
        this.mListFileInfo = listFileInfo;
    }

    @Override
    public FileInfo getItem(int position) {
        return mListFileInfo.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        TextView textView;
        View thisView;
        // A new row is a white LinearLayout holding one TextView tagged "text". A recycled row
        // already has that structure, so the tag lookup below finds the TextView in both cases.
        if (convertView == null) {
            layout = new LinearLayout(mContext);
            layout.setPadding(10, 10, 10, 10);
            layout.setBackgroundColor(Color.WHITE);
            textView = new TextView(mContext);
            textView.setTag(TEXT_TAG);
            textView.setPadding(10, 10, 10, 10);
            layout.addView(textView);
            thisView = layout;
        } else {
            thisView = convertView;
        }
        FileInfo Info = mListFileInfo.get(position);
        textView = (TextView) thisView.findViewWithTag(TEXT_TAG);
        // The directory check asks the file system on each bind, while the label uses the stored
        // name; a directory named "docs" shows "docs/", and a file "a.txt" shows "a.txt".
        if (true == Info.getFile().isDirectory()) {
            textView.setText(String.format("%s/", Info.getName()));
        } else {
            textView.setText(Info.getName());
        }
        return thisView;
    }
}
