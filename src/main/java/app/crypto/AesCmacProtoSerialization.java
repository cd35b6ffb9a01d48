/*
 * Registers serialization entries for AES-CMAC parameters and keys, and pairs variant constants
 * with output prefix types. The static block builds four entries: the serializers are keyed by
 * class (w0.d_2, w0.a_2) and the parsers by one shared type URL. c_2.b pairs with TINK, c_2.c with
 * CRUNCHY, c_2.d with LEGACY and c_2.e with RAW in both directions, so a round trip returns the
 * same constant. Any other value raises GeneralSecurityException.
 */
package app.crypto;

import A0.I1;

import java.security.GeneralSecurityException;

import v0.B_2;
import v0.D_2;
import v0.W_2;
import v0.j_2;
import v0.l_2;

import w0.c_2;

/**
 * Maps AES-CMAC variants to output prefix types and back, and holds the
 * serialization entries for the AesCmacKey type URL.
 */
public abstract class AesCmacProtoSerialization {
    public static final D_2 parametersSerializer;
    public static final B_2 parametersParser;
    public static final l_2 keySerializer;
    public static final j_2 keyParser;

    static {
        // Created once, so that both parsers hold the same type URL object.
        H0.a_2 typeUrl = W_2.c("type.googleapis.com/google.crypto.tink.AesCmacKey");
        parametersSerializer = new D_2(w0.d_2.class, new t0.a_2(9));
        parametersParser = new B_2(typeUrl, new t0.a_2(10));
        keySerializer = new l_2(w0.a_2.class, new t0.a_2(11));
        keyParser = new j_2(typeUrl, new t0.a_2(12));
    }

    public static I1 variantToPrefixType(c_2 variant) throws GeneralSecurityException {
        if (c_2.b.equals(variant)) {
            return I1.TINK;
        }
        if (c_2.c.equals(variant)) {
            return I1.CRUNCHY;
        }
        if (c_2.e.equals(variant)) {
            return I1.RAW;
        }
        if (c_2.d.equals(variant)) {
            return I1.LEGACY;
        }
        throw new GeneralSecurityException("Unable to serialize variant: " + variant);
    }

    public static c_2 prefixTypeToVariant(I1 prefixType) throws GeneralSecurityException {
        // A null prefixType throws NullPointerException at this switch before the default branch
        // can be reached.
        switch (prefixType) {
            case TINK:
                return c_2.b;
            case LEGACY:
                return c_2.d;
            case CRUNCHY:
                return c_2.c;
            case RAW:
                return c_2.e;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.b());
        }
    }
}
