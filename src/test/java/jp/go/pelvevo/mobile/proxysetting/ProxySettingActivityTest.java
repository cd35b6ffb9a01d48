/*
 * Drives the proxy settings screen through its four fields and set button, then checks the results
 * on disk and on the network. A valid save writes host, port, user and password to the settings
 * file, read back as Properties. An all-empty form is also accepted and saves empty values with
 * port 0. A bad port, or a user without a password, shows an error dialog, starts no screen and
 * writes no file. A local HttpServer then plays the proxy, so the online client's requests can be
 * seen with their proxy credentials. The JVM proxy properties and the default Authenticator are
 * reset afterwards because they are process-wide.
 */
package jp.go.pelvevo.mobile.proxysetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import app.pelvevo.online.TaggedHolder;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingActivityTest {
    /**
     * Reads the settings file fresh on every call, so each assertion sees what the last save
     * wrote; FileInputStream throws if the file does not exist yet.
     */
    private static Properties saved() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(Phone.settingsFile())) {
            properties.load(in);
        }
        return properties;
    }

    /** Enters the four values on a freshly opened proxy screen and presses the set button. */
    private static ProxySettingActivity set(String host, String port, String user, String password) {
        // A new screen is built on every call, and the caller gets it back to inspect the screen
        // it started or the dialog it showed.
        ProxySettingActivity screen = Robolectric.setupActivity(ProxySettingActivity.class);
        ((EditText) screen.findViewById(R.id.proxy_host)).setText(host);
        ((EditText) screen.findViewById(R.id.proxy_port)).setText(port);
        ((EditText) screen.findViewById(R.id.proxy_user)).setText(user);
        ((EditText) screen.findViewById(R.id.proxy_password)).setText(password);
        screen.findViewById(R.id.proxy_setting_set).performClick();
        return screen;
    }

    @Test
    public void savesTheProxyToTheSettingsFileAndClearsIt() throws IOException {
        // A valid entry counts as accepted when the next started activity is the result screen.
        Intent next = shadowOf(set("proxy.example", "8080", "taro", "secret")).getNextStartedActivity();
        assertEquals(ProxySettingResultActivity.class.getName(), next.getComponent().getClassName());
        Properties properties = saved();
        assertEquals("proxy.example", properties.getProperty("PROXY_HOST"));
        assertEquals("8080", properties.getProperty("PROXY_PORT"));
        assertEquals("taro", properties.getProperty("PROXY_USER"));
        assertEquals("secret", properties.getProperty("PROXY_PASSWORD"));

        // Clearing every field is accepted as well and overwrites the saved values; the empty port
        // is stored as the text 0.
        ProxySettingActivity reopened = set("", "", "", "");
        assertEquals(ProxySettingResultActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
        properties = saved();
        assertEquals("", properties.getProperty("PROXY_HOST"));
        assertEquals("0", properties.getProperty("PROXY_PORT"));
        assertEquals("", properties.getProperty("PROXY_USER"));
        assertEquals("", properties.getProperty("PROXY_PASSWORD"));
    }

    @Test
    public void refusesABadPortOrAUserWithoutPasswordAndSavesNothing() {
        // AsyncTask work runs inline, so the error dialog exists once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each row is port, user, password: a zero port, 65536 (one past the 16-bit port range), a
        // non-numeric port, and a user with an empty password. The expected code is E0013 when the
        // user is empty and E0014 otherwise, so only the last row expects E0014.
        for (String[] values : new String[][] {{"0", "", ""}, {"65536", "", ""}, {"80a", "", ""}, {"8080", "taro", ""}}) {
            ProxySettingActivity screen = set("proxy.example", values[0], values[1], values[2]);
            // Idling the main looper lets the posted dialog show before its code is read.
            shadowOf(Looper.getMainLooper()).idle();
            String code = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_code_txt)).getText().toString();
            assertEquals(values[1].isEmpty() ? "E0013" : "E0014", code);
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        // No row was a valid save, so the settings file must still be absent.
        assertFalse(Phone.settingsFile().exists());
    }

    @Test
    public void onlineCallsGoThroughTheSavedProxyUntilItIsCleared() throws Exception {
        // seen records each proxied request's URI plus its Proxy-Authorization header; challenged
        // records the Authorization header sent while the handler answers with a 401 challenge.
        List<String> seen = new ArrayList<>();
        List<String> challenged = new ArrayList<>();
        // A one-element array lets the handler lambda see the switch that the test flips later.
        boolean[] challenge = {false};
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the proxy is configured.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            if (challenge[0]) {
                // String.valueOf turns a missing header into the text null instead of failing.
                challenged.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
            } else {
                seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            }
            // The request body is read fully before replying, so the client can finish sending its
            // two bytes.
            exchange.getRequestBody().readAllBytes();
            // Length -1 means no response body; the status is 401 while challenging and 200
            // otherwise.
            exchange.sendResponseHeaders(challenge[0] ? 401 : 200, -1);
            exchange.close();
        });
        proxy.start();
        // The online address uses a host name that only the local proxy answers for, so a 200 here
        // comes from the proxy.
        Phone.loadSettings("ONLINE_URL=http://online.example/\n");
        try {
            set("127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "taro", "secret");
            // initServer runs after the save, so the online client applies the newly saved proxy
            // settings.
            TaggedHolder.getInstance().initServer();
            // This first call must succeed, and it is the only entry expected in seen at the end.
            assertEquals(200, TaggedHolder.getInstance().requestTransmit(true, new byte[] {1, 2}).getResultCode());

            // the server's own challenge gets no proxy credentials
            challenge[0] = true;
            // With the challenge on, the 401 reaches the caller as the result code. Every recorded
            // Authorization header must lack Basic, so the proxy's user and password are never
            // offered to the server's realm.
            assertEquals(401, TaggedHolder.getInstance().requestTransmit(true, new byte[] {1, 2}).getResultCode());
            assertFalse(challenged.isEmpty());
            assertFalse(String.join(",", challenged).contains("Basic"));

            // a cleared setting leaves no proxy or authenticator for later calls
            set("", "", "", "");
            // Re-initialising after the cleared save must remove the system proxy host and the
            // default Authenticator.
            TaggedHolder.getInstance().initServer();
            assertNull(System.getProperty("http.proxyHost"));
            assertNull(Authenticator.getDefault());
        } finally {
            // Cleanup runs even when an assertion fails, because system properties and the default
            // Authenticator outlive this test.
            proxy.stop(0);
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            Authenticator.setDefault(null);
        }
        // The expected Proxy-Authorization value is Basic plus Base64 of user:password. Only the
        // first call lands in seen, since during the challenge the handler records into challenged
        // instead.
        String basic = Base64.getEncoder().encodeToString("taro:secret".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("http://online.example/reception/servlet/jp.go.pelvevo.AccRvRq.servlet.AcceptApply"
                + "?Request=PostRevokeApply Basic " + basic), seen);
    }
}
