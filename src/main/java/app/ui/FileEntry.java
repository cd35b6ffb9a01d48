/*
 * Holds a display name alongside a File for the file list. Entries are ordered by the File's own
 * name, not by the name field.
 */
package app.ui;

import java.io.File;

public final class FileEntry implements Comparable {
    public final String name;
    public final File file;

    public FileEntry(String name, File file) {
        this.name = name;
        this.file = file;
    }

    // ディレクトリを先に、同種同士は名前順（大文字小文字を区別しない）
    @Override
    public final int compareTo(Object other) {
        FileEntry otherFile = (FileEntry) other;
        File file1 = this.file;
        int retNum = 1;
        // Traced cases: a directory against a file gives -1, and a file against a directory skips
        // both branches and keeps 1. Two directories named "Docs" and "apps" compare "docs" with
        // "apps" and give a positive result.
        if (file1.isDirectory() && !otherFile.file.isDirectory()) {
            retNum = -1;
        } else if (file1.isDirectory() || !otherFile.file.isDirectory()) {
            String currentFileName = file1.getName().toLowerCase();
            String otherFileName = otherFile.file.getName().toLowerCase();
            retNum = currentFileName.compareTo(otherFileName);
        }
        return retNum;
    }
}
