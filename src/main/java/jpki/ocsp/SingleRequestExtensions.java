package jpki.ocsp;

import app.asn1.Asn1Node;

/**
 * singleRequestExtensions [0] of an OCSP Request (RFC 2560): the target and the CA certificate
 * extensions, and the SEQUENCE that holds them. JpkiUtil.createOcspRequest fills it.
 */
public final class SingleRequestExtensions extends Asn1Node {
    public OcspResponse targetCertExtension;
    public OcspResponse caCertExtension;
    public Asn1Node extensionSequence;
}
