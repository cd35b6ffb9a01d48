/*
 * Keeps a per-installation identifier: a random UUID string stored in a file in the app's private
 * files directory. getUuid creates the file on first use and reads it back on every call, so the
 * same string comes back until the file is deleted. The method is synchronized so that the
 * exists-write-read sequence runs for one caller at a time within the process.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.application;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import jp.co.elbelio.itg.patissier.alacarte.util.common.internal.CloseableUtils;

/**
 * UUIDの管理クラス.<br>
 * <BR>
 * <P>
 * 必要権限<br>
 * <code>マニフェストに権限設定は不要</code>
 * 
 * 
 *
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class UuidManager {
    
    private static final String FILE_NAME = "APP_INST";
    
    /**
     * インスタンス生成を抑止する.<br>
     * <br>
     */
    private UuidManager() {
    }
    
    /**
     * UUIDの取得及び生成を行う.<br>
     * 存在しない場合は生成を行う.<br>
     * <br>
     * @param context アプリケーションコンテキスト.
     * @return UUID.
     * @throws IOException UUIDファイルの読み込み時に失敗した場合.
     */
    public static synchronized String getUuid(Context context) throws IOException {

        File file = new File( context.getFilesDir(), FILE_NAME);
        
        // ファイルが存在しない場合は新UUIDのファイルを生成する
        if (!file.exists()) {
            // Writing only when the file is absent keeps an existing identifier from being
            // replaced.
            write(file);
        }
        
        return read(file);
        
    }
    
    /**
     * UUIDファイルを読み込む.
     * 
     * @param file ファイル.
     * @return UUID.
     * @throws IOException UUIDファイルの読み込み時に失敗した場合.
     */
    private static String read(File file) throws IOException {
        
        RandomAccessFile raf = null;
        byte[] buffer = null;
        
        try {   
            raf = new RandomAccessFile(file, "r");
            // The buffer is sized from the file length, e.g. 36 bytes for a canonical UUID string,
            // and readFully fills it completely.
            buffer = new byte[(int)raf.length()];
            raf.readFully(buffer);
        } catch (IOException e) {
            // The caught exception goes to CloseableUtils.close along with the file. The return
            // below runs only if that call returns normally.
            CloseableUtils.close(e, raf);
            return new String(buffer);
        } catch (Throwable e) {
            CloseableUtils.close(null, raf);
            // Other throwables, such as runtime exceptions, are rethrown unchanged after the file
            // is closed.
            throw e;
        }
        CloseableUtils.close(null, raf);
        
        return new String(buffer);
    }
    
    /**
     * UUIDを生成してファイルに書き込む.<br>
     * 
     * @param file ファイル.
     * @throws IOException UUIDファイルの書き込み時に失敗した場合.
     */
    private static void write( File file ) throws IOException {
        
        FileOutputStream fos = null;
        
        try {
            // UUIDの生成
            fos = new FileOutputStream(file);
            // The canonical UUID text is 36 ASCII characters, written with the default charset.
            // FileOutputStream truncates the file first.
            fos.write(UUID.randomUUID().toString().getBytes());
        } catch(IOException e) {
            CloseableUtils.close(e, fos);
            return;
        } catch (Throwable e) {
            CloseableUtils.close(null, fos);
            throw e;
        }
        CloseableUtils.close(null, fos);
        
    }

}
