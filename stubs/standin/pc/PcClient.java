// Stand-in for the PC of the PC link: the PC's JPKI client, which connects to the phone's RFCOMM server and uses its card.
package standin.pc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Connects to the app's Bluetooth server socket through Robolectric's shadows (the connection is handed to the app's
 * accept) and speaks the PC link's frames, type (u16), data length (u32), data, big-endian: CL_CHECK with version,
 * revision and "JPKI-CL"; RW_ACCESS 00 00 (is a card set?); IC_CARD with a command APDU, answered by the card's
 * response APDU. Each request waits for its one reply.
 */
public final class PcClient {
    public static final int IC_CARD = 0x0000;
    public static final int RW_ACCESS = 0x0001;
    public static final int CL_CHECK = 0x0002;

    private final DataOutputStream out;
    private final DataInputStream in;
    /** The type of the last reply (0xE001 is ERROR). */
    public int replyType;

    public PcClient(BluetoothServerSocket server) {
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:DC:00:00:01");
        ShadowBluetoothSocket socket = shadowOf(shadowOf(server).deviceConnected(pc));
        out = new DataOutputStream(socket.getInputStreamFeeder());
        in = new DataInputStream(socket.getOutputStreamSink());
    }

    /** Sends one frame and returns the data of the reply; its type is in replyType. */
    public byte[] send(int type, byte[] data) throws IOException {
        out.writeShort(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        replyType = in.readUnsignedShort();
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return reply;
    }

    /** CL_CHECK: the reply is version, revision and 1 (card connected) or 0, or "PROTOCOLERR" after them. */
    public byte[] checkConnection(int version, int revision) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(version);
        data.write(revision);
        data.writeBytes("JPKI-CL".getBytes(StandardCharsets.US_ASCII));
        return send(CL_CHECK, data.toByteArray());
    }

    /** RW_ACCESS sub-command 0: whether a card is set on the phone. */
    public boolean isCardSet() throws IOException {
        return send(RW_ACCESS, new byte[] {0, 0})[2] == 1;
    }

    /** IC_CARD: the card's response data; another reply type or a status word other than 9000 fails. */
    public byte[] transmit(byte... apdu) throws IOException {
        byte[] response = send(IC_CARD, apdu);
        int n = response.length;
        if (replyType != IC_CARD || n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0) {
            throw new IOException("reply " + replyType + ": " + Arrays.toString(response));
        }
        return Arrays.copyOf(response, n - 2);
    }

    /** Selects the JPKI application and reads the authentication certificate (file 000A) in pieces of 255 bytes. */
    public byte[] readAuthCertificate() throws IOException {
        transmit(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x0A, (byte) 0xD3, (byte) 0x92, (byte) 0xF0, 0x00, 0x26,
            0x01, 0x00, 0x00, 0x00, 0x01});
        transmit(new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x0A});
        // the DER header 30 82 LL LL gives the length
        byte[] head = readBinary(0, 4);
        int length = 4 + ((head[2] & 0xFF) << 8 | (head[3] & 0xFF));
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        cert.writeBytes(head);
        while (cert.size() < length) {
            cert.writeBytes(readBinary(cert.size(), Math.min(255, length - cert.size())));
        }
        return cert.toByteArray();
    }

    private byte[] readBinary(int offset, int length) throws IOException {
        return transmit(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) length});
    }

    /** Closes the PC's end of the stream. */
    public void close() throws IOException {
        out.close();
    }

    /** Reads from the app's end: -1 once the app has closed it. */
    public int read() throws IOException {
        return in.read();
    }
}
