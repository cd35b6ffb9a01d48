package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;
import standin.card.SimulatedCard;
import standin.ocsp.OcspResponder;
import standin.online.ReceptionServer;
import standin.portal.PortalPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The start: one method per start screen (README: mvn -B test -Dtest=StartScreen#portal, StartScreen#utility). Each starts its screen
 * under Robolectric as the launcher would, prints the texts on it and writes target/start-NAME.png. The normal test
 * run skips this class (surefire excludes start/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /** The portal; its web page is the stand-in page, so the WebView shows the URL it loads and nothing else. */
    @Test
    public void portal() throws Exception {
        MainActivity portal = show("portal", Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        System.out.println("page: " + new PortalPage(portal.webView).url());
    }

    /**
     * The card utility's top screen, with the stand-ins a run of its screens uses: NFC on, the simulated card (a
     * screen that asks for the card gets it through the IsoDep shadow), and the validation and online servers on
     * this machine, to which the settings file points CVS_URL and ONLINE_URL.
     */
    @Test
    public void utility() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        SimulatedCard card = new SimulatedCard();
        try (OcspResponder cvs = new OcspResponder(card.pki.signCaCert, card.pki.signCaKeys.getPrivate());
                ReceptionServer online = new ReceptionServer(card.pki.signCaCert, card.pki.authCaCert)) {
            try (FileWriter settings = new FileWriter(new File(app.getDir("jpki", Context.MODE_PRIVATE), "jpki.properties"))) {
                settings.write("CVS_URL=" + cvs.getUrl() + "\nONLINE_URL=" + online.getUrl() + "\n");
            }
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            show("utility", Robolectric.buildActivity(jp.go.pelvevo.mobile.utility.MainActivity.class, launcher).setup().get());
            System.out.println("settings: CVS_URL=" + cvs.getUrl() + " ONLINE_URL=" + online.getUrl());
        }
    }

    private static <T extends Activity> T show(String name, T screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + name + ": " + screen.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        return screen;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("button: " + view.getContentDescription());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
