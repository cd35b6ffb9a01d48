// Library-only part of app.nfc.JpkiUtil (Tink's FIPS check and a protobuf text helper merged in by
// the obfuscator; only app.prf and no app code call them). Kept out of the build, see README.
package app.nfc;

import A0.q1;

import java.lang.reflect.Method;

abstract class JpkiUtilLibraryParts {
    public static boolean isAlgorithmCompatible(int mode) {
        // Mode 1 asks only isPlainProvider; every other mode also accepts a Conscrypt FIPS build.
        if (mode != 1) {
            return isConscryptFipsBuild(mode);
        }
        return isPlainProvider(mode);
    }

    public static final boolean isPlainProvider(int mode) {
        // True exactly when p0.a_2.b.get() is false.
        return !p0.a_2.b.get();
    }

    public static final boolean isConscryptFipsBuild(int mode) {
        if (isPlainProvider(mode)) {
            return true;
        }
        Boolean isFips;
        // Reflection keeps Conscrypt off the compile path; any failure to find or call the method
        // counts as not FIPS.
        try {
            Class<?> conscrypt = Class.forName("org.conscrypt.Conscrypt");
            Method isConscryptFipsBuild = conscrypt.getMethod("isBoringSslFIPSBuild");
            isFips = (Boolean) isConscryptFipsBuild.invoke(null);
        } catch (Exception e) {
            p0.a_2.a.info("Conscrypt is not available or does not support checking for FIPS build.");
            isFips = Boolean.FALSE;
        }
        // A null Boolean from the call would throw NullPointerException on unboxing.
        return isFips;
    }

    public static String appendStatus(q1 h, StringBuilder sb) {
        // sb is changed in place and its whole content is returned.
        sb.append(h.G());
        return sb.toString();
    }

}
