/*
 * Pairs a display name with a File and defines a sort order in which directories come before
 * files, with each group ordered by file name ignoring case.
 */
package jp.go.pelvevo.mobile.utility;

import java.io.File;

public class FileInfo implements Comparable<FileInfo> {

    private File mFile;
    private String mStrName;
    private static final int CLASS_ERR_CODE = 82;

    /**
     * コンストラクタ
     *
     * @param strName
     * @param file
     */
    public FileInfo(String strName, File file) {
        this.mStrName = strName;
        this.mFile = file;
    }

    /**
     * ファイル名の取得
     *
     * @return ファイル名
     */
    public String getName() {
        return this.mStrName;
    }

    /**
     * Fileの取得
     *
     * @return File
     */
    public File getFile() {
        return this.mFile;
    }

    /**
     * 比較用メソッド
     *
     * @param fileInfo
     * @return int
     */
    @Override
    public int compareTo(FileInfo fileInfo) {


        // Example: directory "B" against file "a" returns -1, so the directory sorts first even
        // though "a" < "b" alphabetically. Ties within a group compare mFile.getName() and not
        // mStrName, so the display name never affects the order.
        if (true == mFile.isDirectory() && false == fileInfo.getFile().isDirectory()) {
            return -1;
        } else if (false == mFile.isDirectory() && true == fileInfo.getFile().isDirectory()) {
            return 1;
        } else {
            return this.mFile.getName().toLowerCase().compareTo(fileInfo.getFile().getName().toLowerCase());
        }
    }
}
