/*
 * Builds, once at class load, two lookup tables and four serialization entries for HMAC keys.
 * prefixVariants pairs each of four I1 prefix types with a w0.k_2 constant, and hashAlgorithms
 * pairs five H0_2 hash values with w0.j_2 constants. The serializers are keyed by class and the
 * parsers by the shared type URL.
 */
package app.crypto;

import A.c_2;

import A0.H0_2;
import A0.I1;

import v0.B_2;
import v0.D_2;
import v0.W_2;
import v0.h_2;

import w0.j_2;
import w0.k_2;
import w0.l_2;

/**
 * Maps HMAC output prefix types and hash types, and holds the serialization
 * entries for the HmacKey type URL.
 */
public abstract class HmacProtoSerialization {
    public static final c_2 prefixVariants;
    public static final c_2 hashAlgorithms;
    public static final D_2 parametersSerializer;
    public static final B_2 parametersParser;
    public static final v0.l_2 keySerializer;
    public static final v0.j_2 keyParser;

    static {
        H0.a_2 typeUrl = W_2.c("type.googleapis.com/google.crypto.tink.HmacKey");
        // Each table is filled through an h_2 builder from c_2.j() with a(key, value) calls and
        // sealed by b(), so only the pairs added here are present.
        h_2 prefixBuilder = c_2.j();
        prefixBuilder.a(I1.RAW, k_2.e);
        prefixBuilder.a(I1.TINK, k_2.b);
        prefixBuilder.a(I1.LEGACY, k_2.d);
        prefixBuilder.a(I1.CRUNCHY, k_2.c);
        prefixVariants = prefixBuilder.b();
        h_2 hashBuilder = c_2.j();
        hashBuilder.a(H0_2.SHA1, j_2.b);
        hashBuilder.a(H0_2.SHA224, j_2.c);
        hashBuilder.a(H0_2.SHA256, j_2.d);
        hashBuilder.a(H0_2.SHA384, j_2.e);
        hashBuilder.a(H0_2.SHA512, j_2.f);
        hashAlgorithms = hashBuilder.b();
        parametersSerializer = new D_2(l_2.class, new t0.a_2(13));
        parametersParser = new B_2(typeUrl, new t0.a_2(14));
        keySerializer = new v0.l_2(w0.h_2.class, new t0.a_2(15));
        keyParser = new v0.j_2(typeUrl, new t0.a_2(16));
    }
}
