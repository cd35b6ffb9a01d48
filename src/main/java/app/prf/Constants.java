/*
 * Holds one static ActivityHolder, created with argument 28 when the class initializes.
 */
package app.prf;

import holder.ActivityHolder;

public abstract class Constants {
    public static final ActivityHolder keyLength;

    static {
        keyLength = new ActivityHolder(28);
    }
}
