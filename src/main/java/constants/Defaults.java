/*
 * Holds one Cache, built with argument 6 when the class first loads.
 */
package constants;

import app.cache.Cache;
import app.holder.Holder;

public abstract class Defaults implements Holder {

	public static final Cache cache = new Cache(6);
}
