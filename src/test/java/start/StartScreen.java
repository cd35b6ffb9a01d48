package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.Servers;
import jp.go.quatetor.mkpf.app.mkpfmypage.common.MainActivity;
import standin.card.SimulatedCard;
import standin.portal.PortalPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        Phone.nfcOn();
        try (Servers servers = new Servers(new SimulatedCard())) {
            Phone.writeSettings(servers.settings());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            show("utility", Robolectric.buildActivity(jp.go.pelvevo.mobile.utility.MainActivity.class, launcher).setup().get());
            System.out.println("settings: CVS_URL=" + servers.cvs.getUrl() + " ONLINE_URL=" + servers.online.getUrl());
        }
    }

    private static <T extends Activity> T show(String name, T screen) throws Exception {
        Phone.idle();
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
