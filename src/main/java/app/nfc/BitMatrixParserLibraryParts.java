// Library-only part of app.nfc.BitMatrixParser, kept out of the build (README, "Files kept out of the build"):
// zxing's QR BitMatrixParser (com.google.zxing.qrcode.decoder.BitMatrixParser) under obfuscated zxing types,
// merged by R8 with the card-face TLV tuple. Moved here verbatim; no app code calls it.
package app.nfc;

/**
 * Reads format and version bits from a square module matrix; computeFormatInfo must run before
 * unmaskBitMatrix, which otherwise returns without changing anything.
 */
public final class BitMatrixParser {
    public BitMatrixParser(P0.b_2 bitMatrix) {
        try {
            int dimension = bitMatrix.b;
            // Accepted sizes are at least 21 and one more than a multiple of 4, e.g. 21, 25 or 29;
            // 17 or 23 throws.
            if (dimension < 21 || (dimension & 3) != 1) {
                throw I0.d_2.a();
            }
            this.matrix = bitMatrix;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Shifts bits left by one and sets the new low bit when the module at (i, j) is set, or at (j,
     * i) when mirror is true; e.g. bits 0b101 with a set module gives 0b1011.
     */
    public int appendBit(int i, int j, int bits) {
        boolean x0;
        if (mirror)
            x0 = ((P0.b_2) matrix).b(j, i);
        else
            x0 = ((P0.b_2) matrix).b(i, j);
        if (x0)
            return bits << 1 | 1;
        return bits << 1;
    }

    public h1.c_2 computeFormatInfo() {
        try {
            h1.c_2 cached = (h1.c_2) formatInfo;
            if (cached != null) {
                return cached;
            }
            int lowerBits = 0;
            int upperBits = 0;
            // Each word gathers 15 bits: 6, then 3 around (8, 8), then 6 near the top-left corner,
            // and 7 from row 8 plus 8 from column 8 at the far edges; for size 21 the second word
            // reads j 20..14, then i 13..20.
            for (int i = 0; i < 6; i++) {
                upperBits = appendBit(i, 8, upperBits);
            }
            upperBits = appendBit(8, 7, appendBit(8, 8, appendBit(7, 8, upperBits)));
            for (int j = 5; j >= 0; j--) {
                upperBits = appendBit(8, j, upperBits);
            }
            int dimension = ((P0.b_2) matrix).b;
            int upperStart = dimension - 7;
            for (int j = dimension - 1; j >= upperStart; j--) {
                lowerBits = appendBit(8, j, lowerBits);
            }
            for (int i = dimension - 8; i < dimension; i++) {
                lowerBits = appendBit(i, 8, lowerBits);
            }
            h1.c_2 parsed = h1.c_2.a(upperBits, lowerBits);
            // If neither word decodes, both are XORed with 0x5412 and tried again; the result is
            // cached even when null, so a failed read is repeated on the next call.
            if (parsed == null) {
                parsed = h1.c_2.a(upperBits ^ 0x5412, lowerBits ^ 0x5412);
            }
            formatInfo = parsed;
            if (parsed == null) {
                throw I0.d_2.a();
            }
            return parsed;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public h1.f_2 computeVersion() {
        try {
            h1.f_2 cached = (h1.f_2) version;
            if (cached != null) {
                return cached;
            }
            int dimension = ((P0.b_2) matrix).b;
            // The version follows from size as (size - 17) / 4, e.g. 21 gives 1 and 45 gives 7; up
            // to 6 it is returned directly and not cached.
            int versionNum = (dimension - 17) / 4;
            if (versionNum <= 6) {
                return h1.f_2.c(versionNum);
            }
            int minIndex = dimension - 11;
            int bottomLeftBits = 0;
            int topRightBits = 0;
            // Otherwise 18 bits come from a 6 by 3 block at indices size-9 down to size-11 and are
            // accepted only if the decoded version maps back to this size; failing that the
            // transposed block is tried, and a second mismatch throws.
            for (int j = 5; j >= 0; j--) {
                for (int i = dimension - 9; i >= minIndex; i--) {
                    topRightBits = appendBit(i, j, topRightBits);
                }
            }
            h1.f_2 parsed = h1.f_2.b(topRightBits);
            if (parsed != null && parsed.a * 4 + 17 == dimension) {
                version = parsed;
                return parsed;
            }
            for (int i = 5; i >= 0; i--) {
                for (int j = dimension - 9; j >= minIndex; j--) {
                    bottomLeftBits = appendBit(i, j, bottomLeftBits);
                }
            }
            h1.f_2 parsedAlt = h1.f_2.b(bottomLeftBits);
            if (parsedAlt == null || parsedAlt.a * 4 + 17 != dimension) {
                throw I0.d_2.a();
            }
            version = parsedAlt;
            return parsedAlt;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void unmaskBitMatrix() {
        if ((h1.c_2) formatInfo == null) {
            return;
        }
        // Needs formatInfo from computeFormatInfo; for each (i, j) that h1.b_2.a accepts for the
        // selected mask, the matrix's a is called with the coordinates as (j, i).
        int mask = M.e_2.c(8)[((h1.c_2) formatInfo).b];
        P0.b_2 b = (P0.b_2) matrix;
        for (int i = 0; i < b.b; i++) {
            for (int j = 0; j < b.b; j++) {
                if (h1.b_2.a(mask, i, j)) {
                    b.a(j, i);
                }
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast rethrows any caught Throwable unchanged without declaring checked
        // exceptions; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
