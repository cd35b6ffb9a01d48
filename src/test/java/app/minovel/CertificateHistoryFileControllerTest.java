/*
 * Tests the certificate history file, which is read as one header line followed by
 * type,fingerprint,notAfter,openTime records. The history is capped at ten records per type, and a
 * new entry pushes out the record opened longest ago. Saving writes the header and then the
 * records, with the newest last. A second test checks the expiry-reminder window, from three
 * months before notAfter through the whole expiry day, and checks that a record with an unreadable
 * date is skipped rather than ending the search.
 */
package app.minovel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateHistoryFileControllerTest {
    /**
     * Builds a type S record with the given fingerprint, expiry date and last-open time; its other
     * fields keep their defaults.
     */
    private static MinoVelItem item(String fingerprint, String notAfter, String openTime) {
        MinoVelItem item = new MinoVelItem();
        item.type = "S";
        item.fingerprint = fingerprint;
        item.notAfter = notAfter;
        item.openTime = openTime;
        return item;
    }

    @Test
    public void keepsTenCertificatesPerTypeAndDropsTheLeastRecentlyViewed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getDir("jpki", Context.MODE_PRIVATE), "jpki.dc_list");
        StringBuilder lines = new StringBuilder("0\n");
        // Twelve records, fingerprints 10 to 21, opened 2024-01-10 through 2024-01-21: two more
        // than the cap of ten.
        for (int i = 10; i < 22; i++) {
            lines.append("S,").append(i).append(",2030-01-01,2024-01-").append(i).append(" 10:00:00\n");
        }
        Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        CertificateHistoryFileController history = CertificateHistoryFileController.instance;
        history.initialize(app);
        // Only ten of the twelve are kept. The saved lines below show these are 10 to 19, because
        // after one insert the first record is 11.
        assertEquals(10, history.sHistory.size());

        // The eleventh S record drops 10, the one opened longest ago, so the list stays at ten: 11
        // to 19, then AA.
        CertificateHistoryFileController.insertHistoryEntry(item("AA", "2030-01-01", "2024-02-01 10:00:00"), history.sHistory);
        history.saveToFile(app);
        List<String> saved = Files.readAllLines(file.toPath());
        // One header line plus ten records.
        assertEquals(11, saved.size());
        assertEquals("S,11,2030-01-01,2024-01-11 10:00:00", saved.get(1));
        assertEquals("S,AA,2030-01-01,2024-02-01 10:00:00", saved.get(10));
    }

    @Test
    public void remindsFromThreeMonthsBeforeExpiryUntilTheExpiryDay() throws Exception {
        ArrayList<MinoVelItem> list = new ArrayList<>();
        list.add(item("AA", "2025-06-30", "2024-01-01 10:00:00"));
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
        // Each case pairs a moment with the expected count for the record expiring 2025-06-30. The
        // window opens at the start of 2025-03-30, holds until late on the expiry day, and is
        // closed at 2025-07-01 00:00.
        String[][] cases = {{"2025-03-29 23:59", "0"}, {"2025-03-30 00:00", "1"}, {"2025-06-30 18:00", "1"}, {"2025-07-01 00:00", "0"}};
        for (String[] day : cases) {
            assertEquals(day[0], Integer.parseInt(day[1]),
                    CertificateHistoryFileController.getNotAfterListFromTarget(list, at.parse(day[0])).size());
        }
        // a record whose date cannot be read does not hide the records after it
        list.add(0, item("BB", "unreadable", "2024-01-01 10:00:00"));
        // With BB first, the count is still 1: the unreadable record is passed over, and AA,
        // inside its window on 2025-06-01, is still found.
        assertEquals(1, CertificateHistoryFileController.getNotAfterListFromTarget(list, at.parse("2025-06-01 12:00")).size());
    }
}
