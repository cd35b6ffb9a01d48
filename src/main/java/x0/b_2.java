/*
 * Declares a final class with no members of its own that implements w0.e_2.
 */
package x0;

import w0.e_2;

public final class b_2 implements e_2 {

}
