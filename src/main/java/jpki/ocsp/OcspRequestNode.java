package jpki.ocsp;

import app.asn1.Asn1Node;

/**
 * An OCSPRequest, or its requestExtensions [2], with the nonce it carries. JpkiUtil.createOcspRequest
 * fills it; the response check compares the nonce.
 */
public final class OcspRequestNode extends Asn1Node {
    public byte[] nonce;
}
