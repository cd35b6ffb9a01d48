package imageutil;

/** Immutable width and height pair. */
public final class Size implements Comparable<Object> {
    /** The width. */
    public final int width;
    /** The height. */
    public final int height;

    /**
     * Constructor.
     *
     * @param w The width
     * @param h The height
     */
    public Size(final int w, final int h) {
        width = w;
        height = h;
    }

    /**
     * Scales this aspect ratio to the smallest size that covers the given view.
     *
     * @param view the view to cover
     *
     * @return the scaled size
     */
    public final Size fitInside(final Size view) {
        // Aspect ratios are compared by cross-multiplying, so no division happens here. Example:
        // this 4x3 in a 100x100 view gives 133x100, whose height covers the view. A zero width or
        // height in this size throws ArithmeticException.
        final int h = view.height;
        final int w = view.width;
        return width * h <= w * height
               ? new Size(w, w * height / width)
               : new Size(h * width / height, h);
    }

    /**
     * Scales this aspect ratio to the largest size that fits into the given view.
     *
     * @param view the view to fit into
     *
     * @return the scaled size
     */
    public final Size fitOutside(final Size view) {
        // Example: this 4x3 in a 100x100 view gives 100x75, which matches the view width with a
        // truncated integer height.
        final int h = view.height;
        final int w = view.width;
        return width * h >= w * height
               ? new Size(w, w * height / width)
               : new Size(h * width / height, h);
    }

    /**
     * Compare with another size by area for sort order.
     *
     * @param s the size to compare with
     *
     * @return the comparison
     */
    @Override
    public final int compareTo(final Object s) {
        // A non-Size argument throws ClassCastException. Only areas are compared, so 2x3 and 3x2
        // return 0 even though equals is false.
        final Size size = (Size)s;
        final int a = height * width;
        final int b = size.height * size.width;
        return b < a ? 1 : b > a ? -1 : 0;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || Size.class != obj.getClass()) {
            return false;
        }
        final Size size = (Size)obj;
        return width == size.width && height == size.height;
    }

    @Override
    public final int hashCode() {
        // Example: 640x480 hashes to 640*31+480 = 20320.
        return width * 31 + height;
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
