/*
 * Abstract scoring of a size against a target, plus a derived bounding rectangle.
 */
package app.log;

import android.graphics.Rect;

import imageutil.Size;

public abstract class ProximityMetric {
    public abstract Rect boundingRect(Size size, Size size2);

    public abstract float distance(Size size, Size size2);
}
