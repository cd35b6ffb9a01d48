/*
 * Closes each non-null Closeable in order, keeps the caller's exception or else the first close
 * failure, and throws it only after every close has been attempted.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.Closeable;
import java.io.IOException;

/**
 * {@link java.io.Closeable} に対するユーティリティクラスです。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class CloseableUtils {

    private CloseableUtils() {
    }

    /**
     * Closeable をクローズします
     *
     * @param base
     *            {@code null} 以外の場合、クローズ処理の後にこの例外を投げます
     * @param closeables
     *            閉じるリソース
     * @throws IOException
     *             {@code base}、または {@link Closeable#close()} で最初に発生した例外を投げます
     */
    public static void close(final IOException base, final Closeable... closeables) throws IOException {
        IOException exception = base;

        for (final Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final IOException exception2) {
                    // Only the first failure is kept, so a non-null base always wins and later
                    // close errors are dropped.
                    if (exception == null) {
                        exception = exception2;
                    }
                }
            }
        }

        // Throwing after the loop ensures one failing close never leaves the remaining resources
        // open.
        if (exception != null) {
            throw exception;
        }
    }

}
