/*
 * Runs PcLinkActivity's Bluetooth server against a PcClient on the server socket, with a
 * SimulatedCard set through ICCardSetForPCLinkActivity before each test. Setup enables Bluetooth
 * and NFC, clears the BtServer singleton, opens the screen and reads the protocol version and
 * revision from string resources. It then answers the card-set screen and feeds its result back to
 * the link screen. The tests check the handshake, reading the authentication certificate, the
 * protocol-error reply, the session ending when the PC closes its stream, and cancel. The server's
 * threads post state messages that only reach the screen when idleUntil runs the main looper, and
 * the server is shut down after each test.
 */
package jp.go.pelvevo.mobile.pclink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.bluetooth.AcceptAsyncTask;
import app.bluetooth.BtServer;
import app.bluetooth.ClientAsyncTask;
import app.smartcard.CardReader;
import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.nfc.ICCardSetForPCLinkActivity;
import standin.card.SimulatedCard;
import standin.pc.PcClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The PC link: the screen's server, the stand-in PC on its socket and the stand-in card behind the relay. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkActivityTest {
    private final SimulatedCard card = new SimulatedCard();
    private PcLinkActivity screen;
    /**
     * The version and revision come from resources, so the handshake tests follow whatever values
     * the resources hold.
     */
    private byte version;
    private byte revision;

    @Before
    public void openScreenAndHoldCard() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Phone.nfcOn();
        Phone.newCardReader();
        // Clearing the singleton makes the screen start a server of its own instead of reusing one
        // left by an earlier test.
        BtServer.instance = null;
        screen = Robolectric.buildActivity(PcLinkActivity.class).setup().get();
        // Byte.decode accepts decimal, 0x or # hex, or 0-prefixed octal text.
        version = Byte.decode(screen.getString(R.string.PCLINK_VERSION));
        revision = Byte.decode(screen.getString(R.string.PCLINK_REVISION));

        // the server opened the card-set screen; the card is held to the phone
        ShadowActivity.IntentForResult cardSetStart = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<ICCardSetForPCLinkActivity> cardSet =
                Robolectric.buildActivity(ICCardSetForPCLinkActivity.class, cardSetStart.intent).setup();
        // newIntent delivers the tap intent to the already running card-set screen, as Android
        // does for a screen that is already on top.
        cardSet.newIntent(card.tapIntent());
        shadowOf(screen).receiveResult(cardSetStart.intent, shadowOf(cardSet.get()).getResultCode(), null);
    }

    @After
    public void shutDown() {
        // Stops the server that each setup started, so its socket and threads do not outlive the
        // test.
        BtServer.getInstance().shutdownServer();
    }

    private String message() {
        return ((TextView) screen.findViewById(R.id.textView_pcLinkStateMessage)).getText().toString();
    }

    /** Runs what the server's threads post to the screen until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Makes at most 500 passes of 10 ms (about five seconds), then returns even if done never
        // holds, so callers assert the state afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pcReadsTheAuthenticationCertificateThroughTheLink() throws Exception {
        assertEquals(screen.getString(R.string.pclink_state_standby), message());

        PcClient pc = new PcClient(BtServer.getInstance().serverSocket);
        // With a matching version, the server replies with its version, its revision and 1.
        assertArrayEquals(new byte[] {version, revision, 1}, pc.checkConnection(version, revision));
        assertTrue(pc.isCardSet());
        assertArrayEquals(card.authCert, pc.readAuthCertificate());

        String connected = screen.getString(R.string.pclink_state_connected);
        // The state message changes only after the main looper runs the update the accept thread
        // posted.
        idleUntil(() -> message().equals(connected));
        assertEquals(connected, message());
    }

    @Test
    public void anotherProtocolVersionGetsProtocolError() throws Exception {
        PcClient pc = new PcClient(BtServer.getInstance().serverSocket);
        byte[] reply = pc.checkConnection(version + 1, revision);

        assertEquals(PcClient.CL_CHECK, pc.replyType);
        // The reply starts with the server's own version byte, and from byte 2 onward it holds the
        // ASCII text PROTOCOLERR.
        assertEquals(version, reply[0]);
        assertEquals("PROTOCOLERR", new String(reply, 2, reply.length - 2, StandardCharsets.US_ASCII));
    }

    @Test
    public void pcClosingTheStreamEndsTheSession() throws Exception {
        PcClient pc = new PcClient(BtServer.getInstance().serverSocket);
        pc.checkConnection(version, revision);
        // The client task is captured before the PC closes, so its socket can be watched after the
        // session ends.
        ClientAsyncTask session = BtServer.getInstance().clientTask;
        assertTrue(CardReader.instance.isConnected());
        // the accept thread posts CONNECTED; let it land before the session ends
        String connected = screen.getString(R.string.pclink_state_connected);
        idleUntil(() -> message().equals(connected));

        pc.close();
        assertEquals(-1, pc.read());
        // The session is treated as ended once the client task's socket has been cleared.
        idleUntil(() -> session.m_socket == null);

        assertEquals(screen.getString(R.string.pclink_state_standby), message());
        assertFalse(CardReader.instance.isConnected());
        // A PC closing its stream leaves the screen in standby with the card disconnected and no
        // dialog shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelShutsTheServerDown() {
        // The accept task is captured before the click, so its cancellation can be checked
        // afterward.
        AcceptAsyncTask accepting = BtServer.getInstance().acceptTask;

        screen.findViewById(R.id.buttonPcLinkCancel).performClick();

        assertTrue(accepting.isCancelled());
        // After cancel, the server's state is 1 and the screen is finishing.
        assertEquals(1, BtServer.getInstance().state);
        assertTrue(screen.isFinishing());
    }
}
