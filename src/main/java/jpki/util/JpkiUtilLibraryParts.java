// Library-only members of the R8-merged class jpki.util.JpkiUtil (tink-shaded protobuf, tink,
// androidx core/transition/recyclerview/concurrent-futures, zxing, Kotlin Intrinsics), moved here
// verbatim. No app code calls them; this file is kept out of the build (README).
package jpki.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;
import android.widget.TextView;

import com.google.crypto.tink.shaded.protobuf.B_2;
import com.google.crypto.tink.shaded.protobuf.D_2;
import com.google.crypto.tink.shaded.protobuf.E_2;
import com.google.crypto.tink.shaded.protobuf.G_2;
import com.google.crypto.tink.shaded.protobuf.K_2;
import com.google.crypto.tink.shaded.protobuf.c0_2;
import com.google.crypto.tink.shaded.protobuf.d_2;
import com.google.crypto.tink.shaded.protobuf.e_2;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.m_2;
import com.google.crypto.tink.shaded.protobuf.o0_2;
import com.google.crypto.tink.shaded.protobuf.q_2;
import com.google.crypto.tink.shaded.protobuf.s_2;
import com.google.crypto.tink.shaded.protobuf.w_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;

import app.asn1.Asn1Node;
import app.barcode.PixelMatrix;
import app.barcode.QuadTransform;
import app.barcode.errors.ScanNotFoundException;
import app.callbacks.SwitchCallback;
import app.compat.ResourceLock;
import app.concurrent.FutureState;
import app.concurrent.ListenerNode;
import app.concurrent.WaiterNode;
import app.crypto.KeyParameters;
import app.crypto.proto.KeyTemplateMessage;
import app.crypto.registry.AsciiUtil;
import app.crypto.registry.LegacyParams;
import app.crypto.registry.ParamsSerializerEntry;
import app.crypto.registry.ParserKey;
import app.crypto.registry.ProtoParamsSerialization;
import app.crypto.registry.SerializationRegistryHolder;
import app.crypto.registry.SerializationTable;
import app.crypto.registry.SerializerKey;
import app.crypto.util.ByteSeq;
import app.fonts.FontEntry;
import app.fonts.family.FamilyResourceEntry;
import app.list.ListLayout;
import app.list.ListLayoutParams;
import app.list.ListState;
import app.list.axis.AxisHelper;
import app.log.LogHelper;
import app.log.JpkiProgressDialog;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.CompatActivity;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.view.ViewStateListener;
import app.widget.EdgeEffectApi31;
import app.widget.EdgeEffectLegacy;
import app.widget.ScrollListener;

import jpki.ocsp.CertificateData;
import jpki.ocsp.OcspNode;
import jpki.ocsp.OcspRequestNode;
import jpki.ocsp.SingleRequestExtensions;

/**
 * Gathers unrelated helpers: edge-effect and reflection shims, a Poly1305 MAC, protobuf wire
 * decoding, parent-activity lookup, null checks, perspective grid sampling, byte escaping and
 * keystore key generation. Alongside them are abstract hooks that subclasses supply. The protobuf
 * readers share a context object that carries each decoded value from one call to the next.
 */
public abstract class JpkiUtil implements ViewStateListener, ScrollListener {
    public static long storedValue;
    public static Method firstCachedMethod;
    public static Method secondCachedMethod;
    public static boolean cachedMethodsFetched;

    public JpkiUtil() {
        new ConcurrentHashMap<>();
    }

    public JpkiUtil(int ignored) {
    }

    /**
     * The stretch distance can only be read from API 31 on, so older platforms always report 0.
     */
    public static float getEdgeEffectDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0F;
    }

    public static boolean transitionAlphaChecked = false;
    public static Method transitionAlphaMethod;

    /**
     * Reads View.getTransitionAlpha through reflection, looked up once and cached in the two
     * static fields; the checked flag is set even when the lookup fails, so the search is not
     * repeated. Without the method, it divides the view's alpha by a saved alpha kept as a view
     * tag (alpha 0.3 with a saved 0.6 gives 0.5), or else returns the alpha as it is.
     */
    public float getTransitionAlpha(View view) {
        if (!transitionAlphaChecked) {
            try {
                transitionAlphaMethod = View.class.getDeclaredMethod("getTransitionAlpha");
                transitionAlphaMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            transitionAlphaChecked = true;
        }
        if (transitionAlphaMethod != null) {
            try {
                return (Float) transitionAlphaMethod.invoke(view);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                // A failure inside the invoked method is rethrown unchecked with its cause, while
                // an access failure falls through to the tag-based fallback.
                throw new RuntimeException(e.getCause());
            }
        }
        Float savedAlpha = (Float) view.getTag(2131296566);
        if (savedAlpha != null) {
            return view.getAlpha() / savedAlpha;
        }
        return view.getAlpha();
    }

    public Typeface createFromFontInfoWithFallback(Context context, List fonts, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * On API 31+ the platform returns the distance it actually consumed; older platforms apply the
     * pull through the legacy call and report the whole deltaDistance as consumed.
     */
    public static float pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement);
        } else {
            EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement);
            return deltaDistance;
        }
    }

    public static void suppressLayout(ViewGroup viewGroup, boolean suppress) {
        // ViewGroup.suppressLayout is looked up once by reflection and cached
        if (!android.support.v4.media.session.a_2.f) {
            try {
                android.support.v4.media.session.a_2.e = ViewGroup.class.getDeclaredMethod("suppressLayout", boolean.class);
                android.support.v4.media.session.a_2.e.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            // The flag is set whether or not the lookup succeeded, so a missing method is never
            // searched for again and later calls do nothing.
            android.support.v4.media.session.a_2.f = true;
        }
        Method suppressMethod = android.support.v4.media.session.a_2.e;
        if (suppressMethod != null) {
            try {
                // Invocation failures are swallowed; the caller gets no sign that suppression did
                // not happen.
                suppressMethod.invoke(viewGroup, suppress);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd() {
    }

    /**
     * Computes a one-shot Poly1305 tag. The first 16 key bytes give the clamped multiplier r and
     * the last 16 give the pad s. The message is processed in 16-byte blocks as numbers mod p =
     * 2^130 - 5, each held as five 26-bit limbs in longs so that the limb products fit without
     * overflow. Any key length other than 32 throws before anything is read.
     */
    public static byte[] poly1305Mac(byte[] key, byte[] message) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }

        // r is the first 16 bytes of the key (with some bits cleared), split into five 26-bit limbs
        long r0 = readFixed32Unsigned(0, key) & 0x3ffffffL;
        // Limbs are read at byte offsets 0, 3, 6, 9 and 12 and shifted right by 0, 2, 4, 6 and 8
        // bits, so limb i starts at bit 26*i; for example, offset 3 is bit 24, and shifting by 2
        // lands on bit 26. The masks also apply the Poly1305 clamping that clears fixed bits of r.
        long r1 = readFixed32Unsigned(3, key) >> 2 & 0x3ffff03L;
        long r2 = readFixed32Unsigned(6, key) >> 4 & 0x3ffc0ffL;
        long r3 = readFixed32Unsigned(9, key) >> 6 & 0x3f03fffL;
        long r4 = readFixed32Unsigned(12, key) >> 8 & 0xfffffL;

        // s1, s2, s3, s4 are r1, r2, r3, r4 multiplied by 5 (used for mod reduction)
        long s1 = r1 * 5L;
        long s2 = r2 * 5L;
        long s3 = r3 * 5L;
        long s4 = r4 * 5L;

        // 17 bytes: up to 16 of data plus room for the 1 marker that follows them.
        byte[] block = new byte[17];
        long h1 = 0L;
        int i = 0;
        long h2 = 0L;
        long h3 = 0L;
        long h4 = 0L;
        long h0 = 0L;
        while (i < message.length) {
            int blockSize = Math.min(16, message.length - i);
            System.arraycopy(message, i, block, 0, blockSize);
            // The marker adds 2^(8*blockSize) to the block's value; for a full block that is
            // 2^128, which reaches t4 through block[16] << 24.
            block[blockSize] = 1;

            // fill the remaining parts of the full block with zeroes
            if (blockSize != 16) {
                // A 5-byte final block, for example, keeps data in bytes 0..4, the marker in byte
                // 5 and zeros in bytes 6..16, so bytes left over from the previous block never
                // leak in.
                Arrays.fill(block, blockSize + 1, 17, (byte) 0);
            }

            // add the block's limbs to the accumulator
            long t0 = h0 + (readFixed32Unsigned(0, block) & 0x3ffffffL);
            long t1 = h1 + (readFixed32Unsigned(3, block) >> 2 & 0x3ffffffL);
            long t2 = h2 + (readFixed32Unsigned(6, block) >> 4 & 0x3ffffffL);
            long t3 = h3 + (readFixed32Unsigned(9, block) >> 6 & 0x3ffffffL);
            // The shifted read supplies bits 104..127 of the block, and block[16] << 24 places the
            // marker at bit 128, just above them.
            long t4 = h4 + (readFixed32Unsigned(12, block) >> 8 & 0x3ffffffL | block[16] << 24);

            // h = h * r with partial carries
            long d0 = t4 * s1 + (t3 * s2 + (t2 * s3 + (t1 * s4 + t0 * r0)));
            // Products that would land at 2^130 or above are folded back through the s limbs,
            // because 2^130 is congruent to 5 mod p; each d also takes the bits of the previous d
            // above 26.
            long d1 = t4 * s2 + (t3 * s3 + (t2 * s4 + (t1 * r0 + t0 * r1))) + (d0 >> 26);
            long d2 = t4 * s3 + (t3 * s4 + (t2 * r0 + (t1 * r1 + t0 * r2))) + (d1 >> 26);
            long d3 = t4 * s4 + (t3 * r0 + (t2 * r1 + (t1 * r2 + t0 * r3))) + (d2 >> 26);
            long d4 = t4 * r0 + (t3 * r1 + (t2 * r2 + (t1 * r3 + t0 * r4))) + (d3 >> 26);
            h4 = d4 & 0x3ffffffL;
            // The carry out of the top limb is multiplied by 5 and added to limb 0, again because
            // 2^130 is congruent to 5, and limb 0's overflow moves into h1, which may stay a
            // little above 26 bits until the next round or the final carry.
            long carry = (d4 >> 26) * 5L + (d0 & 0x3ffffffL);
            h1 = (d1 & 0x3ffffffL) + (carry >> 26);
            // i moves by 16 even after a short last block, which is what ends the loop.
            i += 16;
            h2 = d2 & 0x3ffffffL;
            h3 = d3 & 0x3ffffffL;
            h0 = carry & 0x3ffffffL;
        }

        // fully carry hash
        long c2 = h2 + (h1 >> 26);
        long f2 = c2 & 0x3ffffffL;
        long c3 = h3 + (c2 >> 26);
        long f3 = c3 & 0x3ffffffL;
        long c4 = h4 + (c3 >> 26);
        long f4 = c4 & 0x3ffffffL;
        // The carry out of the top limb re-enters limb 0 multiplied by 5, the same fold as inside
        // the loop.
        long c0 = (c4 >> 26) * 5L + h0;
        long f0 = c0 & 0x3ffffffL;
        long f1 = (h1 & 0x3ffffffL) + (c0 >> 26);

        // compute h + -p
        long g0 = f0 + 5L;
        long g1 = f1 + (g0 >> 26);
        long g2 = f2 + (g1 >> 26);
        long g3 = f3 + (g2 >> 26);
        // Subtracting 2^26 from the top limb, after adding 5 at the bottom, subtracts 2^130 - 5 in
        // total, so g is h - p.
        long g4 = f4 + (g3 >> 26) - 67108864L;

        // select h if h < p, or h + -p if h >= p
        long mask = g4 >> 63;
        long notMask = ~mask;
        long sel1 = f1 & mask | g1 & 0x3ffffffL & notMask;
        long sel2 = f2 & mask | g2 & 0x3ffffffL & notMask;
        long sel3 = f3 & mask | g3 & 0x3ffffffL & notMask;

        // mac = (h + s) % (2^128)
        long out0 = readFixed32Unsigned(16, key) + ((f0 & mask | g0 & 0x3ffffffL & notMask | sel1 << 26) & 0xffffffffL);
        long out1 = readFixed32Unsigned(20, key) + ((sel1 >> 6 | sel2 << 20) & 0xffffffffL) + (out0 >> 32);
        long out2 = readFixed32Unsigned(24, key) + ((sel2 >> 12 | sel3 << 14) & 0xffffffffL) + (out1 >> 32);
        long out3 = readFixed32Unsigned(28, key) + (((g4 & notMask | f4 & mask) << 8 | sel3 >> 18) & 0xffffffffL) + (out2 >> 32) & 0xffffffffL;

        byte[] out = new byte[16];
        writeFixed32LE(out, out0 & 0xffffffffL, 0);
        writeFixed32LE(out, out1 & 0xffffffffL, 4);
        writeFixed32LE(out, out2 & 0xffffffffL, 8);
        writeFixed32LE(out, out3, 12);
        return out;
    }

    /**
     * Writes the low 32 bits little-endian: 0x11223344 becomes 44 33 22 11 at offset..offset+3,
     * and any higher bits are dropped.
     */
    public static void writeFixed32LE(byte[] out, long value, int offset) {
        for (int i = 0; i < 4; ++i) {
            out[offset + i] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    /**
     * The final mask undoes the int's sign extension, so bytes FF FF FF FF read as 4294967295
     * rather than -1.
     */
    public static long readFixed32Unsigned(int offset, byte[] in) {
        int result =
                ((in[offset] & 0xff) << 0)
                        | ((in[offset + 1] & 0xff) << 8)
                        | ((in[offset + 2] & 0xff) << 16)
                        | ((in[offset + 3] & 0xff) << 24);
        return result & 0xffffffffL;
    }

    /**
     * Returns 0 when there are no laid-out children, no items, or either edge child is missing.
     * With smoothScrollbar it returns the pixel span from the start child's decorated start to the
     * end child's decorated end, capped at the axis's total space.
     */
    public static int computeRangeStart(ListState state, AxisHelper helper, View startChild, View endChild, ListLayout layoutManager, boolean smoothScrollbar) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbar) {
            ((ListLayoutParams) startChild.getLayoutParams()).getClass();
            throw null;
        }
        return Math.min(helper.getTotalSpace(), helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild));
    }

    /**
     * Returns 0 in the same empty cases; without smoothScrollbar the range is simply the item
     * count.
     */
    public static int computeRangeEnd(ListState state, AxisHelper helper, View startChild, View endChild, ListLayout layoutManager, boolean smoothScrollbar) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbar) {
            return state.getItemCount();
        }
        helper.getDecoratedEnd(endChild);
        helper.getDecoratedStart(startChild);
        ((ListLayoutParams) startChild.getLayoutParams()).getClass();
        throw null;
    }

    public static void setDrawableTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    /**
     * Prefers the activity's own parent intent and otherwise resolves the parent's name from the
     * manifest. A parent that has no parent of its own is started as a main activity; otherwise it
     * is addressed by component alone. A parent that cannot be found gives null, while failing to
     * find this activity's own info throws IllegalArgumentException.
     */
    public static Intent getParentActivityIntent(CompatActivity activity) {
        Intent parentActivityIntent = activity.getParentActivityIntent();
        if (parentActivityIntent != null) {
            return parentActivityIntent;
        }
        try {
            String parentActivityName = getParentActivityName(activity, activity.getComponentName());
            if (parentActivityName == null) {
                return null;
            }
            ComponentName componentName = new ComponentName(activity, parentActivityName);
            try {
                if (getParentActivityName(activity, componentName) == null) {
                    return Intent.makeMainActivity(componentName);
                }
                return new Intent().setComponent(componentName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same resolution for any component, except that the parent is placed in that component's
     * package and NameNotFoundException reaches the caller instead of being converted.
     */
    public static Intent getParentActivityIntentFor(CompatActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentActivityName = getParentActivityName(activity, componentName);
        if (parentActivityName == null) {
            return null;
        }
        ComponentName componentName2 = new ComponentName(componentName.getPackageName(), parentActivityName);
        if (getParentActivityName(activity, componentName2) == null) {
            return Intent.makeMainActivity(componentName2);
        }
        return new Intent().setComponent(componentName2);
    }

    /**
     * Each byte is masked before it is widened, so its sign bit cannot spread into the higher byte
     * positions of the long.
     */
    public static long readFixed64(int offset, byte[] buffer) {
        return ((long)(buffer[offset++] & 0xff)) |
                (((long)(buffer[offset++] & 0xff)) << 8) |
                (((long)(buffer[offset++] & 0xff)) << 16) |
                (((long)(buffer[offset++] & 0xff)) << 24) |
                (((long)(buffer[offset++] & 0xff)) << 32) |
                (((long)(buffer[offset++] & 0xff)) << 40) |
                (((long)(buffer[offset++] & 0xff)) << 48) |
                (((long)(buffer[offset++] & 0xff)) << 56);
    }

    /**
     * The result is a signed int, so FF FF FF FF reads as -1, unlike readFixed32Unsigned.
     */
    public static int readFixed32(int offset, byte[] buffer) {
        return ((buffer[offset++] & 0xff)) |
                ((buffer[offset++] & 0xff) << 8) |
                ((buffer[offset++] & 0xff) << 16) |
                ((buffer[offset++] & 0xff) << 24);
    }

    /**
     * Reinterprets the eight little-endian bytes as IEEE 754 bits, the form protobuf uses for
     * doubles on the wire.
     */
    public static double readDouble(int offset, byte[] buffer) {
        return Double.longBitsToDouble(readFixed64(offset, buffer));
    }

    public static float readFloat(int offset, byte[] buffer) {
        return Float.intBitsToFloat(readFixed32(offset, buffer));
    }

    /**
     * Packed doubles are a varint byte length followed by 8-byte values. Reading continues until
     * offset reaches the limit, so a length that is not a multiple of 8, such as 12, leaves offset
     * at 16 past the start, and the final check then throws, unless a read runs off the array
     * first.
     */
    public static int readPackedDoubles(byte[] data, int offset, D_2 output, d_2 ctx) throws G_2 {
        q_2 doubleList = (q_2) output;
        offset = readVarint32(data, offset, ctx);
        int limit = ctx.a + offset;
        while (offset < limit) {
            doubleList.d(readDouble(offset, data));
            offset += 8;
        }

        if (offset != limit) {
            throw G_2.g();
        }
        return offset;
    }

    /**
     * Reads a run of repeated doubles that are not packed: the first value sits at position, and
     * each later value is preceded by its own tag. The loop stops at limit or at the first
     * different tag and returns the position of that tag, so the caller can dispatch it.
     */
    public static int parsePackedDoubles(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        q_2 doubleList = (q_2) output;

        doubleList.d(readDouble(position, data));
        position += 8;

        while (position < limit) {
            int nextPosition = readVarint32(data, position, ctx);
            if (tag != ctx.a) {
                break;
            }
            doubleList.d(readDouble(nextPosition, data));
            position = nextPosition + 8;
        }
        return position;
    }

    /**
     * Same run-reading pattern as the doubles version, with 4-byte floats.
     */
    public static int parsePackedFloats(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        w_2 floatList = (w_2) output;

        floatList.d(readFloat(position, data));
        position += 4;

        while (position < limit) {
            int nextPosition = readVarint32(data, position, ctx);
            if (tag != ctx.a) {
                break;
            }
            floatList.d(readFloat(nextPosition, data));
            position = nextPosition + 4;
        }
        return position;
    }

    /**
     * Packed floats, 4 bytes each, checked against the declared length the same way as doubles.
     */
    public static int readPackedFloats(byte[] data, int offset, D_2 output, d_2 ctx) throws G_2 {
        w_2 floatList = (w_2) output;
        offset = readVarint32(data, offset, ctx);
        int limit = ctx.a + offset;
        while (offset < limit) {
            floatList.d(readFloat(offset, data));
            offset += 4;
        }
        if (offset != limit) {
            throw G_2.g();
        }
        return offset;
    }

    /**
     * A run of repeated fixed32 values, each after a repeated tag, ending at the first different
     * tag or at limit.
     */
    public static int parsePackedFixed32(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        B_2 fixed32List = (B_2) output;

        fixed32List.d(readFixed32(position, data));
        position += 4;

        while (position < limit) {
            int nextPosition = readVarint32(data, position, ctx);
            if (tag != ctx.a) {
                break;
            }
            fixed32List.d(readFixed32(nextPosition, data));
            position = nextPosition + 4;
        }
        return position;
    }

    /**
     * The fixed64 counterpart, stepping 8 bytes per value.
     */
    public static int parseRepeatedFixed64(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        K_2 fixed64List = (K_2) output;

        fixed64List.d(readFixed64(position, data));
        position += 8;

        while (position < limit) {
            int nextPosition = readVarint32(data, position, ctx);
            if (tag != ctx.a) {
                break;
            }
            fixed64List.d(readFixed64(nextPosition, data));
            position = nextPosition + 8;
        }
        return position;
    }

    /**
     * A first byte with its top bit clear is the whole value. Otherwise 7-bit groups are ORed in
     * at shifts 7, 14 and so on while the continuation bit is set. For example, bytes AC 02 give
     * 0x2C | 2 << 7 = 300 in ctx.b, and the method returns position + 2.
     */
    public static int readVarint64(byte[] data, int position, d_2 ctx) {
        int next = position + 1;
        long first = data[position];
        if (first >= 0L) {
            ctx.b = first;
            return next;
        }
        int offset = position + 2;
        byte current = data[next];
        long result = first & 0x7fL | (long) (current & 0x7f) << 7;
        int shift = 7;
        while (current < 0) {
            current = data[offset];
            shift += 7;
            result |= (long) (current & 0x7f) << shift;
            offset++;
        }
        ctx.b = result;
        return offset;
    }

    /**
     * Fast path for one-byte varints (0..127); longer ones go to readVarint32Slow. The value is
     * left in ctx.a and the return is the position after it. Throughout these readers, ctx also
     * carries 64-bit values in b, a decoded object in c and the nesting depth in d.
     */
    public static int readVarint32(byte[] data, int position, d_2 ctx) {
        int x;
        int offset = position;

        if ((x = data[offset++]) >= 0) {
            ctx.a = x;
            return offset;
        }
        return readVarint32Slow(x, data, offset, ctx);
    }

    /**
     * Unrolled decode: each step ORs in 7 more bits and stops at the first byte without the
     * continuation bit. Only the low 32 bits survive, so a negative int32 written as a ten-byte
     * varint still decodes to the same int.
     */
    public static int readVarint32Slow(int firstByte, byte[] data, int position, d_2 ctx) {
        int value = firstByte & 0x7f;
        byte current = data[position];
        if (current >= 0) {
            ctx.a = value | current << 7;
            return position + 1;
        }
        value |= (current & 0x7f) << 7;
        current = data[position + 1];
        if (current >= 0) {
            ctx.a = value | current << 14;
            return position + 2;
        }
        value |= (current & 0x7f) << 14;
        current = data[position + 2];
        if (current >= 0) {
            ctx.a = value | current << 21;
            return position + 3;
        }
        value |= (current & 0x7f) << 21;
        current = data[position + 3];
        if (current >= 0) {
            ctx.a = value | current << 28;
            return position + 4;
        }
        value |= (current & 0x7f) << 28;
        int offset = position + 4;
        // skip the remaining continuation bytes of an over-long varint
        while (data[offset++] < 0) {
        }
        ctx.a = value;
        return offset;
    }

    /**
     * A length-delimited field: a negative length, or one that runs past the end of the array,
     * throws before any copy. A zero length returns at once, and otherwise the method returns the
     * position just after the bytes, with the result in ctx.c.
     */
    public static int readBytes(byte[] data, int position, d_2 ctx) throws G_2 {
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        if (n < 0) {
            throw G_2.e();
        }
        if (n > data.length - position) {
            throw G_2.g();
        }
        if (n == 0) {
            ctx.c = j_2.b;
            return position;
        }
        ctx.c = j_2.d(data, position, n);
        return position + n;
    }

    /**
     * Decodes with the charset in E_2.a; an empty field stores "" without decoding, and the return
     * is the position after the string.
     */
    public static int readString(byte[] data, int position, d_2 ctx) throws G_2 {
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        if (n < 0) {
            throw G_2.e();
        }
        if (n == 0) {
            ctx.c = "";
            return position;
        }
        ctx.c = new String(data, position, n, E_2.a);
        return position + n;
    }

    /**
     * Same framing as readString, with the decoding handed to o0_2.a.
     */
    public static int readStringUtf8(byte[] data, int position, d_2 ctx) throws G_2 {
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        if (n < 0) {
            throw G_2.e();
        }
        if (n == 0) {
            ctx.c = "";
            return position;
        }

        ctx.c = o0_2.a.decodeUtf8(data, position, n);
        return position + n;
    }

    /**
     * Parses a group-delimited message into targetMessage until endGroupTag. The depth in ctx.d is
     * raised first, and reaching 100 throws, which bounds recursion on deeply nested input. After
     * a successful parse the depth is restored and the filled message is left in ctx.c.
     */
    public static int parseMessageLimited(
            Object targetMessage, c0_2 schema, byte[] data, int position, int limit, int endGroupTag, d_2 ctx) throws G_2 {
        com.google.crypto.tink.shaded.protobuf.U_2 messageSchema = (com.google.crypto.tink.shaded.protobuf.U_2) schema;
        if (++ctx.d >= 100) {
            throw new G_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
        }
        position = messageSchema.F(targetMessage, data, position, limit, endGroupTag, ctx);
        ctx.d--;
        ctx.c = targetMessage;
        return position;
    }

    /**
     * A one-byte length is read inline and a longer one through readVarint32Slow. A negative
     * length, or one past limit, throws before the schema parses exactly position..end. For
     * example, length byte 05 at position 10 parses bytes 11..15 and returns 16.
     */
    public static int parseMessageField(
            Object targetMessage, c0_2 schema, byte[] data, int position, int limit, d_2 ctx) throws G_2 {
        int length = data[position++];
        if (length < 0) {
            position = readVarint32Slow(length, data, position, ctx);
            length = ctx.a;
        }
        if ((length < 0) || length > limit - position) {
            throw G_2.g();
        }
        if (++ctx.d >= 100) {
            throw new G_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
        }
        int end = length + position;
        schema.b(targetMessage, data, position, end, ctx);
        ctx.d--;
        ctx.c = targetMessage;
        return end;
    }

    /**
     * Keeps a field the schema does not know, chosen by its wire type in the low 3 bits of the
     * tag: 0 varint, 1 fixed64, 2 length-delimited, 3 start group, 5 fixed32. End-group (4), 6 and
     * 7 reach default and throw. Each stored value goes in under its full tag, and the return is
     * the position after it.
     */
    public static int parseUnknownField(
            int tag, byte[] data, int position, int limit, f0_2 unknownFields, d_2 ctx)
            throws G_2 {
        if (tag >>> 3 == 0) {
            // This signifies a broken protocol buffer stream: Message tag with field number of 0.
            throw G_2.a();
        }
        switch (tag & 0x07) {
            case 0:
                {
                    position = readVarint64(data, position, ctx);
                    unknownFields.d(tag, ctx.b);
                    return position;
                }
            case 1:
                {
                    unknownFields.d(tag, readFixed64(position, data));
                    return position + 8;
                }
            case 2:
                {
                    position = readVarint32(data, position, ctx);
                    int length = ctx.a;
                    if (length < 0) {
                        throw G_2.e();
                    }
                    if (length > data.length - position) {
                        throw G_2.g();
                    }
                    if (length == 0) {
                        unknownFields.d(tag, j_2.b);
                    } else {
                        unknownFields.d(tag, j_2.d(data, position, length));
                    }
                    return position + length;
                }
            case 3:
                {
                    f0_2 subUnknownFields = f0_2.c();
                    // The matching end tag keeps the field number and sets wire type 4: start tag
                    // 0x0B (field 1, type 3) pairs with 0x0C.
                    int endGroupTag = (tag & ~0x7) | 4;
                    if (++ctx.d >= 100) {
                        throw new G_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
                    }
                    int v = 0;
                    // Nested fields are collected recursively into their own set until the end
                    // tag. Running out of input before that tag, or passing limit, throws once the
                    // depth has been restored.
                    while (position < limit) {
                        position = readVarint32(data, position, ctx);
                        v = ctx.a;
                        if (v == endGroupTag) {
                            break;
                        }
                        position = parseUnknownField(v, data, position, limit, subUnknownFields, ctx);
                    }
                    ctx.d--;
                    if (position > limit || v != endGroupTag) {
                        throw G_2.f();
                    }

                    unknownFields.d(tag, subUnknownFields);
                    return position;
                }
            case 5:
                {
                    unknownFields.d(tag, readFixed32(position, data));
                    return position + 4;
                }
            default:
                {
                    throw G_2.a();
                }
        }
    }

    /**
     * Packed fixed32 values after a varint byte length; a length not divisible by 4 leaves
     * position past the end, and the final check rejects it.
     */
    public static int readPackedFixed32(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        B_2 fixed32s = (B_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            fixed32s.d(readFixed32(position, data));
            position += 4;
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Packed fixed64 values, 8 bytes each, under the same length check.
     */
    public static int readPackedFixed64(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        K_2 fixed64s = (K_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            fixed64s.d(readFixed64(position, data));
            position += 8;
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Packed varints have no fixed width, so the loop moves by whatever each varint takes, and the
     * final check trips only when an element straddles the declared end.
     */
    public static int readPackedUInt32(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        B_2 ints = (B_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            position = readVarint32(data, position, ctx);
            ints.d(ctx.a);
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Same as the uint32 version, but each element is read as a 64-bit varint into ctx.b.
     */
    public static int readPackedUInt64(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        K_2 longs = (K_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            position = readVarint64(data, position, ctx);
            longs.d(ctx.b);
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Differs from readPackedUInt32 only in passing each value through m_2.d before storing it.
     */
    public static int readPackedSInt32(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        B_2 ints = (B_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            position = readVarint32(data, position, ctx);
            ints.d(m_2.d(ctx.a));
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Differs from readPackedUInt64 only in passing each value through m_2.e before storing it.
     */
    public static int readPackedSInt64(byte[] data, int position, D_2 output, d_2 ctx)
            throws G_2 {
        K_2 longs = (K_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int numberOfBytes = n + position;
        while (position < numberOfBytes) {
            position = readVarint64(data, position, ctx);
            longs.d(m_2.e(ctx.b));
        }
        if (position != numberOfBytes) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Each element is read as a 64-bit varint, and any non-zero value counts as true, so an
     * over-long encoding of 1 still reads as true.
     */
    public static int readPackedBools(byte[] data, int position, D_2 output, d_2 ctx) throws G_2 {
        e_2 booleans = (e_2) output;
        position = readVarint32(data, position, ctx);
        int n = ctx.a;
        int limit = position + n;
        while (position < limit) {
            position = readVarint64(data, position, ctx);
            booleans.d(ctx.b != 0);
        }
        if (position != limit) {
            throw G_2.g();
        }
        return position;
    }

    /**
     * Parses the first message at nextFieldOffset, then continues while the next tag equals tag,
     * taking a fresh instance from the schema for each one. schema.i runs on every message before
     * it is added. The return is the offset of the first different tag, or the point where limit
     * was reached.
     */
    public static int parseRepeatedMessage(
            c0_2 schema, int tag, byte[] data, int nextFieldOffset, int limit, D_2 output, d_2 ctx)
            throws G_2 {
        Object message = schema.f();
        nextFieldOffset = parseMessageField(message, schema, data, nextFieldOffset, limit, ctx);

        schema.i(message);
        ctx.c = message;
        output.add(message);
        while (nextFieldOffset < limit) {
            int x = readVarint32(data, nextFieldOffset, ctx);
            if (tag != ctx.a) {
                break;
            }
            message = schema.f();

            nextFieldOffset = parseMessageField(message, schema, data, x, limit, ctx);
            schema.i(message);
            ctx.c = message;
            output.add(message);
        }
        return nextFieldOffset;
    }

    /**
     * Group form of the run: every element ends at the same end tag derived from tag, so tag 0x13
     * (field 2, group) uses 0x14.
     */
    public static int parseRepeatedGroup(
            c0_2 schema, int tag, byte[] data, int nextFieldOffset, int limit, D_2 output, d_2 ctx)
            throws G_2 {
        final int endGroupTag = (tag & ~0x7) | 4;
        Object message = schema.f();

        nextFieldOffset = parseMessageLimited(message, schema, data, nextFieldOffset, limit, endGroupTag, ctx);

        schema.i(message);
        ctx.c = message;
        output.add(message);
        while (nextFieldOffset < limit) {
            int x = readVarint32(data, nextFieldOffset, ctx);
            if (tag != ctx.a) {
                break;
            }
            message = schema.f();

            // Note: we pass the same endGroupTag.
            nextFieldOffset = parseMessageLimited(message, schema, data, x, limit, endGroupTag, ctx);
            schema.i(message);
            ctx.c = message;
            output.add(message);
        }

        return nextFieldOffset;
    }

    /**
     * childTag holds a byte position, not a tag. Every non-empty string's byte range must pass
     * o0_2.e before it is decoded, or the method throws; empty strings add "" with no check.
     */
    public static int parseRepeatedStringUtf8(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx)
            throws G_2 {
        int nextPos;
        int childTag = readVarint32(data, position, ctx);
        int childStringLength = ctx.a;
        if (childStringLength < 0) {
            throw G_2.e();
        }
        if (childStringLength == 0) {
            output.add("");
        } else {
            nextPos = childTag + childStringLength;
            if (!o0_2.e(data, childTag, nextPos)) {
                throw G_2.b();
            }
            String value = new String(data, childTag, childStringLength, E_2.a);
            output.add(value);
            childTag = nextPos;
        }
        while (childTag < limit) {
            int fieldStartPos = readVarint32(data, childTag, ctx);
            if (tag != ctx.a) {
                break;
            }
            childTag = readVarint32(data, fieldStartPos, ctx);
            childStringLength = ctx.a;
            if (childStringLength < 0) {
                throw G_2.e();
            }
            if (childStringLength == 0) {
                output.add("");
                continue;
            }
            nextPos = childTag + childStringLength;
            if (!o0_2.e(data, childTag, nextPos)) {
                throw G_2.b();
            }
            String value = new String(data, childTag, childStringLength, E_2.a);
            output.add(value);
            childTag = nextPos;
        }

        return childTag;
    }

    /**
     * childTag is a read position: after each length varint it points at the string's first byte
     * and is then moved past the string.
     */
    public static int parseRepeatedString(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx)
            throws G_2 {
        int childTag = readVarint32(data, position, ctx);
        int childStringLength = ctx.a;
        if (childStringLength < 0) {
            throw G_2.e();
        }
        if (childStringLength == 0) {
            output.add("");
        } else {
            String value = new String(data, childTag, childStringLength, E_2.a);
            output.add(value);
            childTag += childStringLength;
        }

        while (childTag < limit) {
            int fieldStartPos = readVarint32(data, childTag, ctx);
            if (tag != ctx.a) {
                break;
            }
            childTag = readVarint32(data, fieldStartPos, ctx);
            childStringLength = ctx.a;
            if (childStringLength < 0) {
                throw G_2.e();
            }
            if (childStringLength == 0) {
                output.add("");
                continue;
            }
            String value = new String(data, childTag, childStringLength, E_2.a);
            output.add(value);
            childTag += childStringLength;
        }

        return childTag;
    }

    /**
     * Same run as the string readers, but each length is checked against the array's end before
     * the bytes are taken.
     */
    public static int parseRepeatedBytes(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx)
            throws G_2 {
        int childTag = readVarint32(data, position, ctx);
        int byteLength = ctx.a;
        if (byteLength < 0) {
            throw G_2.e();
        }
        if (byteLength > data.length - childTag) {
            throw G_2.g();
        }
        if (byteLength == 0) {
            output.add(j_2.b);
        } else {
            output.add(j_2.d(data, childTag, byteLength));
            childTag += byteLength;
        }

        while (childTag < limit) {
            int fieldStartPos = readVarint32(data, childTag, ctx);
            if (tag != ctx.a) {
                break;
            }
            childTag = readVarint32(data, fieldStartPos, ctx);
            byteLength = ctx.a;
            if (byteLength < 0) {
                throw G_2.e();
            }
            if (byteLength > data.length - childTag) {
                throw G_2.g();
            }
            if (byteLength == 0) {
                output.add(j_2.b);
                continue;
            }
            output.add(j_2.d(data, childTag, byteLength));
            childTag += byteLength;
        }
        return childTag;
    }

    /**
     * Tags are read as 32-bit varints and values likewise, each value passed through m_2.d;
     * fieldStartPos ends up after the last value taken.
     */
    public static int parseRepeatedInt32(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        B_2 ints = (B_2) output;

        int fieldStartPos = readVarint32(data, position, ctx);
        ints.d(m_2.d(ctx.a));

        while (fieldStartPos < limit) {
            int nextOffset = readVarint32(data, fieldStartPos, ctx);
            if (tag != ctx.a) {
                break;
            }
            fieldStartPos = readVarint32(data, nextOffset, ctx);
            ints.d(m_2.d(ctx.a));
        }
        return fieldStartPos;
    }

    /**
     * Values here are 64-bit varints passed through m_2.e, while the tags between them are still
     * read as 32-bit varints.
     */
    public static int parseRepeatedInt64(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        K_2 longs = (K_2) output;

        int fieldStartPos = readVarint64(data, position, ctx);
        longs.d(m_2.e(ctx.b));

        while (fieldStartPos < limit) {
            int nextOffset = readVarint32(data, fieldStartPos, ctx);
            if (tag != ctx.a) {
                break;
            }
            fieldStartPos = readVarint64(data, nextOffset, ctx);
            longs.d(m_2.e(ctx.b));
        }
        return fieldStartPos;
    }

    /**
     * Unsigned run: each 32-bit varint is stored as read.
     */
    public static int parseRepeatedUInt32(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        B_2 ints = (B_2) output;

        int fieldStartPos = readVarint32(data, position, ctx);
        ints.d(ctx.a);

        while (fieldStartPos < limit) {
            int nextOffset = readVarint32(data, fieldStartPos, ctx);
            if (tag != ctx.a) {
                break;
            }
            fieldStartPos = readVarint32(data, nextOffset, ctx);
            ints.d(ctx.a);
        }
        return fieldStartPos;
    }

    /**
     * Unsigned 64-bit run: values are read into ctx.b and stored as they are.
     */
    public static int parseRepeatedUInt64(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        K_2 longs = (K_2) output;

        int fieldStartPos = readVarint64(data, position, ctx);
        longs.d(ctx.b);

        while (fieldStartPos < limit) {
            int nextOffset = readVarint32(data, fieldStartPos, ctx);
            if (tag != ctx.a) {
                break;
            }
            fieldStartPos = readVarint64(data, nextOffset, ctx);
            longs.d(ctx.b);
        }
        return fieldStartPos;
    }

    /**
     * Each value is read as a 64-bit varint and stored as true when it is non-zero.
     */
    public static int parseRepeatedBool(
            int tag, byte[] data, int position, int limit, D_2 output, d_2 ctx) {
        e_2 booleans = (e_2) output;

        int fieldStartPos = readVarint64(data, position, ctx);
        booleans.d(ctx.b != 0);

        while (fieldStartPos < limit) {
            int nextOffset = readVarint32(data, fieldStartPos, ctx);
            if (tag != ctx.a) {
                break;
            }
            fieldStartPos = readVarint64(data, nextOffset, ctx);
            booleans.d(ctx.b != 0);
        }
        return fieldStartPos;
    }

    /**
     * ActivityInfo.parentActivityName wins. Failing that, the android.support.PARENT_ACTIVITY
     * meta-data is used, and a value starting with '.' is prefixed with this app's package name,
     * so .Settings under package p.q becomes p.q.Settings. With neither source present the result
     * is null.
     */
    public static String getParentActivityName(Activity activity,
            ComponentName componentName) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        int sdkInt = Build.VERSION.SDK_INT;
        // meta-data plus matching of disabled components, chosen per API level
        int flags = sdkInt >= 29 ? 269222528 : sdkInt >= 24 ? 787072 : 640;
        ActivityInfo info = pm.getActivityInfo(componentName, flags);

        String parentActivity;
        if (info.parentActivityName != null) {
            parentActivity = info.parentActivityName;
        } else {
            parentActivity = null;
        }

        // Otherwise the parent comes from the manifest meta-data.
        if (parentActivity == null) {
            if (info.metaData == null) {
                return null;
            }
            parentActivity = info.metaData.getString(
                    "android.support.PARENT_ACTIVITY");
            if (parentActivity == null) {
                return null;
            }
            if (parentActivity.charAt(0) == '.') {
                parentActivity = activity.getPackageName() + parentActivity;
            }
        }

        return parentActivity;
    }

    /**
     * Throws a bare NullPointerException whose trace starts at the caller, through trimStackTrace.
     */
    public static void requireNonNull(Object obj) {
        if (obj == null) {
            NullPointerException e = new NullPointerException();
            trimStackTrace(e);
            throw e;
        }
    }

    /**
     * Finds the last frame belonging to this class and drops it along with every frame above it,
     * so the trace begins in the calling code. When no such frame exists, end goes from -1 to 0
     * and nothing is removed.
     */
    public static void trimStackTrace(NullPointerException e) {
        String name = JpkiUtil.class.getName();
        StackTraceElement[] stack = e.getStackTrace();
        int end = -1;
        for (int i = 0, n = stack.length; i < n; i++) {
            if (name.equals(stack[i].getClassName())) {
                end = i;
            }
        }
        end++;
        e.setStackTrace(Arrays.copyOfRange(stack, end, stack.length));
    }

    /**
     * The message is the given name followed by " must not be null", as in "view must not be
     * null".
     */
    public static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            NullPointerException e = new NullPointerException(message.concat(" must not be null"));
            trimStackTrace(e);
            throw e;
        }
    }

    public static void checkNotNullParameter(Object value, String parameterName) {
        if (value == null) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String className = JpkiUtil.class.getName();
            int i = 0;
            // skip the frames before and inside this class to reach the caller
            while (!ste[i].getClassName().equals(className)) {
                i++;
            }
            while (ste[i].getClassName().equals(className)) {
                i++;
            }
            StackTraceElement element = ste[i];
            String callerClass = element.getClassName();
            String callerMethod = element.getMethodName();

            // With a caller frame of p.Q.run and parameterName "view", this reads "Parameter
            // specified as non-null is null: method p.Q.run, parameter view".
            String message = "Parameter specified as non-null is null: " +
                    "method " + callerClass + "." + callerMethod + ", parameter " + parameterName;
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(e);
            throw e;
        }
    }

    /**
     * Two nulls are equal, null and non-null are not, and otherwise a's equals method decides.
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static void checkHintText(InputConnection connection, EditorInfo info, TextView view) {
        if (connection != null && info.hintText == null) {
            // walks up the view parents; nothing is taken from them
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
    }

    /**
     * Parses key-template bytes, takes their type URL as ASCII bytes and checks the current global
     * table for a parser under that URL. Proto parse failures become GeneralSecurityException.
     */
    public static KeyParameters parseParameters(byte[] serialized) throws GeneralSecurityException {
        KeyTemplateMessage template;
        try {
            template = KeyTemplateMessage.parseFrom(serialized, s_2.a());
        } catch (IOException e) {
            throw new GeneralSecurityException("Failed to parse proto", e);
        }
        SerializationRegistryHolder registry = SerializationRegistryHolder.GLOBAL;
        ByteSeq typeUrl;
        ProtoParamsSerialization serialization = new ProtoParamsSerialization(template, typeUrl = AsciiUtil.toBytes(template.getTypeUrl()));
        SerializationTable table = (SerializationTable) registry.current.get();
        ParserKey parserKey = new ParserKey(ProtoParamsSerialization.class, typeUrl);
        // without a registered parser the parameters are kept in their serialized form
        return !table.parsers.containsKey(parserKey) ? new LegacyParams(serialization) : registry.parseParameters(serialization);
    }

    /**
     * Parameters held in legacy form return their stored template bytes directly. Any other kind
     * needs a serializer registered for its class, or GeneralSecurityException names the missing
     * key.
     */
    public static byte[] serializeParameters(KeyParameters parameters) throws GeneralSecurityException {
        if (parameters instanceof LegacyParams) {
            return ((LegacyParams) parameters).serialization.keyTemplate.toByteArray();
        }
        SerializationTable table = (SerializationTable) SerializationRegistryHolder.GLOBAL.current.get();
        SerializerKey serializerKey = new SerializerKey(parameters.getClass(), ProtoParamsSerialization.class);
        HashMap serializers = table.serializers;
        if (!serializers.containsKey(serializerKey)) {
            throw new GeneralSecurityException("No Key Format serializer for " + serializerKey + " available");
        }
        return ((ParamsSerializerEntry) serializers.get(serializerKey)).serializer.serialize(parameters).keyTemplate.toByteArray();
    }

    /**
     * Samples a dimensionX by dimensionY grid from image. Each cell centre (x + 0.5, y + 0.5) is
     * mapped through the perspective transform, points up to one pixel outside are pulled onto the
     * edge, and the image bit under each point is copied into the result. Non-positive dimensions,
     * or any point further out, throw ScanNotFoundException.
     */
    public static PixelMatrix sampleGrid(PixelMatrix image, int dimensionX, int dimensionY, QuadTransform transform) throws ScanNotFoundException {
        if (dimensionX <= 0 || dimensionY <= 0) {
            throw ScanNotFoundException.INSTANCE;
        }
        PixelMatrix bits = new PixelMatrix(dimensionX, dimensionY);
        int max = dimensionX * 2;
        float[] points = new float[max];
        for (int y = 0; y < dimensionY; y++) {
            float rowValue = y + 0.5F;
            for (int x = 0; x < max; x += 2) {
                // points holds x,y pairs, with cell x in slots 2x and 2x+1, so dimensionX 3 fills
                // 6 floats per row.
                points[x] = x / 2 + 0.5F;
                points[x + 1] = rowValue;
            }
            // project the sample points through the perspective transform
            for (int x = 0; x < max; x += 2) {
                float px = points[x];
                int yIndex = x + 1;
                float py = points[yIndex];
                float cx = transform.a13 * px;
                // Projective mapping: both coordinates are divided by the same denominator, a13*px
                // + a23*py + a33.
                float denominator = transform.a23 * py + cx + transform.a33;
                float ax = transform.a11 * px;
                points[x] = (transform.a21 * py + ax + transform.a31) / denominator;
                float bx = transform.a12 * px;
                points[yIndex] = (transform.a22 * py + bx + transform.a32) / denominator;
            }
            // nudge points just outside the image back onto its border, from the start
            int width = image.width;
            int nudged = 1;
            int offset = 0;
            int height;
            while (true) {
                // height is reread each round because the py == height case lowers it to write the
                // last row index.
                height = image.height;
                // The forward pass stops after the first point whose x and y both needed no nudge;
                // only points on the border keep it going.
                if (offset >= max || nudged == 0) {
                    break;
                }
                int px = (int) points[offset];
                int yOffset = offset + 1;
                int py = (int) points[yOffset];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw ScanNotFoundException.INSTANCE;
                }
                if (px == -1) {
                    points[offset] = 0.0F;
                    nudged = 1;
                } else if (px != width) {
                    nudged = 0;
                } else {
                    points[offset] = width - 1;
                    nudged = 1;
                }
                if (py == -1) {
                    points[yOffset] = 0.0F;
                    nudged = 1;
                } else if (py == height) {
                    height--;
                    points[yOffset] = height;
                    nudged = 1;
                }
                offset += 2;
            }
            // and from the end
            int nudgedBack = 1;
            // The backward pass mirrors this from the last point and again stops at the first
            // point left untouched.
            for (int back = max - 2; back >= 0 && nudgedBack != 0; back -= 2) {
                int px = (int) points[back];
                int yBack = back + 1;
                int py = (int) points[yBack];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw ScanNotFoundException.INSTANCE;
                }
                if (px == -1) {
                    points[back] = 0.0F;
                    nudgedBack = 1;
                } else if (px != width) {
                    nudgedBack = 0;
                } else {
                    points[back] = width - 1;
                    nudgedBack = 1;
                }
                if (py == -1) {
                    points[yBack] = 0.0F;
                } else {
                    if (py != height) {
                        // continue skips the reset below, so nudgedBack keeps the result of the x
                        // check when y needed nothing.
                        continue;
                    }
                    points[yBack] = height - 1;
                }
                nudgedBack = 1;
            }
            for (int x = 0; x < max; x += 2) {
                try {
                    // An index still outside the image is reported as ScanNotFoundException, like
                    // any other failed sampling.
                    if (image.get((int) points[x], (int) points[x + 1])) {
                        bits.set(x / 2, y);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw ScanNotFoundException.INSTANCE;
                }
            }
        }
        return bits;
    }

    /**
     * Loopers are compared by identity; on a thread without a looper, myLooper is null and the
     * check throws.
     */
    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    public static void beginTraceSection(String sectionName) {
        // trace section names are limited to 127 characters
        Trace.beginSection(sectionName.length() > 127 ? sectionName.substring(0, 127) : sectionName);
    }

    /**
     * Writes ClassName{hexIdentityHash and leaves the brace open. Anonymous classes have an empty
     * simple name, so the part of the binary name after the last dot is used instead, giving
     * Outer$1 for p.Outer$1.
     */
    public static void appendObjectLabel(Object object, StringBuilder builder) {
        if (object == null) {
            builder.append("null");
        } else {
            String simpleName = object.getClass().getSimpleName();
            if (simpleName.length() <= 0) {
                simpleName = object.getClass().getName();
                int lastDot = simpleName.lastIndexOf('.');
                if (lastDot > 0) {
                    simpleName = simpleName.substring(lastDot + 1);
                }
            }
            builder.append(simpleName);
            builder.append('{');
            builder.append(Integer.toHexString(System.identityHashCode(object)));
        }
    }

    /**
     * Control characters, quotes and backslash get two-character escapes, and printable ASCII
     * 32..126 is copied. Any other byte, including 128..255, which are negative here, becomes a
     * three-digit octal escape: byte 0 gives \000 and 0xFF gives \377.
     */
    public static String escapeBytes(j_2 input) {
        StringBuilder builder = new StringBuilder(input.size());
        for (int i = 0; i < input.size(); i++) {
            byte current = input.b(i);
            switch (current) {
                case 7:
                    builder.append("\\a");
                    break;
                case 8:
                    builder.append("\\b");
                    break;
                case 9:
                    builder.append("\\t");
                    break;
                case 10:
                    builder.append("\\n");
                    break;
                case 11:
                    builder.append("\\v");
                    break;
                case 12:
                    builder.append("\\f");
                    break;
                case 13:
                    builder.append("\\r");
                    break;
                case 34:
                    builder.append("\\\"");
                    break;
                case 39:
                    builder.append("\\'");
                    break;
                case 92:
                    builder.append("\\\\");
                    break;
                default:
                    if (current >= 32 && current <= 126) {
                        builder.append((char) current);
                        break;
                    }
                    // other bytes as a three-digit octal escape
                    builder.append('\\');
                    builder.append((char) ((current >>> 6 & 3) + 48));
                    builder.append((char) ((current >>> 3 & 7) + 48));
                    builder.append((char) ((current & 7) + 48));
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Creates a 256-bit AES key for GCM without padding in the Android Keystore under alias;
     * nothing is returned, so later use goes through the alias.
     */
    public static void generateAesKey(String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // purpose 3 = encrypt | decrypt
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, 3).setKeySize(256).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").build();
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(spec);
        generator.generateKey();
    }

    /**
     * A referenced resource is resolved through the context first, so a color-state-list resource
     * can be used. With no resource id, or a null result, it falls back to the TypedArray's own
     * value.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                Object lock = ResourceLock.LOCK;
                ColorStateList colorStateList = context.getColorStateList(resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return array.getColorStateList(index);
    }

    /**
     * Scores each font as twice the weight gap to 400 (normal) or 700 (bold), plus 1 for an italic
     * mismatch, and keeps the first lowest score. For bold italic (style 3), weight 600 italic
     * scores 200 and weight 700 upright scores 1, so the upright 700 wins. An empty array gives
     * null.
     */
    public FontEntry findBestFont(FontEntry[] fonts, int style) {
        new SwitchCallback(27);
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        FontEntry best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (FontEntry font : fonts) {
            int diff = Math.abs(font.weight - targetWeight) * 2 + (font.italic == italic ? 0 : 1);
            if (best == null || bestDiff > diff) {
                best = font;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Builds the typeface from a temporary file filled from the stream. A missing file, a failed
     * copy or a RuntimeException gives null, and once the file was obtained the finally block
     * deletes it in every case.
     */
    public Typeface createFromInputStream(Context context, InputStream inputStream) {
        File file = android.support.v4.media.session.a_2.J(context);
        if (file == null) {
            return null;
        }
        try {
            if (!android.support.v4.media.session.a_2.o(file, inputStream)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Same temporary-file pattern, with the font resource id as the source of the bytes.
     */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File file = android.support.v4.media.session.a_2.J(context);
        if (file == null) {
            return null;
        }
        try {
            if (!android.support.v4.media.session.a_2.n(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    public abstract void accept(SwitchCallback callback);

    public abstract int scanUtf8(byte[] bytes, int index, int limit);

    public abstract void putNext(WaiterNode waiter, WaiterNode next);

    public abstract void putThread(WaiterNode waiter, Thread thread);

    public abstract String decodeUtf8(byte[] bytes, int index, int size) throws G_2;

    public abstract int encodeUtf8(String in, byte[] out, int offset, int length);

    public abstract boolean compareAndSetListeners(FutureState future, ListenerNode update);

    public abstract boolean compareAndSetValue(FutureState future, Object expect, Object update);

    public abstract boolean compareAndSetWaiters(FutureState future, WaiterNode expect, WaiterNode update);

    public abstract Integer getIdRequirement();

    public abstract KeyParameters getParameters();

    public abstract Typeface createFromFamilyEntry(Context context, FamilyResourceEntry entry, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontEntry[] fonts, int style);

    public abstract void onError(int errorCode, CharSequence errorMessage);
}
