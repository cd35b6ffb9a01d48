/*
 * Checks the top screen as started from the launcher entry. Startup must load the settings, the
 * progress logger, the card reader and the certificate history. Each menu button starts its screen
 * or opens a web page, and the bar menu opens the version screen. The update reminder opens at
 * start only when it is switched on and a recorded certificate expires soon. The singletons are
 * cleared before starting, so finding them set afterwards shows that startup filled them.
 */
package jp.go.pelvevo.mobile.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.log.JpkiProgressDialog;
import app.minovel.CertificateHistoryFileController;
import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.certview.ElviRioCACertActivity;
import jp.go.pelvevo.mobile.certview.ElviRioOtherActivity;
import jp.go.pelvevo.mobile.certview.ElviRioUserCertActivity;
import jp.go.pelvevo.mobile.changepassword.SelectChangePWRootActivity;
import jp.go.pelvevo.mobile.checkenvironment.CheckEnvironmentActivity;
import jp.go.pelvevo.mobile.pclink.PcLinkMenuActivity;
import jp.go.pelvevo.mobile.proxysetting.ProxySettingActivity;
import jp.go.pelvevo.mobile.revoke.RevokeStartActivity;
import jp.go.pelvevo.mobile.updatereminder.UpdateReminderActivity;
import jp.go.pelvevo.mobile.updatereminder.UpdateReminderSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The history file jpki.dc_list is read from this private jpki directory.
     */
    private static File appFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getDir("jpki", Context.MODE_PRIVATE), name);
    }

    /** Starts the top screen from its launcher entry, as the home screen does. */
    private static MainActivity start() {
        // The launcher intent is resolved through the package manager, so the test fails if the
        // manifest no longer lists the top screen as a launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(MainActivity.class.getName())) {
                return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            }
        }
        // Reached only when no launcher activity has the top screen's class name.
        throw new AssertionError("no launcher entry for the top screen");
    }

    @Test
    public void startsFromItsLauncherEntryWithSettingsLogCardReaderAndHistory() throws IOException {
        // A proxy host in the file is later read back to prove that startup loaded the settings.
        Phone.writeSettings("PROXY_HOST=proxy.example\n");
        // Each singleton is reset first, so the non-null checks below can only pass if startup set
        // it again.
        JpkiProgressDialog.getInstance().releaseLogger();
        CardReader.instance = null;
        CertificateHistoryFileController.instance.lastInitTime = null;

        MainActivity top = start();

        assertEquals("proxy.example", JPKIPropertyFileManager.getInstance().getProxyHost());
        assertNotNull(JpkiProgressDialog.getInstance().logger);
        assertNotNull(CardReader.instance);
        assertNotNull(CertificateHistoryFileController.instance.lastInitTime);
        // The proxy button must be visible, and startup must start no other screen in this setup.
        assertTrue(top.findViewById(R.id.BUTTON_PROXY_SETTING).isShown());
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity top = start();
        // Each row pairs a button id with the activity class its click must start.
        Object[][] buttons = {
                {R.id.BUTTON_VIEW_USER_SIGN_CERT, ElviRioUserCertActivity.class},
                {R.id.BUTTON_VIEW_USER_AUTH_CERT, ElviRioCACertActivity.class},
                {R.id.BUTTON_VIEW_OTHER_CERT, ElviRioOtherActivity.class},
                {R.id.BUTTON_CERT_DOWNLOAD_SOFT, RevokeStartActivity.class},
                {R.id.BUTTON_READ_IC_CARD, PcLinkMenuActivity.class},
                {R.id.BUTTON_HOTLINE_QRCODE, CheckEnvironmentActivity.class},
                {R.id.BUTTON_CHANGE_USER_SIGN_PASSWD, SelectChangePWRootActivity.class},
                {R.id.BUTTON_UPDATE_REMINDER_SETTING, UpdateReminderSettingActivity.class},
                {R.id.BUTTON_PROXY_SETTING, ProxySettingActivity.class}};
        // getNextStartedActivity consumes the recorded intent, so each click is checked only
        // against its own start.
        for (Object[] button : buttons) {
            top.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        }
        // These two buttons open web pages, checked through the intent's data string.
        top.findViewById(R.id.BUTTON_HOTLINE).performClick();
        assertEquals("http://www.pelvevo.go.jp/", shadowOf(top).getNextStartedActivity().getDataString());
        top.findViewById(R.id.BUTTON_HOTLINE_WITHOUT_ID).performClick();
        assertEquals("http://www.pelvevo.go.jp/download/howto_android/index.html",
                shadowOf(top).getNextStartedActivity().getDataString());

        // The close button opens a popup menu whose first item is the version entry; its listener
        // is called directly to start the version screen.
        top.findViewById(R.id.close_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(top.getString(R.string.version_title), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(JPKIVersionActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheReminderAtStartOnlyWhenOnAndARecordedCertificateExpiresWithinThreeMonths() throws IOException {
        // Each case is switch, days to expiry and expected result. Switched on with 30 days opens
        // the reminder, on with 200 days does not, and off with 30 days does not, so the limit
        // lies between 30 and 200 days.
        String[][] cases = {{"1", "30", "yes"}, {"1", "200", "no"}, {"0", "30", "no"}};
        for (String[] reminder : cases) {
            Calendar notAfter = Calendar.getInstance();
            notAfter.add(Calendar.DATE, Integer.parseInt(reminder[1]));
            String line = "A,0A1B," + new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(notAfter.getTime()) + ",2024-01-05 10:00:00\n";
            // The file is rewritten for each case as the switch line followed by one
            // authentication record.
            Files.write(appFile("jpki.dc_list").toPath(), (reminder[0] + "\n" + line).getBytes(StandardCharsets.UTF_8));

            // A new top screen per case reads the new file; next is null when startup opened
            // nothing.
            Intent next = shadowOf(start()).getNextStartedActivity();
            // The joined case text is the failure message, so a failure names the row that broke.
            assertEquals(String.join(",", reminder), reminder[2].equals("yes"),
                    next != null && next.getComponent().getClassName().equals(UpdateReminderActivity.class.getName()));
        }
    }
}
