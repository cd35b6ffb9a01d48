/*
 * Robolectric tests of ConfirmActivity when another installed app starts it for a result. Before
 * each test, a caller package with one signature is installed. openFor passes the percent-encoded
 * target URL in the "targeturl" extra, names that package as the calling activity, and polls the
 * main looper until the screen finishes or its WebView has loaded a URL. The first test points the
 * random-number URL preference at a local server and has the page call getLoginInfo. CardSteps
 * then drives the card, and the test checks the callback's certificate, signature and token before
 * the page's close call returns its data with RESULT_OK. The second test checks that a look-alike
 * host ends the screen.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.util.Base64;

import standin.portal.PortalPage;
import standin.portal.RandomNumberServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {

    @Before
    public void installTheCallingApp() {
        // Installs a package under the same name that openFor gives as the calling activity, so
        // the package manager can answer lookups about the caller.
        PackageInfo caller = new PackageInfo();
        caller.packageName = "jp.example.caller";
        caller.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
    }

    /** The calling app starts the screen for a result with its target URL; the screen's check runs in the background. */
    private static ConfirmActivity openFor(String targetUrl) throws Exception {
        // The URL is percent-encoded here, yet the first test expects the WebView to load the
        // plain form, so the screen must decode the extra itself.
        Intent intent = new Intent().putExtra("targeturl", URLEncoder.encode(targetUrl, "UTF-8"));
        ActivityController<ConfirmActivity> controller = Robolectric.buildActivity(ConfirmActivity.class, intent);
        // The calling activity is set before setup(), so it is already in place when onCreate and
        // the rest of the lifecycle run.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("jp.example.caller", "jp.example.caller.Main"));
        ConfirmActivity screen = controller.setup().get();
        // Polls at most 200 times with a 10 ms sleep, about 2 seconds, running the main-looper
        // tasks posted by the background check; it returns on timeout as well, and the assertions
        // then fail.
        for (int i = 0; i < 200 && !screen.isFinishing() && shadowOf(ConfirmActivity.webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void opensAPortalTargetSignsTheApisRandomNumberWithTheCardAndHandsTheDataBack() throws Exception {
        try (RandomNumberServer api = new RandomNumberServer()) {
            // commit() writes synchronously, so the server URL is saved before the screen is
            // opened and reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("Random number URL", api.url()).commit();
            ConfirmActivity screen = openFor("https://id.mykey.digital.go.jp/mypage/MKCAS050/?app=1");
            PortalPage page = new PortalPage(ConfirmActivity.webView);
            assertEquals("https://id.mykey.digital.go.jp/mypage/MKCAS050/?app=1", page.url());
            page.load(page.url());

            // The jsFuncKey "cb1" comes back as the first argument of the response script.
            page.call("action", "getLoginInfo", "{\"jsFuncKey\":\"cb1\"}");
            // the card steps sign the random number: INIT with the 4-digit PIN, MKPF, END
            CardSteps steps = new CardSteps();
            steps.drive(screen);
            String prefix = "javascript:Common.MK.getLoginInfoOnResponse('cb1', '0', '', '";
            assertTrue(page.script().startsWith(prefix));
            // Drops the prefix and the trailing "');" (3 characters) and splits on "', '", giving
            // the Base64 certificate, the Base64 signature and the one-time token.
            String[] answer = page.script().substring(prefix.length(), page.script().length() - 3).split("', '");
            assertEquals(Base64.getEncoder().encodeToString(steps.card.authCert), answer[0]);
            assertTrue(CardSteps.verifies(answer[0], api.randomNumber, answer[1]));
            assertEquals(api.onetimeToken, answer[2]);

            // The close call's JSON is passed back unchanged as the DATA extra of the result.
            page.call("close", "{\"token\":\"t\"}");
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("{\"token\":\"t\"}", shadowOf(screen).getResultIntent().getStringExtra("DATA"));
        }
    }

    @Test
    public void closesForATargetOffThePortalHosts() throws Exception {
        // The host only begins with the portal host and ends in ".example", so a prefix match on
        // the host would accept it; the screen must finish instead.
        assertTrue(openFor("https://id.mykey.digital.go.jp.example/mypage/").isFinishing());
    }
}
