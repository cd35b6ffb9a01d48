package app.minovel;

/**
 * One record of the certificate history (CertificateHistoryInfo): the type "S" or "A", the
 * serial number as hex (fingerprint), notAfter as yyyy-MM-dd and the time it was last viewed as
 * yyyy-MM-dd HH:mm:ss.
 */
public final class MinoVelItem {
    public String type = "";
    public String fingerprint = "";
    public String notAfter = "";
    public String openTime = "";

    @Override
    public String toString() {
        return "[" + type + "," + fingerprint + "," + notAfter + "," + openTime + "]";
    }
}
