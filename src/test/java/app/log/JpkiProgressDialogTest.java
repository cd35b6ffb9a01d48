/*
 * Checks that the logger, once configured with level 20, writes one file in the app's external
 * files directory, named with a fixed prefix and fourteen digits. The file keeps a level-3 message
 * and drops the level-5 one.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JpkiProgressDialogTest {
    @Test
    public void logFileTakesMessagesUpToTheConfiguredLevel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JpkiProgressDialog log = JpkiProgressDialog.getInstance();
        // Releasing first drops any logger left from an earlier test, so configure opens a new
        // file and the file read below is the one written here.
        log.releaseLogger();
        // LOG_LEVEL 20: up to level 3 (arguments and results), not level 5 (secrets)
        log.configure(context, 20);
        log.logInfo("readBinary: length:32", 3);
        log.logInfo("login: pin:1234", 5);
        // The logger is let go before the file is read, so its writes are finished by then.
        log.releaseLogger();

        // The pattern is the fixed prefix followed by exactly fourteen digits and .log.
        File[] files = context.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("XJUZJPKIMobile\\d{14}\\.log"));
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("INFO: readBinary: length:32"));
        // Searching only for "pin" shows that no part of the level-5 line got into the file, not
        // even its text before the PIN.
        assertFalse(text, text.contains("pin"));
    }
}
