/*
 * Robolectric tests of the portal MainActivity. start() runs the activity through setup() and
 * idles the main looper so the first page load has happened. A PortalPage wrapped around the
 * WebView then reads the URLs and scripts it received and makes the page's calls into the app. The
 * tests cover the start host chosen by the saved settings, the deep-link host check, the
 * screenshot permission flow, and QR and card-face results that come back as callbacks keyed by
 * cardId. They also cover the settings overlay, the account job, and card login and signing driven
 * by CardSteps.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Base64;

import jp.go.pelvevo.mobile.Phone;
import jp.go.quatetor.mkpf.app.mkpfmypage.CardSteps;
import jp.go.quatetor.mkpf.app.mkpfmypage.R;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen.MKCYInputAssistanceAPICCardSetActivity;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen.MKCYInputAssistanceAPICCardSetActivityTest;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr.MKCYQrActivity;
import standin.card.SimulatedCard;
import standin.portal.PortalPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(Intent intent) {
        MainActivity portal = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the work posted during setup, such as the first load, so the URL can be read
        // straight after start() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return portal;
    }

    @Test
    public void startsOnThePortalHostTheSavedSettingPicks() {
        PortalPage page = new PortalPage(start(new Intent()).webView);
        // With no saved setting, the start page is MKCAS010 on the digital.go.jp host.
        assertEquals("https://id.mykey.digital.go.jp/mypage/MKCAS010/", page.url());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Bulk setting", false).putString("Quatetor portal URL", "http://127.0.0.1:8080").commit();
        assertEquals("http://127.0.0.1:8080/mypage/MKCAS010/", new PortalPage(start(new Intent()).webView).url());
    }

    @Test
    public void opensADeepLinkToAPortalHostAndRefusesAnyOther() {
        // A deep link to a portal host is loaded exactly as given, query included, and the
        // activity stays open.
        MainActivity portal = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://id.mykey.quatetor.go.jp/mypage/MKCAS020/?x=1")));
        assertEquals("https://id.mykey.quatetor.go.jp/mypage/MKCAS020/?x=1", new PortalPage(portal.webView).url());
        assertFalse(portal.isFinishing());

        // A host that only extends a portal host with ".example" is refused, and the activity
        // finishes.
        MainActivity other = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://id.mykey.digital.go.jp.example/")));
        assertTrue(other.isFinishing());
    }

    @Test
    public void writesTheScreenshotAndReportsIt() throws Exception {
        MainActivity portal = start(new Intent());
        PortalPage page = new PortalPage(portal.webView);
        // The screenshot job first asks for WRITE_EXTERNAL_STORAGE; the test answers that request
        // directly below.
        page.call("action", "screenshot", "{\"cardId\":\"s1\"}");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        // A denied permission is reported to the page with code 3 under cardId s1, and no file is
        // written.
        portal.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:Common.MK.screenshotOnResponse('s1', '3');", page.script());

        // With the permission granted and the Pictures directory in place, the next request saves
        // the image instead of asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        page.fill();
        page.call("action", "screenshot", "{\"cardId\":\"s2\"}");
        assertEquals("javascript:Common.MK.screenshotOnResponse('s2', '0');", page.script());
        // Exactly one non-empty PNG must be in Pictures/Screenshots, which also shows that the
        // denied request saved nothing.
        File[] saved = new File(pictures, "Screenshots").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
    }

    @Test
    public void theQrAndCardFaceResultsReachTheirPageCallbacks() throws Exception {
        MainActivity portal = start(new Intent());
        PortalPage page = new PortalPage(portal.webView);

        // readQRCode starts MKCYQrActivity for a result. Pressing back on that screen returns code
        // 7 with empty data, which reaches the page under cardId q1.
        page.call("action", "readQRCode", "{\"cardId\":\"q1\"}");
        ShadowActivity.IntentForResult qr = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(MKCYQrActivity.class.getName(), qr.intent.getComponent().getClassName());
        MKCYQrActivity qrScreen = Robolectric.buildActivity(MKCYQrActivity.class, qr.intent).setup().get();
        qrScreen.back(null);
        shadowOf(portal).receiveResult(qr.intent, shadowOf(qrScreen).getResultCode(), shadowOf(qrScreen).getResultIntent());
        assertEquals("Common.MK.readQRCodeOnResponse('q1', '7', '');", page.script());

        // NFC must be on before the card-face request, so the portal starts the card screen.
        Phone.nfcOn();
        page.call("action", "inputAssistKenmen", "{\"cardId\":\"k1\",\"randomNum\":\"77\"}");
        ShadowActivity.IntentForResult cardFace = shadowOf(portal).getNextStartedActivityForResult();
        // The portal starts the card-face screen with request code 70; receiveResult reuses the
        // same intent so the result is matched to that request.
        assertEquals(70, cardFace.requestCode);
        assertEquals(MKCYInputAssistanceAPICCardSetActivity.class.getName(), cardFace.intent.getComponent().getClassName());
        SimulatedCard card = new SimulatedCard();
        // readCardFace enters PIN 1234 and taps the card, returning the screen's result intent,
        // which is then delivered with result code -1.
        Intent read = MKCYInputAssistanceAPICCardSetActivityTest.readCardFace(cardFace.intent, "1234", card);
        shadowOf(portal).receiveResult(cardFace.intent, -1, read);
        // The callback lists result 0, name, address, birth date, gender, certificate and hash in
        // that order, the last two copied from the result extras.
        assertEquals("Common.MK.inputAssistKenmenOnResponse('k1', '0', '見本　花子', '" + card.holder.address + "', '"
                + card.holder.birthDate + "', '2', '" + read.getStringExtra("authCert") + "', '"
                + read.getStringExtra("hash") + "');", page.script());
    }

    @Test
    public void theSettingsOverlaySwitchesTheHostAndKeepsTheChoice() {
        MainActivity portal = start(new Intent());
        PortalPage page = new PortalPage(portal.webView);
        // Opens the settings overlay, opens the menu, turns bulk setting off and closes. Closing
        // reloads the top page on the quatetor.go.jp host with TOPBtnON=1 and saves the switch as
        // false.
        portal.onClick_Setting(null);
        assertEquals(android.view.View.VISIBLE, portal.findViewById(R.id.layout_setting).getVisibility());
        portal.onClick_Menu(null);
        ((android.widget.Switch) portal.findViewById(R.id.switch_bulk_setting)).setChecked(false);
        portal.onClick_Close(null);
        assertEquals("https://id.mykey.quatetor.go.jp/mypage/MKCAS010/?TOPBtnON=1", page.url());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(portal).getBoolean("Bulk setting", true));
    }

    @Test
    public void theAccountJobOpensTheAccountPage() throws Exception {
        PortalPage page = new PortalPage(start(new Intent()).webView);
        // The account job sends the WebView to the account page of the login portal.
        page.call("action", "account", "{}");
        assertEquals("https://login.portal.example/account/", page.url());
    }

    @Test
    public void thePagesCardLoginRunsInitMkpfAndEndAndHandsCertificateAndSignatureToTheFrame() throws Exception {
        CardSteps steps = new CardSteps();
        MainActivity portal = start(new Intent());
        PortalPage page = new PortalPage(portal.webView);
        // The page asks for card login by loading this android_action URL, and its sign parameter
        // is the text to be signed.
        page.load("https://android_action?cmd=logincard&sign=LOGIN-0123");
        steps.drive(portal);
        String prefix = "javascript:iframe=document.getElementById('content1');iframe.contentWindow.LoginCardChkOfAndroid('";
        assertTrue(page.url().startsWith(prefix) && page.url().endsWith("');"));
        // The frame callback separates its arguments with commas: result, message (empty here),
        // Base64 certificate and signature. This works because Base64 contains no commas.
        String[] answer = page.url().substring(prefix.length(), page.url().length() - 3).split(",");
        assertEquals("0", answer[0]);
        assertEquals("", answer[1]);
        assertEquals(Base64.getEncoder().encodeToString(steps.card.authCert), answer[2]);
        assertTrue(CardSteps.verifies(answer[2], "LOGIN-0123", answer[3]));
    }

    @Test
    public void thePagesSignRequestReturnsASignatureThatVerifies() throws Exception {
        CardSteps steps = new CardSteps();
        MainActivity portal = start(new Intent());
        PortalPage page = new PortalPage(portal.webView);
        // The jpki job signs the message field, and the response carries the certificate and the
        // signature under cardId j1.
        page.call("action", "jpki", "{\"cardId\":\"j1\",\"message\":\"申請データ 42\"}");
        steps.drive(portal);
        String prefix = "javascript:Common.MK.jpkiOnResponse('j1', '0', '', '";
        assertTrue(page.script().startsWith(prefix) && page.script().endsWith("');"));
        String[] answer = page.script().substring(prefix.length(), page.script().length() - 3).split("', '");
        assertEquals(Base64.getEncoder().encodeToString(steps.card.authCert), answer[0]);
        assertTrue(CardSteps.verifies(answer[0], "申請データ 42", answer[1]));
    }
}
