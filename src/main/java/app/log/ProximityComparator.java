/*
 * Sorts Size objects by a pluggable ProximityMetric measured against one fixed target, so the
 * highest-scoring size comes first. Both arguments must be Size instances, since the raw
 * Comparator casts them.
 */
package app.log;

import imageutil.Size;

import java.util.Comparator;

// Orders sizes by descending score against the target size.
public final class ProximityComparator implements Comparator {
    public final ProximityMetric metric;
    public final Size target;

    public ProximityComparator(ProximityMetric proximityMetric, Size size) {
        this.metric = proximityMetric;
        this.target = size;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Size size = (Size) obj;
        Size size2 = (Size) obj2;
        final Size size3 = this.target;
        final ProximityMetric proximityMetric = this.metric;
        float distance = proximityMetric.distance(size, size3);
        // Comparing a scoring 0.8 with b scoring 0.3 gives Float.compare(0.3, 0.8), a negative
        // value, so a sorts first.
        return Float.compare(proximityMetric.distance(size2, size3), distance);
    }
}
