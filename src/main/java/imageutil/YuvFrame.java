package imageutil;

import android.graphics.Rect;

/** Image frame data together with its dimensions. */
public final class YuvFrame {
    /* The frame data */
    public final byte[] data;
    /* The frame width */
    public final int width;
    /* The frame height */
    public final int height;
    /* The pixel stride */
    public final int pixelStride;
    /* The row stride */
    public final int rowStride;
    /* The crop rectangle */
    public Rect cropRect;

    public YuvFrame(final byte[] yuv,
                    final int w,
                    final int h,
                    final int rowS,
                    final int pixelS) {
        data = yuv;
        width = w;
        height = h;
        rowStride = rowS;
        pixelStride = pixelS;
        // This checks for only one byte per pixel; strides are not included. Example: 640x480
        // needs at least 307200 bytes. A null array throws NullPointerException here.
        if (w * h > yuv.length) {
            throw new IllegalArgumentException(
                "Image data does not match the resolution. "
                + w + "x" + h + " > " + yuv.length);
        }
    }
}
