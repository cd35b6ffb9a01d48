// Stand-in for the certificate validation server (OCSP responder) that the CVS_URL setting names.
package standin.ocsp;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * An OCSP responder on 127.0.0.1 (ephemeral port) over plain HTTP. It takes the POST the app
 * sends (Content-Type application/ocsp-request, DER body), checks the request's signature with
 * the requestor certificate in it and that this certificate was issued by the signing CA given
 * here, and answers each target serial number's certificate path status from a table the test
 * sets: the integer in the first single extension, which the app reads as its verdict. The
 * response is signed by a responder certificate this class issues from the signing CA, carrying
 * what the app checks: non-critical extKeyUsage [OCSPSigning] and id-pkix-ocsp-nocheck; the
 * request's nonce comes back as the last response extension.
 */
public final class OcspResponder implements Closeable {
    /** Certificate path statuses (ucs/JPKIUserCertCertPathStatus): valid, revoked, status unknown. */
    public static final int GOOD = 0;
    public static final int REVOKED = 203;
    public static final int UNKNOWN = 206;

    /** The app finds the path status by position only; a UUID-based OID names it here. */
    private static final ASN1ObjectIdentifier PATH_STATUS =
            new ASN1ObjectIdentifier("2.25.255261582060622019441157326843614152261");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final X509CertificateHolder signingCa;
    private final X509CertificateHolder responderCert;
    private final PrivateKey responderKey;
    private final Map<BigInteger, Integer> pathStatuses = new ConcurrentHashMap<>();
    private volatile int responseStatus = OCSPRespBuilder.SUCCESSFUL;
    private final HttpServer server;

    /** Issues the responder certificate from the signing CA (the card's signature CA) and starts listening. */
    public OcspResponder(X509Certificate signingCaCert, PrivateKey signingCaKey) throws Exception {
        signingCa = new JcaX509CertificateHolder(signingCaCert);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        responderKey = pair.getPrivate();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(signingCa.getSubject(),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY),
                new X500Name("CN=OCSP Responder"), pair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
        builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
        responderCert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingCaKey));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the CVS_URL setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** GOOD, REVOKED, UNKNOWN or another path status (e.g. 202, 901) for the certificate with this serial number; unset ones are UNKNOWN. */
    public void setStatus(BigInteger serialNumber, int pathStatus) {
        pathStatuses.put(serialNumber, pathStatus);
    }

    /** An OCSPRespBuilder status other than SUCCESSFUL (e.g. INTERNAL_ERROR, TRY_LATER) is answered to every request. */
    public void setResponseStatus(int status) {
        responseStatus = status;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"application/ocsp-request".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] response = answer(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(byte[] body) throws IOException {
        try {
            if (responseStatus != OCSPRespBuilder.SUCCESSFUL) {
                return unsuccessful(responseStatus);
            }
            OCSPReq request;
            try {
                request = new OCSPReq(body);
            } catch (IOException e) {
                return unsuccessful(OCSPRespBuilder.MALFORMED_REQUEST);
            }
            if (!request.isSigned()) {
                return unsuccessful(OCSPRespBuilder.SIG_REQUIRED);
            }
            if (!isAuthorized(request)) {
                return unsuccessful(OCSPRespBuilder.UNAUTHORIZED);
            }
            Date now = new Date();
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responderCert.getSubject()));
            for (Req single : request.getRequestList()) {
                CertificateID id = single.getCertID();
                int pathStatus = pathStatuses.getOrDefault(id.getSerialNumber(), UNKNOWN);
                CertificateStatus status = pathStatus == GOOD ? CertificateStatus.GOOD
                        : pathStatus == REVOKED ? new RevokedStatus(now, CRLReason.unspecified) : new UnknownStatus();
                Extension pathExtension = new Extension(PATH_STATUS, false, new ASN1Integer(pathStatus).getEncoded());
                builder.addResponse(id, status, now, new Date(now.getTime() + DAY), new Extensions(pathExtension));
            }
            Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonce != null) {
                builder.setResponseExtensions(new Extensions(
                        new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce.getExtnValue())));
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(responderKey),
                    new X509CertificateHolder[] {responderCert}, now)).getEncoded();
        } catch (Exception e) {
            return unsuccessful(OCSPRespBuilder.INTERNAL_ERROR);
        }
    }

    /** The requestor certificate (first of the signature's certs) is current, issued by the signing CA, and verifies the request. */
    private boolean isAuthorized(OCSPReq request) throws Exception {
        X509CertificateHolder[] certs = request.getCerts();
        if (certs.length == 0) {
            return false;
        }
        X509CertificateHolder requestor = certs[0];
        return requestor.getIssuer().equals(signingCa.getSubject())
                && requestor.isValidOn(new Date())
                && requestor.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signingCa))
                && request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(requestor));
    }

    private static byte[] unsuccessful(int status) throws IOException {
        try {
            return new OCSPRespBuilder().build(status, null).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
