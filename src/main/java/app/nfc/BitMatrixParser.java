package app.nfc;

/**
 * One TLV found in the card-face data (NfcCardReader.parseTlv): mirror = found, matrix = the value as text,
 * version = the TLV's hex, formatInfo = the hex after it.
 */
public final class BitMatrixParser {
    public final Object matrix;
    public boolean mirror;
    public Object version;
    public Object formatInfo;

    public BitMatrixParser(boolean mirror2, String m, String v, String f) {
    	this.mirror = mirror2;
    	this.matrix = m;
    	this.version = v;
    	this.formatInfo = f;
    }
}
