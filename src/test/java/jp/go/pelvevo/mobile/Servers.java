package jp.go.pelvevo.mobile;

import standin.card.SimulatedCard;
import standin.ocsp.OcspResponder;
import standin.online.ReceptionServer;

import org.junit.rules.ExternalResource;

/**
 * The certificate validation (OCSP) and online reception server stand-ins for the card's CAs, on this machine. As a
 * test's rule it readies each test's run through the Intent API: NFC on, the settings that point the app at both
 * servers loaded, the Intent API's service bound; after the test both servers close.
 */
public final class Servers extends ExternalResource implements AutoCloseable {
    public final OcspResponder cvs;
    public final ReceptionServer online;

    public Servers(SimulatedCard card) {
        try {
            cvs = new OcspResponder(card.pki.signCaCert, card.pki.signCaKeys.getPrivate());
            online = new ReceptionServer(card.pki.signCaCert, card.pki.authCaCert);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings file's lines that point the app at both servers, with no proxy. */
    public String settings() {
        return "CVS_URL=" + cvs.getUrl() + "\nONLINE_URL=" + online.getUrl() + "\nPROXY_HOST=\n";
    }

    @Override
    protected void before() throws Throwable {
        Phone.nfcOn();
        Phone.loadSettings(settings());
        Phone.bindIntentService();
    }

    @Override
    protected void after() {
        close();
    }

    @Override
    public void close() {
        cvs.close();
        online.close();
    }
}
