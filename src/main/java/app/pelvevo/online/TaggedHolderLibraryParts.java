// Library-only part of app.pelvevo.online.TaggedHolder, kept out of the build (README, "Files kept out of the
// build"). R8 merged these members of library classes into TaggedHolder; no app code calls them. They were
// moved here verbatim from TaggedHolder.java (PLAN 3.3) and do not compile on their own. Origin by kind/member:
//   4 binarize, binarizeRow: zxing HybridBinarizer / GlobalHistogramBinarizer
//   5 findChild: recyclerview ViewBoundsCheck
//   6 powAlpha, xorAdd, evaluate, coefficient, degree, isZero, toString: zxing GenericGFPoly
//   7 scanTransitions, isInside, incrementCount, distance, warpPerspective: zxing DataMatrix Detector
//   8 (Animation/Animator): androidx.fragment FragmentAnim.AnimationOrAnimator
//   10 findPoint, relativeIndex: zxing PDF417 DetectionResultColumn
//   11 multiply, negate, add, powModulus: zxing PDF417 ModulusPoly
//   12 launchDialog: Play Core ReviewManager; unregister: Play Core tasks (the CompletionListener of the
//      original declaration below)
//   17/19 setKeySize, buildSecretKey, buildKeyParams, buildHashParams, buildPrivateKey, convertToEnum,
//      toProtoEnum, createMaps: Tink parameter builders / EnumTypeProtoConverter
//   20 (colour stop ctors): androidx.core GradientColorInflaterCompat.ColorStops (caller: the library-only
//      JpkiProgressDialog.createFromXml)
//   21 (SharedPreferences editor): Tink SharedPrefKeysetWriter
//   measureLine, measureSymmetric, estimateModuleSize, findAlignment: zxing QR Detector;
//      finishActionMode, prepareActionMode: appcompat ActionModeCallbackWrapperV9;
//      executeTask: androidx.core font request executor
//   15 setListener, addResultPoints, TaggedHolder(Object, Object, int, boolean): journeyapps
//      DecoratedBarcodeView.WrappedCallback (MKCYQrActivity uses the library's own decodeContinuous)
package app.pelvevo.online;

import actionmode.ActionModeRequest;
import actionmode.ActionModeWrapper;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;

import app.platform.util.FingerprintBridge;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import imageutil.CaptureFrame;
import scan.CaptureCallback;

import barcode.DecodeHints;
import barcode.ImageSource;
import barcode.NoMatchException;
import barcode.Point;

import bitimage.BinarizerState;
import bitimage.BitGrid;
import bitimage.BitRow;
import bitimage.QuadMapping;

import collection.MenuCache;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import delegate.AppDelegate;
import delegate.UiCallback;

import detect.HistogramCache;

import ecutil.EcMath;
import ecutil.MapPair;

import finder.AlignmentMark;
import finder.FinderScanner;
import finder.PatternPoint;

import galois.GaloisField;

import hashparams.DigestKind;
import hashparams.HashParams;

import holders.ActivityHolder;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import keyconfig.KeySettings;
import keyconfig.KeyVariant;

import keyparams.KeyKind;
import keyparams.KeyParams;

import keys.Asn1Name;
import keys.EcCurveParams;
import keys.PrivateKeyHandle;
import keys.PublicKeyHandle;

import menu.MenuModel;
import menu.MenuWrapper;

import pdf.CodewordBox;

import pdfmath.ModulusField;

import recycler.ChildBounds;
import recycler.LayoutHelper;
import recycler.LayoutWrapper;
import recycler.MarginParams;

import registry.ListenerRegistry;

import review.ResultReceiverCompat;
import review.ReviewClient;
import review.ReviewToken;
import review.ReviewTokenImpl;

import sampling.JpkiUtil;

import tasks.CompletionListener;
import tasks.QueuedRequest;
import tasks.TaskExecutor;
import tasks.TaskSource;

import transitions.TransitionResult;

import app.webbridge.BaseActivity;

import viewcompat.ViewAnimation;
import viewcompat.ViewStateHolder;

/**
 * TaggedHolder pairs an int kind with two untyped slots, first and second, and each group of
 * methods casts those slots to the types it expects, so only the methods matching the constructor
 * that set kind may be called on an instance. The polynomial constructors (kind 6 over
 * GaloisField, kind 11 over ModulusField) strip leading zeros, and isZero, degree, coefficient,
 * add, multiply and evaluate all rely on that, storing coefficients highest degree first. binarize
 * fills second once and also stores its grid in the shared BinarizerState, so later calls reuse
 * the same BitGrid. findChild, the line-walking detectors and the key-parameter builders read
 * state that other members or constructors left in the slots, as with setKeySize storing the size
 * later checked by buildSecretKey, buildKeyParams and buildHashParams. As a CompletionListener and
 * CaptureCallback, the class forwards capture callbacks to the callback held in first.
 */
public class TaggedHolder implements CompletionListener, CaptureCallback {
    /**
     * Sampling is done at pixel centres, so the destination square runs from 0.5 to size minus
     * 0.5; for width 10, w is 9.5. The destination corners top-left, top-right, bottom-right and
     * bottom-left map to the source points a, d, c and b in that order, so the caller must pass
     * the corners in that rotation. The instance slots are not touched.
     */
    public static BitGrid warpPerspective(BitGrid image, Point a, Point b, Point c, Point d, int width, int height) throws NoMatchException {
        float w = width - 0.5f;
        float h = height - 0.5f;
        return JpkiUtil.fillPolygon(image, width, height,
                QuadMapping.create(0.5f, 0.5f, w, 0.5f, w, h, 0.5f, h, a.x, a.y, d.x, d.y, c.x, c.y, b.x, b.y));
    }

    /**
     * Both maps start empty; the returned pair holds no entries until a caller fills forwardMap
     * and reverseMap.
     */
    public static MapPair createMaps() {
        MapPair pair = new MapPair();
        pair.forwardMap = new HashMap();
        pair.reverseMap = new HashMap();
        return pair;
    }

    public static int distance(Point a, Point b) {
        return android.support.v4.media.session.a_2.Y(Point.distance(a, b));
    }

    /**
     * First sighting of a point stores 1, each later one adds 1, so after three calls with equal
     * points the entry is 3. Equality of keys is whatever Point's equals and hashCode decide.
     */
    public static void incrementCount(HashMap map, Point point) {
        Integer count = (Integer) map.get(point);
        map.put(point, count == null ? 1 : 1 + count);
    }

    /**
     * first must hold a BitGrid. x is accepted in [0, width) while y is accepted only in (0,
     * height), so a point with y exactly 0 returns false.
     */
    public boolean isInside(Point point) {
        float x = point.x;
        if (x >= 0.0f && x < ((BitGrid) first).width) {
            float y = point.y;
            return y > 0.0f && y < ((BitGrid) first).height;
        }
        return false;
    }

    /**
     * Only the leading coefficient is checked. That is enough because both polynomial constructors
     * strip leading zeros, so the only array that can start with 0 is the single-element [0].
     */
    public boolean isZero() {
        switch (kind) {
            case 6:
                return ((int[]) second)[0] == 0;
            default:
                return ((int[]) second)[0] == 0;
        }
    }

    /**
     * For a real token, a wrapper activity is started carrying the confirmation intent, the
     * caller's current system UI visibility flags and a result receiver built on the main-looper
     * Handler that the ReviewClient constructor put in second; the returned task belongs to that
     * TaskSource. For a noOp token, no activity starts and an already completed request with a
     * null result is returned instead.
     */
    public QueuedRequest launchDialog(BaseActivity activity, ReviewToken info) {
        ReviewTokenImpl result = (ReviewTokenImpl) info;
        if (!result.noOp) {
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", result.pendingIntent);
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            TaskSource source = new TaskSource();
            intent.putExtra("result_receiver", new ResultReceiverCompat((Handler) second, source));
            activity.startActivity(intent);
            return source.task;
        }
        QueuedRequest request = new QueuedRequest();
        // The request was created just above, so the complete check cannot fire here; the lock is
        // held only while the result is set, and listeners are flushed after it is released.
        synchronized (request.lock) {
            if (request.complete) throw new IllegalStateException("Task is already complete");
            request.complete = true;
            request.result = null;
        }
        ((TaskExecutor) request.listeners).flush(request);
        return request;
    }

    /**
     * Despite the name, every coefficient is multiplied by the field element count rather than
     * raised to a power. count 0 returns the field's zero polynomial and count 1 returns this same
     * instance, not a copy, so callers must not mutate the result's coefficients.
     */
    public TaggedHolder powAlpha(int count) {
        GaloisField f = (GaloisField) first;
        if (count == 0) {
            return f.zero;
        }
        if (count == 1) {
            return this;
        }
        int[] coeffs = (int[]) second;
        int[] result = new int[coeffs.length];
        int i = 0;
        while (i < result.length) {
            result[i] = f.multiply(coeffs[i], count);
            i++;
        }
        return new TaggedHolder(f, result);
    }

    /**
     * Both operands must share the same ModulusField or IllegalArgumentException is thrown.
     * Product length is alen + blen - 1; since arrays are highest degree first, a[i] times b[j]
     * lands at index i + j. For [1,2] times [1,3], result[1] collects 1·3 and 2·1 through field
     * add and multiply.
     */
    public TaggedHolder multiply(TaggedHolder other) {
        ModulusField f = (ModulusField) other.first;
        ModulusField first = (ModulusField) this.first;
        if (!first.equals(f)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero() || other.isZero()) {
            return first.zero;
        }
        int[] a = (int[]) second;
        int alen = a.length;
        int[] b = (int[]) other.second;
        int blen = b.length;
        int[] result = new int[alen + blen - 1];
        for (int i = 0; i < alen; i++) {
            int aCoeff = a[i];
            for (int j = 0; j < blen; j++) {
                int index = i + j;
                result[index] = first.add(result[index], first.multiply(aCoeff, b[j]));
            }
        }
        return new TaggedHolder(first, result);
    }

    /**
     * The result is this minus other: each of other's coefficients is replaced by its additive
     * inverse and then added to this. A coefficient of 5 becomes 924 and 0 stays 0, so
     * coefficients must lie in 0..928. A zero other returns this unchanged.
     */
    public TaggedHolder negate(TaggedHolder other) {
        ModulusField f = (ModulusField) other.first;
        ModulusField first = (ModulusField) this.first;
        if (!first.equals(f)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        int[] coeffs = (int[]) other.second;
        int[] result = new int[coeffs.length];
        int i = 0;
        while (i < result.length) {
            ModulusField gf = (ModulusField) other.first;
            int value = coeffs[i];
            // getClass here only forces a NullPointerException when other has no field.
            gf.getClass();
            result[i] = (929 - value) % 929;
            i++;
        }
        return add(new TaggedHolder((ModulusField) other.first, result));
    }

    /**
     * Same scaling as powAlpha but with ModulusField multiplication: count 0 gives the zero
     * polynomial, count 1 returns this, any other count multiplies each coefficient.
     */
    public TaggedHolder powModulus(int count) {
        ModulusField f = (ModulusField) first;
        if (count == 0) {
            return f.zero;
        }
        if (count == 1) {
            return this;
        }
        int[] coeffs = (int[]) second;
        int[] result = new int[coeffs.length];
        int i = 0;
        while (i < result.length) {
            result[i] = f.multiply(coeffs[i], count);
            i++;
        }
        return new TaggedHolder(f, result);
    }

    /**
     * The wrapped callback is told first, then the delegate's UI is wound down: a pending hide
     * action is removed from the decor view, any running animation on the action view is cancelled
     * before a new fade to alpha 0 starts, so two animations never drive the view at once.
     * actionMode is cleared last, after the callbacks have seen it.
     */
    public void finishActionMode(ActionModeRequest request) {
        Asn1Name name = (Asn1Name) first;
        ActionModeWrapper wrapper = name.wrap(request);
        ((ActionMode.Callback) name.callback).onDestroyActionMode(wrapper);
        AppDelegate appDelegate = (AppDelegate) second;
        if (appDelegate.pendingRunnable != null) {
            appDelegate.window.getDecorView().removeCallbacks(appDelegate.hideAction);
        }
        if (appDelegate.actionView != null) {
            ViewAnimation animation = appDelegate.currentAnimation;
            if (animation != null) animation.cancel();
            ViewAnimation fadeOut = ViewStateHolder.animate(appDelegate.actionView);
            fadeOut.alpha(0.0f);
            appDelegate.currentAnimation = fadeOut;
            fadeOut.setListener(new UiCallback(2, this));
        }
        appDelegate.actionMode = null;
    }

    /**
     * One Menu wrapper is kept per MenuModel in the name's cache, so repeated prepares pass the
     * same wrapper object to onPrepareActionMode instead of allocating a new one each time.
     */
    public boolean prepareActionMode(ActionModeRequest request, MenuModel model) {
        Asn1Name name = (Asn1Name) first;
        ActionModeWrapper wrapper = name.wrap(request);
        MenuCache cache = (MenuCache) name.menuCache;
        Menu menu = (Menu) cache.get(model);
        if (menu == null) {
            menu = new MenuWrapper((Context) name.context, model);
            cache.put(model, menu);
        }
        return ((ActionMode.Callback) name.callback).onPrepareActionMode(wrapper, menu);
    }

    /**
     * Type 0 hands the action's value to a MultiTaskRunnable; every other type passes only the
     * type to a UiActionRunnable. Both go through the proxy held in second.
     */
    public void executeTask(PendingAction action) {
        int type = action.type;
        BiometricCallbackProxy proxy = (BiometricCallbackProxy) second;
        FingerprintBridge bridge = (FingerprintBridge) first;
        if (type == 0) {
            proxy.execute(new MultiTaskRunnable(0, bridge, action.value));
        } else {
            proxy.execute(new UiActionRunnable(bridge, type));
        }
    }

    /**
     * The allowed sizes depend on kind: 17 accepts 16 or 32 bytes, 19 accepts 32, 48 or 64 bytes,
     * and any other kind accepts 16 bytes or more. The default message reports bits, so a size of
     * 12 is reported as 96. first is only overwritten after the size passes, so a rejected call
     * leaves the previous size in place.
     */
    public void setKeySize(int size) throws InvalidAlgorithmParameterException {
        String message;
        switch (kind) {
            case 17:
                if (size != 16 && size != 32) {
                    message = String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", size);
                    throw new InvalidAlgorithmParameterException(message);
                }
                break;
            case 19:
                if (size != 32 && size != 48 && size != 64) {
                    message = String.format("Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported", size);
                    throw new InvalidAlgorithmParameterException(message);
                }
                break;
            default:
                if (size < 16) {
                    message = String.format("Invalid key size %d; only 128-bit or larger are supported", size * 8);
                    throw new InvalidAlgorithmParameterException(message);
                }
                break;
        }
        first = size;
    }

    /**
     * Walks a Bresenham line from (x1,y1) to (x2,y2); when the line is steep the axes are swapped
     * so x is always the major axis, and realX/realY swap them back for pixel reads. inBlack
     * tracks a black, white, black run: state 0 waits for white, state 1 for black, state 2 for
     * white again. On reaching that final white it returns the distance from the start to the
     * current pixel.
     */
    public float measureLine(int x1, int y1, int x2, int y2) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        int startX = steep ? y1 : x1;
        int startY = steep ? x1 : y1;
        int endX = steep ? y2 : x2;
        int endY = steep ? x2 : y2;
        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        int error = -dx / 2;
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;
        int inBlack = 0;
        int y = startY;
        int x = startX;
        while (x != endX + stepX) {
            int realX = steep ? y : x;
            int realY = steep ? x : y;
            boolean currentBlack = ((BitGrid) first).get(realX, realY);
            boolean expected = inBlack == 1;
            if (expected == currentBlack) {
                if (inBlack == 2) {
                    return (float) Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY));
                }
                inBlack++;
            }
            // The error term starts at -dx/2 and gains dy per x step; once positive, y advances
            // one step and dx is taken off. The y == endY check stops the walk from stepping past
            // the end row.
            error += dy;
            if (error > 0) {
                if (y == endY) break;
                y += stepY;
                error -= dx;
            }
            x += stepX;
        }
        // Ending while still inside the second black run counts as a full run and measures to one
        // step beyond the end x; any other state means the pattern was not found and NaN is
        // returned.
        if (inBlack == 2) {
            return (float) Math.sqrt((endX + stepX - startX) * (endX + stepX - startX) + (endY - startY) * (endY - startY));
        }
        return Float.NaN;
    }

    /**
     * Measures from (x1,y1) toward (x2,y2) and again the same distance the other way, then adds
     * both. The mirror point 2·x1 - x2 is clipped to the image and the y offset shrunk by the same
     * ratio: for x1 10 and x2 30, the mirror x is -10, so scale is 10/20 = 0.5 and the mirror x
     * becomes 0.
     */
    public float measureSymmetric(int x1, int y1, int x2, int y2) {
        float result = measureLine(x1, y1, x2, y2);
        int otherX = x1 - (x2 - x1);
        float scale = 1.0f;
        if (otherX < 0) {
            scale = (float) x1 / (float) (x1 - otherX);
            otherX = 0;
        } else if (otherX >= ((BitGrid) first).width) {
            scale = (float) (((BitGrid) first).width - 1 - x1) / (float) (otherX - x1);
            otherX = ((BitGrid) first).width - 1;
        }
        int otherY = (int) ((float) y1 - (float) (y2 - y1) * scale);
        // Scale is reset for the y clip, and the x offset is then shrunk by it, so both axes stay
        // on the same line through the centre.
        scale = 1.0f;
        if (otherY < 0) {
            float scaleY = (float) y1 / (float) (y1 - otherY);
            otherY = 0;
            scale = scaleY;
        } else if (otherY >= ((BitGrid) first).height) {
            scale = (float) (((BitGrid) first).height - 1 - y1) / (float) (otherY - y1);
            otherY = ((BitGrid) first).height - 1;
        }
        // The centre pixel is counted by both measurements, hence the one subtracted; a NaN from
        // either side makes the whole result NaN.
        return (measureLine(x1, y1, (int) ((float) x1 + (float) (otherX - x1) * scale), otherY) + result) - 1.0f;
    }

    /**
     * second must be a Map from object value to enum; a missing key and a key mapped to null both
     * raise GeneralSecurityException.
     */
    public Enum convertToEnum(Object value) throws GeneralSecurityException {
        Enum enumValue = (Enum) ((Map) second).get(value);
        if (enumValue == null) {
            throw new GeneralSecurityException("Unable to convert object enum: " + value);
        }
        return enumValue;
    }

    /**
     * Uses the same axis-swapped Bresenham walk as measureLine, counting colour changes between
     * consecutive pixels. The loop stops before the pixel at toX, so the end pixel is never
     * compared; pixels black, white, white, black give 2 transitions. The original points, not the
     * swapped coordinates, go into the result.
     */
    public TransitionResult scanTransitions(Point a, Point b) {
        int fromX = (int) a.x;
        int fromY = (int) a.y;
        int toX = (int) b.x;
        int toY = (int) b.y;
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            int temp2 = toX;
            toX = toY;
            toY = temp2;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = -dx / 2;
        int stepX = fromX < toX ? 1 : -1;
        int stepY = fromY < toY ? 1 : -1;
        boolean lastValue = ((BitGrid) first).get(steep ? fromY : fromX, steep ? fromX : fromY);
        int transitions = 0;
        int y = fromY;
        int x = fromX;
        while (x != toX) {
            boolean currentValue = ((BitGrid) first).get(steep ? y : x, steep ? x : y);
            if (currentValue != lastValue) {
                transitions++;
                lastValue = currentValue;
            }
            error += dy;
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += stepY;
                error -= dx;
            }
            x += stepX;
        }
        return new TransitionResult(a, b, transitions);
    }

    /**
     * Arrays are highest degree first, so the shorter one is aligned against the low-degree end of
     * the longer one. For lengths 5 and 3, lengthDiff is 2: result[0] and result[1] are copied
     * from the longer array and result[2..4] add smaller[0..2]. The constructor then strips any
     * leading zeros that cancellation leaves.
     */
    public TaggedHolder add(TaggedHolder other) {
        ModulusField f = (ModulusField) other.first;
        ModulusField first = (ModulusField) this.first;
        if (!first.equals(f)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smaller = (int[]) second;
        int[] larger = (int[]) other.second;
        if (smaller.length > larger.length) {
            int[] temp = smaller;
            smaller = larger;
            larger = temp;
        }
        int[] result = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, result, 0, lengthDiff);
        int i = lengthDiff;
        while (i < larger.length) {
            result[i] = first.add(smaller[i - lengthDiff], larger[i]);
            i++;
        }
        return new TaggedHolder(first, result);
    }

    /**
     * Same alignment as add, but matching coefficients are combined with XOR instead of a field
     * call, and the fields are compared as GaloisField.
     */
    public TaggedHolder xorAdd(TaggedHolder other) {
        GaloisField f = (GaloisField) other.first;
        GaloisField first = (GaloisField) this.first;
        if (!first.equals(f)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smaller = (int[]) second;
        int[] larger = (int[]) other.second;
        if (smaller.length > larger.length) {
            int[] temp = smaller;
            smaller = larger;
            larger = temp;
        }
        int[] result = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, result, 0, lengthDiff);
        int i = lengthDiff;
        while (i < larger.length) {
            result[i] = smaller[i - lengthDiff] ^ larger[i];
            i++;
        }
        return new TaggedHolder(first, result);
    }

    /**
     * Both the public key in first and the private value in second must be present. The value must
     * satisfy 0 < value < curve order, and multiplying the curve generator spec by it must
     * reproduce the public point, so a value from another key pair is rejected with the same
     * message.
     */
    public PrivateKeyHandle buildPrivateKey() throws GeneralSecurityException {
        PublicKeyHandle publicKey = (PublicKeyHandle) first;
        if (publicKey == null) {
            throw new GeneralSecurityException("Cannot build without a ecdsa public key");
        }
        if (((ActivityHolder) second) == null) {
            throw new GeneralSecurityException("Cannot build without a private value");
        }
        EcCurveParams params = publicKey.parameters.curve;
        BigInteger order = params.spec.getOrder();
        BigInteger value = (BigInteger) ((ActivityHolder) second).value;
        if (value.signum() <= 0 || value.compareTo(order) >= 0) {
            throw new GeneralSecurityException("Invalid private value");
        }
        if (!EcMath.scalarMultiply(value, params.spec).equals(publicKey.publicPoint)) {
            throw new GeneralSecurityException("Invalid private value");
        }
        return new PrivateKeyHandle((PublicKeyHandle) first, (ActivityHolder) second);
    }

    /**
     * first holds the size stored by setKeySize and second the variant; either still unset throws
     * before any KeySettings is built.
     */
    public KeySettings buildSecretKey() throws GeneralSecurityException {
        if (((Integer) first) == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (((KeyVariant) second) == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new KeySettings((Integer) first, (KeyVariant) second);
    }

    /**
     * Same preconditions as buildSecretKey, with the kind in second as a KeyKind.
     */
    public KeyParams buildKeyParams() throws GeneralSecurityException {
        if (((Integer) first) == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (((KeyKind) second) == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new KeyParams((Integer) first, (KeyKind) second);
    }

    /**
     * The listener source is removed while holding the registry's lock, so this removal cannot
     * interleave with other code that touches the list under the same lock.
     */
    @Override
    public void unregister(QueuedRequest request) {
        ListenerRegistry registry = (ListenerRegistry) first;
        TaskSource source = (TaskSource) second;
        synchronized (registry.lock) {
            registry.listeners.remove(source);
        }
    }

    /**
     * first holds the key size and second the digest kind; an unset value throws with a lower-case
     * message, unlike the other builders.
     */
    public HashParams buildHashParams() throws GeneralSecurityException {
        if (((Integer) first) == null) {
            throw new GeneralSecurityException("key size is not set");
        }
        if (((DigestKind) second) == null) {
            throw new GeneralSecurityException("hash type is not set");
        }
        return new HashParams((Integer) first, (DigestKind) second);
    }

    /**
     * Each direction is measured with measureSymmetric and divided by 7. If one side is NaN the
     * other is used alone; if both are NaN the result is NaN. For f 14 and m 21 the average is
     * 17.5 and the estimate 2.5.
     */
    public float estimateModuleSize(PatternPoint a, PatternPoint b) {
        float f = measureSymmetric((int) a.x, (int) a.y, (int) b.x, (int) b.y);
        float m = measureSymmetric((int) b.x, (int) b.y, (int) a.x, (int) a.y);
        if (Float.isNaN(f)) {
            return m / 7.0f;
        }
        return Float.isNaN(m) ? f / 7.0f : ((f + m) / 2.0f) / 7.0f;
    }

    /**
     * Coefficients are evaluated highest degree first by Horner's rule: value starts at coeffs[0]
     * and each step multiplies by a then adds the next coefficient. a 0 returns the constant term,
     * and a 1 just sums every coefficient. Kind 6 combines with XOR and GaloisField multiply,
     * other kinds with ModulusField add and multiply; for [2,3] the result is 2·a + 3.
     */
    public int evaluate(int a) {
        int value;
        switch (kind) {
            case 6:
                if (a == 0) {
                    value = coefficient(0);
                } else {
                    int[] coeffs = (int[]) second;
                    value = coeffs[0];
                    if (a == 1) {
                        value = 0;
                        for (int c : coeffs) {
                            GaloisField unused = GaloisField.defaultField;
                            value ^= c;
                        }
                    } else {
                        for (int i = 1; i < coeffs.length; i++) {
                            value = ((GaloisField) first).multiply(a, value) ^ coeffs[i];
                        }
                    }
                }
                return value;
            default:
                if (a == 0) {
                    value = coefficient(0);
                } else {
                    int[] coeffs = (int[]) second;
                    value = coeffs[0];
                    int i;
                    if (a == 1) {
                        value = 0;
                        for (i = 0; i < coeffs.length; i++) {
                            value = ((ModulusField) this.first).add(value, coeffs[i]);
                        }
                    } else {
                        for (i = 1; i < coeffs.length; i++) {
                            value = ((ModulusField) this.first).add(((ModulusField) first).multiply(a, value), coeffs[i]);
                        }
                    }
                }
                return value;
        }
    }

    /**
     * The search window is allowance·moduleSize on each side of the estimate, clipped to the
     * image; a window under 3 modules in either direction fails at once. For moduleSize 4,
     * allowance 5 and estimate x 30, dimension is 20 and the window spans x 10 to 50.
     */
    public AlignmentMark findAlignment(float moduleSize, int estAlignX, int estAlignY, float allowance) throws NoMatchException {
        int dimension = (int) (allowance * moduleSize);
        int left = Math.max(0, estAlignX - dimension);
        int width = Math.min(((BitGrid) first).width - 1, estAlignX + dimension) - left;
        if (width < 3.0f * moduleSize) {
            throw NoMatchException.INSTANCE;
        }
        int top = Math.max(0, estAlignY - dimension);
        int height = Math.min(((BitGrid) first).height - 1, estAlignY + dimension) - top;
        if (height < 3.0f * moduleSize) {
            throw NoMatchException.INSTANCE;
        }
        FinderScanner scanner = new FinderScanner((BitGrid) first, left, top, width, height, moduleSize, (DecodeHints) second);
        int maxJ = scanner.width + scanner.startX;
        int middleI = scanner.startY + (scanner.height / 2);
        int[] stateCount = new int[3];
        for (int iGen = 0; iGen < scanner.height; iGen++) {
            // Rows are visited outward from the middle: iGen 0, 1, 2, 3 give offsets 0, -1, +1,
            // -2, so rows near the estimate are tried first.
            int i = middleI + ((iGen & 1) == 0 ? (iGen + 1) / 2 : -((iGen + 1) / 2));
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int j = scanner.startX;
            // Leading white is skipped so each row's count starts on black; states 0 and 2 count
            // white and state 1 counts black.
            while (j < maxJ && !scanner.image.get(j, i)) {
                j++;
            }
            int currentState = 0;
            while (j < maxJ) {
                if (scanner.image.get(j, i)) {
                    if (currentState == 1) {
                        stateCount[1]++;
                    } else if (currentState == 2) {
                        // A black pixel in state 2 completes a white, black, white run, which is
                        // tested; if it yields no mark, the trailing white becomes the new leading
                        // white and this black pixel starts a new run with count 1.
                        if (scanner.matchesPattern(stateCount)) {
                            AlignmentMark result = scanner.handleCandidate(i, j, stateCount);
                            if (result != null) return result;
                        }
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        stateCount[++currentState]++;
                    }
                } else {
                    if (currentState == 1) {
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
                j++;
            }
            // A run still open at the row's end is tested with maxJ as its end column.
            if (scanner.matchesPattern(stateCount)) {
                AlignmentMark result = scanner.handleCandidate(i, maxJ, stateCount);
                if (result != null) return result;
            }
        }
        // When no row returned a confirmed mark, the first entry left in scanner.candidates is
        // used before giving up.
        if (!scanner.candidates.isEmpty()) return (AlignmentMark) scanner.candidates.get(0);
        throw NoMatchException.INSTANCE;
    }

    /**
     * Orientation 0 measures along x using left and right padding, any other value along y using
     * top and bottom; normalEnd and offset hold the parent's content start and end. Children are
     * visited from start toward end, exclusive, stepping by 1 or -1, so start 0 and end 3 visit 0,
     * 1, 2.
     */
    public View findChild(int start, int end, int leftBound, int rightBound) {
        LayoutWrapper wrapper = (LayoutWrapper) first;
        View result = null;
        int normalEnd;
        int reverseEnd;
        int offset;
        switch (wrapper.orientation) {
            case 0:
                normalEnd = wrapper.layout.getPaddingLeft();
                break;
            default:
                normalEnd = wrapper.layout.getPaddingTop();
                break;
        }
        switch (wrapper.orientation) {
            case 0:
                offset = wrapper.layout.width - wrapper.layout.getPaddingRight();
                break;
            default:
                reverseEnd = wrapper.layout.height;
                offset = reverseEnd - wrapper.layout.getPaddingBottom();
                break;
        }
        int step = end > start ? 1 : -1;
        for (int i = start; i != end; i += step) {
            View child;
            switch (wrapper.orientation) {
                case 0:
                    child = wrapper.layout.getChildAt(i);
                    break;
                default:
                    child = wrapper.layout.getChildAt(i);
                    break;
            }
            // Child extents include decoration insets and margins, so a child counts as inside
            // only when its decorated box fits.
            int childStart, childEnd;
            switch (wrapper.orientation) {
                case 0: {
                    LayoutHelper helper = wrapper.layout;
                    helper.getClass();
                    childStart = child.getLeft() - ((MarginParams) child.getLayoutParams()).decorInsets.left - ((MarginParams) child.getLayoutParams()).leftMargin;
                    helper = wrapper.layout;
                    helper.getClass();
                    childEnd = child.getRight() + ((MarginParams) child.getLayoutParams()).decorInsets.right + ((MarginParams) child.getLayoutParams()).rightMargin;
                    break;
                }
                default: {
                    LayoutHelper helper = wrapper.layout;
                    helper.getClass();
                    childStart = child.getTop() - ((MarginParams) child.getLayoutParams()).decorInsets.top - ((MarginParams) child.getLayoutParams()).topMargin;
                    helper = wrapper.layout;
                    helper.getClass();
                    childEnd = child.getBottom() + ((MarginParams) child.getLayoutParams()).decorInsets.bottom + ((MarginParams) child.getLayoutParams()).bottomMargin;
                }
            }
            // One ChildBounds in second is reused for every child and call, so its fields reflect
            // only the last comparison.
            ChildBounds bounds = (ChildBounds) second;
            bounds.parentStart = normalEnd;
            bounds.parentEnd = offset;
            bounds.childStart = childStart;
            bounds.childEnd = childEnd;
            // A leftBound match returns that child immediately; a rightBound match is only
            // remembered and later matches replace it, so the last acceptable child wins. With
            // both flags 0, null is returned.
            if (leftBound != 0) {
                bounds.flags = leftBound;
                if (bounds.matches()) {
                    result = child;
                    break;
                }
            }
            if (rightBound != 0) {
                bounds.flags = rightBound;
                if (bounds.matches()) result = child;
            }
        }
        return result;
    }

    /**
     * Inverse lookup of convertToEnum: first must map enum to proto value, and a missing or null
     * mapping throws.
     */
    public Object toProtoEnum(Enum value) throws GeneralSecurityException {
        Object protoValue = ((Map) first).get(value);
        if (protoValue == null) {
            throw new GeneralSecurityException("Unable to convert proto enum: " + value);
        }
        return protoValue;
    }

    /**
     * The grid is built once: second caches it for this holder and state.matrix for every holder
     * sharing the same BinarizerState.
     */
    public BitGrid binarize() throws NoMatchException {
        if (((BitGrid) second) == null) {
            BinarizerState state = (BinarizerState) first;
            BitGrid cached = state.matrix;
            if (cached == null) {
                ImageSource source = state.source;
                int width = source.width;
                int height = source.height;
                // Images at least 40 pixels in both directions use local 8 by 8 block thresholds;
                // smaller ones fall back to one global histogram threshold.
                if (width >= 40 && height >= 40) {
                    byte[] data = source.getMatrix();
                    // Block counts round up, so width 100 gives 12 full blocks plus one, 13 in
                    // all. The last block's offset is clamped to width - 8, here 92, so it
                    // overlaps its neighbour instead of reading past the row.
                    int subWidth = width >> 3;
                    if ((width & 7) != 0) subWidth++;
                    int subHeight = height >> 3;
                    if ((height & 7) != 0) subHeight++;
                    int maxYOffset = height - 8;
                    int maxXOffset = width - 8;
                    int[][] blackPoints = (int[][]) Array.newInstance(Integer.TYPE, subHeight, subWidth);
                    for (int y = 0; y < subHeight; y++) {
                        int yoffset = y << 3;
                        if (yoffset > maxYOffset) yoffset = maxYOffset;
                        for (int x = 0; x < subWidth; x++) {
                            int xoffset = x << 3;
                            if (xoffset > maxXOffset) xoffset = maxXOffset;
                            int sum = 0;
                            int min = 255;
                            int max = 0;
                            int offset = yoffset * width + xoffset;
                            for (int yy = 0; yy < 8; yy++) {
                                for (int xx = 0; xx < 8; xx++) {
                                    int pixel = data[offset + xx] & 255;
                                    sum += pixel;
                                    if (pixel < min) min = pixel;
                                    if (pixel > max) max = pixel;
                                }
                                if (max - min > 24) {
                                    // enough contrast: only sum up the remaining rows
                                    for (yy++, offset += width; yy < 8; yy++) {
                                        for (int xx = 0; xx < 8; xx++) {
                                            sum += data[offset + xx] & 255;
                                        }
                                        offset += width;
                                    }
                                    break;
                                }
                                offset += width;
                            }
                            // sum >> 6 divides by the 64 pixels of the block. A flat block, with
                            // range 24 or less, takes half its minimum, but if its minimum is
                            // below the weighted average of the top, twice the left and the
                            // top-left black points, that average is used instead so flat areas
                            // follow their neighbours.
                            int average = sum >> 6;
                            if (max - min <= 24) {
                                average = min / 2;
                                if (y > 0 && x > 0) {
                                    int blackPoint = (blackPoints[y - 1][x] + (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) / 4;
                                    if (min < blackPoint) {
                                        average = blackPoint;
                                    }
                                }
                            }
                            blackPoints[y][x] = average;
                        }
                    }
                    BitGrid grid = new BitGrid(width, height);
                    for (int y = 0; y < subHeight; y++) {
                        int yoffset = y << 3;
                        if (yoffset > maxYOffset) yoffset = maxYOffset;
                        // The 5 by 5 neighbourhood of block values is centred on a clamped index
                        // in 2..count-3, so edge blocks reuse the nearest full window; the
                        // 40-pixel minimum guarantees at least 5 blocks per axis.
                        int top = y < 2 ? 2 : y > subHeight - 3 ? subHeight - 3 : y;
                        for (int x = 0; x < subWidth; x++) {
                            int xoffset = x << 3;
                            if (xoffset > maxXOffset) xoffset = maxXOffset;
                            int left = x < 2 ? 2 : x > subWidth - 3 ? subWidth - 3 : x;
                            int sum = 0;
                            for (int z = -2; z <= 2; z++) {
                                int[] blackRow = blackPoints[top + z];
                                sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                            }
                            int average = sum / 25;
                            int offset = (yoffset * width) + xoffset;
                            for (int yy = 0; yy < 8; yy++) {
                                for (int xx = 0; xx < 8; xx++) {
                                    // Local pixels at or below the averaged threshold become
                                    // black; the global path below uses strictly less than.
                                    if ((data[offset + xx] & 255) <= average) {
                                        grid.set(xoffset + xx, yoffset + yy);
                                    }
                                }
                                offset += width;
                            }
                        }
                    }
                    state.matrix = grid;
                } else {
                    BitGrid grid = new BitGrid(width, height);
                    if (state.rowBuffer.length < width) {
                        state.rowBuffer = new byte[width];
                    }
                    int i = 0;
                    while (true) {
                        int[] histogram = state.buckets;
                        if (i >= 32) break;
                        histogram[i] = 0;
                        i++;
                    }
                    int[] histogram = state.buckets;
                    // The histogram samples rows at 1/5 to 4/5 of the height and only the middle
                    // three fifths of each row, in 32 buckets of 8 grey levels each.
                    int row = 1;
                    while (row < 5) {
                        byte[] pixelRow = source.getRow((height * row) / 5, state.rowBuffer);
                        int right = (width << 2) / 5;
                        for (int col = width / 5; col < right; col++) {
                            histogram[(pixelRow[col] & 255) >> 3]++;
                        }
                        row++;
                    }
                    int blackPoint = BinarizerState.estimateBlackPoint(histogram);
                    byte[] data = source.getMatrix();
                    for (int y = 0; y < height; y++) {
                        int rowOffset = y * width;
                        for (int x = 0; x < width; x++) {
                            if ((data[rowOffset + x] & 255) < blackPoint) {
                                grid.set(x, y);
                            }
                        }
                    }
                    state.matrix = grid;
                }
                cached = state.matrix;
            }
            second = cached;
        }
        return (BitGrid) second;
    }

    /**
     * A row shorter than the image width is replaced by a new one, otherwise its bits are cleared
     * and reused, so callers must use the returned row.
     */
    public BitRow binarizeRow(BitRow row, int y) throws NoMatchException {
        BinarizerState state = (BinarizerState) first;
        ImageSource source = state.source;
        int width = source.width;
        int i;
        if (row.size < width) {
            row = new BitRow(width);
        } else {
            for (i = 0; i < row.bits.length; i++) {
                row.bits[i] = 0;
            }
        }
        if (state.rowBuffer.length < width) {
            state.rowBuffer = new byte[width];
        }
        // The 32 buckets are cleared per call because they live in the shared BinarizerState and
        // still hold counts from any earlier call.
        for (i = 0; i < 32; i++) {
            state.buckets[i] = 0;
        }
        byte[] binarizeRow = source.getRow(y, state.rowBuffer);
        for (i = 0; i < width; i++) {
            int green = binarizeRow[i] & 255;
            int[] histogram = state.buckets;
            int bucket = green >> 3;
            histogram[bucket] = histogram[bucket] + 1;
        }
        int blackPoint = BinarizerState.estimateBlackPoint(state.buckets);
        // Rows under 3 pixels are thresholded directly. Longer rows compare (4·centre - left -
        // right) / 2 with the black point, which sharpens edges: left 100, centre 80, right 120
        // give 50. The first and last pixels are never set on this path.
        if (width < 3) {
            for (i = 0; i < width; i++) {
                if ((binarizeRow[i] & 255) < blackPoint) {
                    row.set(i);
                }
            }
        } else {
            int left = binarizeRow[0] & 255;
            int center = binarizeRow[1] & 255;
            for (i = 1; i < width - 1; i++) {
                int right = binarizeRow[i + 1] & 255;
                if ((((center * 4) - left) - right) / 2 < blackPoint) {
                    row.set(i);
                }
                left = center;
                center = right;
            }
        }
        return row;
    }

    /**
     * The row index is turned into a slot by subtracting minRow. An empty slot is followed by
     * probes at offsets -1, +1, -2, +2 up to 4; for minRow 10 and index 15 the order is 5, 4, 6,
     * 3, 7. Null comes back only when all nine slots in range are empty.
     */
    public ChildBounds findPoint(int index) {
        int indexInList = relativeIndex(index);
        ChildBounds[] table = (ChildBounds[]) second;
        ChildBounds result = table[indexInList];
        if (result != null) {
            return result;
        }
        for (int i = 1; i < 5; i++) {
            int probe = relativeIndex(index) - i;
            if (probe >= 0) {
                result = table[probe];
                if (result != null) {
                    return result;
                }
            }
            probe = relativeIndex(index) + i;
            if (probe < table.length) {
                result = table[probe];
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Coefficients are stored highest degree first, so degree 0 reads the last element; a degree
     * above degree() reads out of bounds.
     */
    public int coefficient(int degree) {
        switch (kind) {
            case 6:
                return ((int[]) second)[(((int[]) second).length - 1) - degree];
            default:
                return ((int[]) second)[(((int[]) second).length - 1) - degree];
        }
    }

    @Override
    public String toString() {
        int degree;
        switch (kind) {
            case 4:
                try {
                    // Kind 4 renders the binarized grid, and an empty string when binarization
                    // fails.
                    return binarize().toString();
                } catch (NoMatchException e) {
                    return "";
                }
            // Kind 6 prints terms from the highest degree down, writing coefficients as powers of
            // the field generator through logTable: log 0 prints 1, log 1 prints a, log 3 prints
            // a^3. A coefficient of 1 is left out except on the constant term.
            case 6: {
                StringBuilder builder = new StringBuilder(8 * degree());
                degree = degree();
                while (degree >= 0) {
                    int coeff = coefficient(degree);
                    if (coeff != 0) {
                        if (coeff < 0) {
                            builder.append(" - ");
                            coeff = -coeff;
                        } else if (builder.length() > 0) {
                            builder.append(" + ");
                        }
                        if (degree == 0 || coeff != 1) {
                            if (coeff == 0) {
                                throw new IllegalArgumentException();
                            }
                            int alphaPower = ((GaloisField) first).logTable[coeff];
                            if (alphaPower == 0) {
                                builder.append('1');
                            } else if (alphaPower == 1) {
                                builder.append('a');
                            } else {
                                builder.append("a^");
                                builder.append(alphaPower);
                            }
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x');
                            } else {
                                builder.append("x^");
                                builder.append(degree);
                            }
                        }
                    }
                    degree--;
                }
                return builder.toString();
            }
            // Kind 10 prints one line per table slot: the row number, then childEnd and childStart
            // separated by a bar, or blanks for an empty slot. The formatter is closed on both the
            // normal and the failing path, with a close failure attached as suppressed.
            case 10: {
                Formatter formatter = new Formatter();
                String result;
                try {
                    ChildBounds[] table = (ChildBounds[]) second;
                    int row = 0;
                    for (ChildBounds bounds : table) {
                        if (bounds == null) {
                            formatter.format("%3d:    |   %n", row);
                        } else {
                            formatter.format("%3d: %3d|%3d%n", row, bounds.childEnd, bounds.childStart);
                        }
                        row++;
                    }
                    result = formatter.toString();
                } catch (Throwable th) {
                    try {
                        formatter.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                formatter.close();
                return result;
            }
            // Kind 11 prints coefficients as plain numbers: [1, 0, 5] gives x^2 + 5, since zero
            // terms are skipped and a coefficient of 1 is dropped before x.
            case 11: {
                StringBuilder builder = new StringBuilder(8 * degree());
                degree = degree();
                while (degree >= 0) {
                    int coeff = coefficient(degree);
                    if (coeff != 0) {
                        if (coeff < 0) {
                            builder.append(" - ");
                            coeff = -coeff;
                        } else if (builder.length() > 0) {
                            builder.append(" + ");
                        }
                        if (degree == 0 || coeff != 1) {
                            builder.append(coeff);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x');
                            } else {
                                builder.append("x^");
                                builder.append(degree);
                            }
                        }
                    }
                    degree--;
                }
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Because leading zeros are stripped on construction, length minus 1 is the true degree; the
     * zero polynomial [0] reports degree 0.
     */
    public int degree() {
        switch (kind) {
            case 6:
                return ((int[]) second).length - 1;
            default:
                return ((int[]) second).length - 1;
        }
    }

    /**
     * Converts an absolute row to a table slot; a row equal to minRow gives 0.
     */
    public int relativeIndex(int index) {
        return index - ((CodewordBox) this.first).minRow;
    }

    public TaggedHolder(int kind, Object firstValue) {
        this.kind = kind;
        this.first = firstValue;
    }

    public TaggedHolder(int kind, Object firstValue, Object secondValue) {
        this.kind = kind;
        this.first = firstValue;
        this.second = secondValue;
    }

    /**
     * The main-looper Handler is kept for launchDialog, which hands it to the result receiver of
     * the dialog it starts.
     */
    public TaggedHolder(ReviewClient manager) {
        this.kind = 12;
        this.second = new Handler(Looper.getMainLooper());
        this.first = manager;
    }

    /**
     * An empty array is rejected. Leading zeros are stripped into a new array, so [0, 0, 3, 1]
     * becomes [3, 1] and [0, 0] becomes [0]; an array without a leading zero is kept as given, not
     * copied, so the caller must not change it afterwards.
     */
    public TaggedHolder(ModulusField field, int[] coefficients) {
        this.kind = 11;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.first = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero;
            for (firstNonZero = 1; firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0; firstNonZero++) {
            }
            if (firstNonZero == coefficientsLength) {
                this.second = new int[]{0};
                return;
            }
            int[] newCoefficients = new int[(coefficientsLength - firstNonZero)];
            this.second = newCoefficients;
            System.arraycopy(coefficients, firstNonZero, newCoefficients, 0, newCoefficients.length);
            return;
        }
        this.second = coefficients;
    }

    /**
     * The box is rebuilt from the image and four corners and then updated, and the table gets one
     * slot per row from info's minRow to maxRow inclusive: rows 3 to 7 give 5 slots.
     */
    public TaggedHolder(CodewordBox info) {
        this.kind = 10;
        CodewordBox result = new CodewordBox();
        result.image = info.image;
        result.firstCorner = info.firstCorner;
        result.secondCorner = info.secondCorner;
        result.thirdCorner = info.thirdCorner;
        result.fourthCorner = info.fourthCorner;
        result.update();
        this.first = result;
        this.second = new ChildBounds[(info.maxRow - info.minRow) + 1];
    }

    /**
     * Same normalisation as the ModulusField constructor: empty input throws, leading zeros are
     * stripped, all zeros collapse to [0].
     */
    public TaggedHolder(GaloisField field, int[] coefficients) {
        this.kind = 6;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.first = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero;
            for (firstNonZero = 1; firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0; firstNonZero++) {
            }
            if (firstNonZero == coefficientsLength) {
                this.second = new int[]{0};
                return;
            }
            int[] newCoefficients = new int[(coefficientsLength - firstNonZero)];
            this.second = newCoefficients;
            System.arraycopy(coefficients, firstNonZero, newCoefficients, 0, newCoefficients.length);
            return;
        }
        this.second = coefficients;
    }

    public TaggedHolder(BitGrid image) throws NoMatchException {
        this.kind = 7;
        this.first = image;
        this.second = new HistogramCache(image);
    }

    /**
     * keysetName is checked before any preferences are opened. A null file name uses the default
     * shared preferences; otherwise the named file is opened with mode 0. The editor is created
     * once from the application context and kept in first.
     */
    public TaggedHolder(BaseActivity activity, String keysetName, String keysetPrefsFile) {
        this.kind = 21;
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        this.second = keysetName;
        Context context = activity.getApplicationContext();
        if (keysetPrefsFile == null) {
            this.first = PreferenceManager.getDefaultSharedPreferences(context).edit();
        } else {
            this.first = context.getSharedPreferences(keysetPrefsFile, 0).edit();
        }
    }

    /**
     * Kind 5 starts with an empty ChildBounds whose flags are 0; findChild overwrites its fields
     * on each use.
     */
    public TaggedHolder(LayoutWrapper wrapper) {
        this.kind = 5;
        this.first = wrapper;
        ChildBounds result = new ChildBounds();
        result.flags = 0;
        this.second = result;
    }

    /**
     * Colours and positions are paired by index, so positions must have at least as many entries
     * as values, and a null element fails while unboxing.
     */
    public TaggedHolder(ArrayList values, ArrayList positions) {
        this.kind = 20;
        int size = values.size();
        this.first = new int[size];
        this.second = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.first)[i] = ((Integer) values.get(i)).intValue();
            ((float[]) this.second)[i] = ((Float) positions.get(i)).floatValue();
        }
    }

    /**
     * Two stops are placed at positions 0 and 1.
     */
    public TaggedHolder(int startValue, int endValue) {
        this.kind = 20;
        this.first = new int[]{startValue, endValue};
        this.second = new float[]{0.0f, 1.0f};
    }

    /**
     * Three stops are placed at positions 0, 0.5 and 1, the middle colour halfway.
     */
    public TaggedHolder(int startValue, int middleValue, int endValue) {
        this.kind = 20;
        this.first = new int[]{startValue, middleValue, endValue};
        this.second = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * For kind 8 exactly one slot is set: an Animation in first, or an Animator in second as in
     * the next constructor.
     */
    public TaggedHolder(Animation animation) {
        this.kind = 8;
        this.first = animation;
        this.second = null;
    }

    public TaggedHolder(Animator animator) {
        this.kind = 8;
        this.first = null;
        this.second = animator;
    }

    /**
     * The frame is passed straight to the callback held in first.
     */
    @Override
    public void setListener(CaptureFrame frame) {
        ((CaptureCallback) first).setListener(frame);
    }

    @Override
    public void addResultPoints(List points) {
        Iterator iterator = points.iterator();
        while (iterator.hasNext()) {
            Point point = (Point) iterator.next();
            ViewfinderView viewfinder = ((DecoratedBarcodeView) second).viewFinder;
            if (viewfinder.possibleResultPoints.size() < 20) {
                viewfinder.possibleResultPoints.add(point);
            }
        }
        ((CaptureCallback) first).addResultPoints(points);
    }

    /**
     * Arguments arrive second-value first, and are stored in that swapped order.
     */
    public TaggedHolder(Object secondValue, Object firstValue, int kind, boolean flag) {
        this.kind = kind;
        this.second = secondValue;
        this.first = firstValue;
    }
}
