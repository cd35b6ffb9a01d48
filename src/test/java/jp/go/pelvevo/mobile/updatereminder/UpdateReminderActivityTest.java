/*
 * Checks the certificate update reminder screens against the history file in the app's private
 * jpki directory. The file's first line is the reminder switch, and each following line is a
 * record of class, serial, expiry date and recorded time. The list screen shows only records
 * nearing expiry, ordered by expiry, and its erase button strips them from the file. The setting
 * screen starts from a missing file, writes 1 on yes and 0 on no, and either moves to the
 * confirmation screen or closes.
 */
package jp.go.pelvevo.mobile.updatereminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.minovel.CertificateHistoryFileController;
import app.ui.JpkiFormatUtil;
import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReminderActivityTest {
    private static File historyFile() {
        return new File(RuntimeEnvironment.getApplication().getDir("jpki", Context.MODE_PRIVATE), "jpki.dc_list");
    }

    /** Today plus the given days, as the history file writes notAfter. */
    private static String inDays(int days) {
        // Dates are relative to today, so the same rows fall on the same side of the near-expiry
        // limit whenever the test runs.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // The pattern yields a four-digit year, month and day joined by hyphens, the form the
        // history file uses for expiry.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(day.getTime());
    }

    private static String history() throws IOException {
        return new String(Files.readAllBytes(historyFile().toPath()), StandardCharsets.UTF_8);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheCertificatesNearExpiryByDateAndErasesThem() throws IOException {
        // The record 365 days out must survive the erase, and it must be the only record left
        // afterwards.
        String later = "S,0C2D," + inDays(365) + ",2024-01-06 10:00:00\n";
        // Rows expire in 20, 365, 60 and 40 days. The three near ones are listed in order 20, 40,
        // 60, so index 1 is the authentication record 0E3F and index 2 is 0B1C.
        String history = "1\nS,0A1B," + inDays(20) + ",2024-01-05 10:00:00\n" + later + "S,0B1C," + inDays(60)
                + ",2024-01-05 10:00:00\nA,0E3F," + inDays(40) + ",2024-01-07 10:00:00\n";
        Files.write(historyFile().toPath(), history.getBytes(StandardCharsets.UTF_8));
        // The controller is re-initialised after the write, so it reads the new file contents.
        CertificateHistoryFileController.instance.initialize(RuntimeEnvironment.getApplication());

        UpdateReminderActivity screen = Robolectric.setupActivity(UpdateReminderActivity.class);
        ListView list = screen.findViewById(R.id.updateReminder_listCertificate);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("利用者証明用", text(row, R.id.update_reminder_dcClass_value));
        assertEquals("0E3F", text(row, R.id.update_reminder_serialNumber_value));
        // The expiry is shown as a Japanese era date built from the expiry date with its hyphens
        // removed.
        assertEquals(JpkiFormatUtil.formatJapaneseEraDate(inDays(40).replace("-", "")),
                text(row, R.id.update_reminder_notAfter_value));
        assertEquals("0B1C", text(list.getAdapter().getView(2, null, list), R.id.update_reminder_serialNumber_value));

        screen.findViewById(R.id.updateReminder_button_deleteInfo).performClick();
        // Erasing keeps the switch line and the far record, and the list screen then closes.
        assertEquals("1\n" + later, history());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingSwitchesTheReminderOnAndOffInTheFile() throws IOException {
        // With no history file present, the setting screen alone decides the whole file content
        // checked below.
        historyFile().delete();
        CertificateHistoryFileController.instance.initialize(RuntimeEnvironment.getApplication());

        UpdateReminderSettingActivity setting = Robolectric.setupActivity(UpdateReminderSettingActivity.class);
        setting.findViewById(R.id.updateReminderSetting_button_yes).performClick();
        // Yes writes just the switch value 1 and moves on to the confirmation screen.
        assertEquals("1\n", history());
        assertEquals(UpdateReminderConfirmActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // The confirmation screen is built separately, since the started intent is only recorded
        // and not launched.
        UpdateReminderConfirmActivity confirm = Robolectric.setupActivity(UpdateReminderConfirmActivity.class);
        confirm.findViewById(R.id.updateReminderConfirm_button_complete).performClick();
        assertTrue(confirm.isFinishing());

        setting = Robolectric.setupActivity(UpdateReminderSettingActivity.class);
        setting.findViewById(R.id.updateReminderSetting_button_no).performClick();
        assertEquals("0\n", history());
        assertTrue(setting.isFinishing());
    }
}
