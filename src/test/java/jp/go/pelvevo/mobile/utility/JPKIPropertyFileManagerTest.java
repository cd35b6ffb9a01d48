/*
 * Checks the shared settings manager, which loads built-in defaults, overlays the settings file
 * and can write itself back. Each initSetting call rebuilds its values from the defaults and the
 * file, so values changed in memory but never written are lost. A value that fails to parse as a
 * number shows an error dialog on the screen passed in.
 */
package jp.go.pelvevo.mobile.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.ui.ScreenActivity;
import jp.go.pelvevo.mobile.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JPKIPropertyFileManagerTest {
    @Test
    public void readsTheDefaultsThenTheFileAndWritesItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JPKIPropertyFileManager settings = JPKIPropertyFileManager.getInstance();
        // Deleting the file first makes this load see the defaults only.
        Phone.settingsFile().delete();
        settings.initSetting(context);
        assertTrue(settings.isInitialized());
        assertEquals("https://online2.pelvevo.go.jp/", settings.getOnlineUrl());
        assertEquals(9, settings.getLogLevel());
        assertEquals(20000, settings.getTimeout());

        // LOG_LEVEL is written with spaces around 20 and still reads as 20, so the value is
        // trimmed before parsing; keys absent from the file, such as the CVS address, keep their
        // defaults.
        Phone.writeSettings("ONLINE_URL=http://127.0.0.1:18080/\nPROXY_PORT=8080\nLOG_LEVEL= 20 \n");
        settings.initSetting(context);
        assertEquals("http://127.0.0.1:18080/", settings.getOnlineUrl());
        assertEquals(8080, settings.getProxyPort());
        assertEquals(20, settings.getLogLevel());
        assertEquals("https://cvs2.pelvevo.go.jp/", settings.getCvsUrl());

        // The host is written to the file, then the in-memory host and timeout are changed without
        // writing. Reloading restores the written host and the default timeout of 20000, and keeps
        // the online address the file already held.
        settings.setProxyHost("proxy.local");
        settings.writeFile(context);
        settings.setProxyHost("");
        settings.setTimeout(1);
        settings.initSetting(context);
        assertEquals("proxy.local", settings.getProxyHost());
        assertEquals(20000, settings.getTimeout());
        assertEquals("http://127.0.0.1:18080/", settings.getOnlineUrl());
    }

    @Test
    public void aBadNumberShowsTheInvalidSettingError() throws Exception {
        // A real screen is built so the error dialog has a window to show on.
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // 20s is not a plain number, so loading it must fail with E0011 and detail 000C0005.
        Phone.writeSettings("TIMEOUT=20s\n");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JPKIPropertyFileManager.getInstance().initSetting(screen);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("E0011", ((TextView) dialog.findViewById(R.id.error_code_txt)).getText().toString());
        assertEquals("000C0005", ((TextView) dialog.findViewById(R.id.error_detail_code_txt)).getText().toString());
    }
}
