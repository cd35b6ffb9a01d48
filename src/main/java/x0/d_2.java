/*
 * Declares a final class with no members of its own that implements k0.j_2.
 */
package x0;

import k0.j_2;

public final class d_2 implements j_2 {

}
