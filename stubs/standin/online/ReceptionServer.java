// Stand-in for the online reception server that the ONLINE_URL setting names (confirmation and revocation requests, server time).
package standin.online;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 (ephemeral port) under /reception/servlet/, answering as the app
 * reads it. jp.go.pelvevo.AccRvRq.servlet.getTime answers the current time, GMT
 * "yyyy/MM/dd HH:mm:ss". jp.go.pelvevo.AccRvRq.servlet.AcceptApply?Request=PostConfirmApply takes
 * the Java-serialized byte[] the app posts, the signed XML of a_2.genXML, and answers only by HTTP
 * status: 600 when the data's digest or the signature over SignedInfo does not verify with the
 * certificate in KeyInfo, 604 when that certificate was not issued by one of the CAs given here,
 * 607 when the target certificate's serial number was marked revoked, else 200.
 * ...AcceptApply?Request=PostRevokeApply checks the same way, then records the target certificate
 * as revoked and answers 200; the target must be issued by one of the CAs too (else 604), and one
 * already revoked answers 607. For a signing certificate (key usage non-repudiation) the two
 * refusals are the signing certificate's codes 654 and 657.
 */
public final class ReceptionServer implements Closeable {
    private static final String SERVLET = "/reception/servlet/jp.go.pelvevo.AccRvRq.servlet.";

    private final X509Certificate[] issuers;
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public ReceptionServer(X509Certificate... issuers) throws IOException {
        this.issuers = issuers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(SERVLET + "getTime", exchange -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            reply(exchange, 200, format.format(new Date()).getBytes(StandardCharsets.US_ASCII));
        });
        server.createContext(SERVLET + "AcceptApply", exchange -> {
            int status = 404;
            String query = exchange.getRequestURI().getQuery();
            boolean revoke = "Request=PostRevokeApply".equals(query);
            if (revoke || "Request=PostConfirmApply".equals(query)) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
                    status = apply(new String((byte[]) in.readObject(), StandardCharsets.UTF_8), revoke);
                } catch (Exception e) {
                    status = 603;
                }
            }
            reply(exchange, status, null);
        });
        server.start();
    }

    /** The value for the ONLINE_URL setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void markRevoked(BigInteger serialNumber) {
        revoked.add(serialNumber);
    }

    public boolean isRevoked(BigInteger serialNumber) {
        return revoked.contains(serialNumber);
    }

    private int apply(String xml, boolean revoke) throws Exception {
        String data = element(xml, "  <申請データ", "  </申請データ>\n");
        String signedInfo = element(xml, "    <SignedInfo>", "    </SignedInfo>\n");
        X509Certificate signer = certificate(between(xml, "<X509Certificate>", "</X509Certificate>"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(signer.getPublicKey());
        signature.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(digest, Base64.getDecoder().decode(between(signedInfo, "<DigestValue>", "</DigestValue>")))
                || !signature.verify(Base64.getDecoder().decode(between(xml, "<SignatureValue>", "</SignatureValue>")))) {
            return 600;
        }
        X509Certificate target = certificate(between(data, "<対象とする証明書>", "</対象とする証明書>"));
        boolean signing = revoke && target.getKeyUsage() != null && target.getKeyUsage()[1];
        if (!issuedHere(signer) || revoke && !issuedHere(target)) {
            return signing ? 654 : 604;
        }
        if (!revoke) {
            return revoked.contains(target.getSerialNumber()) ? 607 : 200;
        }
        return revoked.add(target.getSerialNumber()) ? 200 : signing ? 657 : 607;
    }

    private boolean issuedHere(X509Certificate cert) {
        for (X509Certificate issuer : issuers) {
            try {
                cert.verify(issuer.getPublicKey());
                return true;
            } catch (Exception e) {
                // another issuer
            }
        }
        return false;
    }

    private static String element(String xml, String start, String end) {
        int from = xml.indexOf(start);
        return xml.substring(from, xml.indexOf(end, from) + end.length());
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
