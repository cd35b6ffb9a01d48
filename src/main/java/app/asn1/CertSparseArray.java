/*
 * Empty subclass of SparseArray; it adds nothing to the Android class.
 */
package app.asn1;

import android.util.SparseArray;

public final class CertSparseArray extends SparseArray {
}
