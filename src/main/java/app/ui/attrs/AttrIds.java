/*
 * Declares two public static int arrays of attribute ids as the only members of an abstract class.
 */
package app.ui.attrs;

// Styleable attribute id arrays.
public abstract class AttrIds {
    public static final int[] primaryAttrIds = {
            2130968849,
            2130968960,
    };
    public static final int[] secondaryAttrIds = {
            16842931,
            2130968855,
            2130968856,
            2130968857,
            2130968860,
            2130968861,
            2130968862,
    };
}
