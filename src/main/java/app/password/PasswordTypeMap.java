/*
 * SparseIntArray keyed by password type, used by ChangePasswordCommon for the card-layer value.
 */
package app.password;

import android.util.SparseIntArray;

public final class PasswordTypeMap extends SparseIntArray {
}
