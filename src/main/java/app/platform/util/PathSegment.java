/*
 * Draws SVG-style path data onto an android.graphics.Path. Each PathSegment holds one command
 * letter and its numbers. appendSegments walks an array of them and turns each command into Path
 * calls, while tracking the current point, the last control point and the start of the current
 * subpath. Arc commands go to addArc, which finds the ellipse centre from the end points and radii
 * and draws the arc as a run of cubic curves. This tracking state lives only inside one
 * appendSegments call, so segments appended in a separate call start again from 0,0.
 */
package app.platform.util;

import android.graphics.Path;

/**
 * A single path command with its parameters.
 */
public final class PathSegment {
    /**
     * The command character.
     */
    public char type;
    /**
     * The parameters for the command.
     */
    public final float[] points;

    /**
     * Keeps the given array itself, so later changes to that array show in the segment.
     */
    public PathSegment(char type, float[] points) {
        this.type = type;
        this.points = points;
    }

    /**
     * Copies the numbers so the new segment and its source can change independently. The final
     * field fixes only which array is held, not the array's contents.
     */
    public PathSegment(PathSegment copy) {
        this.type = copy.type;
        this.points = java.util.Arrays.copyOf(copy.points, copy.points.length);
    }

    /**
     * Takes the current point, the end point, the radii a and b, the x-axis rotation theta in
     * degrees, and the large-arc (e1) and sweep (e2) flags. Both points are rotated by minus theta
     * and divided by the radii. This turns the ellipse into a unit circle, where the centre is
     * found and then mapped back.
     */
    public static void addArc(Path p, float currentX, float currentY, float x, float y, float a, float b, float theta, boolean e1, boolean e2) {
        double cosTheta = Math.cos(Math.toRadians(theta));
        double sinTheta = Math.sin(Math.toRadians(theta));
        double x0 = ((((double) currentX) * cosTheta) + (((double) currentY) * sinTheta)) / ((double) a);
        double y0 = (((-((double) currentX)) * sinTheta) + (((double) currentY) * cosTheta)) / ((double) b);
        double x1 = ((((double) x) * cosTheta) + (((double) y) * sinTheta)) / ((double) a);
        double y1 = (((-((double) x)) * sinTheta) + (((double) y) * cosTheta)) / ((double) b);
        double dx = x0 - x1;
        double dy = y0 - y1;
        double xm = (x0 + x1) / 2.0d;
        double ym = (y0 + y1) / 2.0d;
        double dsq = (dx * dx) + (dy * dy);
        // When the start and end points coincide, nothing is drawn.
        if (dsq != 0.0d) {
            // disc is the squared distance from the chord midpoint to the centre, divided by dsq.
            // It is negative once the points are more than 2 apart in unit-circle space, which is
            // when dsq exceeds 4.
            double disc = (1.0d / dsq) - 0.25d;
            if (disc < 0.0d) {
                // Radii too small to reach the end point: scale them up and retry
                float adjust = (float) (Math.sqrt(dsq) / 1.99999d);
                addArc(p, currentX, currentY, x, y, a * adjust, b * adjust, theta, e1, e2);
                return;
            }
            double s = Math.sqrt(disc);
            // The centre lies along the perpendicular to the chord. Equal large-arc and sweep
            // flags take one of the two possible centres, unequal flags take the other.
            if (e1 == e2) {
                xm -= s * dy;
                ym += s * dx;
            } else {
                xm += s * dy;
                ym -= s * dx;
            }
            // Scaling by the radii and rotating by theta maps the centre back to path coordinates
            // as tcx,tcy.
            double cx = xm * ((double) a);
            double cy = ym * ((double) b);
            double tcx = (cx * cosTheta) - (cy * sinTheta);
            double tcy = (cx * sinTheta) + (cy * cosTheta);
            // theta1 and dtheta are the start angle and the sweep, measured on the unit circle
            // around xm,ym.
            double theta1 = Math.atan2(y0 - ym, x0 - xm);
            double dtheta = Math.atan2(y1 - ym, x1 - xm) - theta1;
            // When the sweep's sign disagrees with the sweep flag, a full turn is added or
            // removed. For example, -pi/2 with the sweep flag set becomes 3pi/2.
            if (e2 != dtheta >= 0.0d) {
                if (dtheta > 0.0d) {
                    dtheta -= 6.283185307179586d;
                } else {
                    dtheta += 6.283185307179586d;
                }
            }
            // One cubic curve per segment of at most a quarter of pi radians
            int segs = (int) Math.ceil(Math.abs((4.0d * dtheta) / 3.141592653589793d));
            double cosTheta2 = Math.cos(Math.toRadians(theta));
            double sinTheta2 = Math.sin(Math.toRadians(theta));
            double cosStart = Math.cos(theta1);
            double sinStart = Math.sin(theta1);
            double aCos = (-((double) a)) * cosTheta2;
            double bSin = ((double) b) * sinTheta2;
            // ep1x,ep1y is the derivative of the ellipse point with respect to the angle at the
            // curve's start. It is the tangent along which the first control point is placed.
            double ep1x = aCos * sinStart - bSin * cosStart;
            double aSin = (-((double) a)) * sinTheta2;
            double bCos = ((double) b) * cosTheta2;
            double ep1y = cosStart * bCos + sinStart * aSin;
            double anglePerSegment = dtheta / segs;
            double cx1 = (double) currentX;
            double cy1 = (double) currentY;
            double eta1 = theta1;
            int i = 0;
            while (i < segs) {
                double eta2 = eta1 + anglePerSegment;
                double sinEta2 = Math.sin(eta2);
                double cosEta2 = Math.cos(eta2);
                double cx2 = ((double) a) * cosTheta2 * cosEta2 + tcx - bSin * sinEta2;
                double cy2 = bCos * sinEta2 + (((double) a) * sinTheta2 * cosEta2 + tcy);
                double ep2x = aCos * sinEta2 - bSin * cosEta2;
                double ep2y = cosEta2 * bCos + sinEta2 * aSin;
                double endAngle = eta2 - eta1;
                double t = Math.tan(endAngle / 2.0d);
                // alpha scales the end tangents so each cubic closely follows its piece of the
                // arc. The control points sit alpha times the tangent after the start and before
                // the end.
                double alpha = (Math.sqrt(t * 3.0d * t + 4.0d) - 1.0d) * Math.sin(endAngle) / 3.0d;
                p.rLineTo(0.0f, 0.0f);
                p.cubicTo((float) (ep1x * alpha + cx1), (float) (ep1y * alpha + cy1), (float) (cx2 - alpha * ep2x), (float) (cy2 - alpha * ep2y), (float) cx2, (float) cy2);
                i++;
                // This curve's end point and tangent become the start of the next one, so the
                // pieces join smoothly.
                eta1 = eta2;
                ep1y = ep2y;
                ep1x = ep2x;
                cx1 = cx2;
                cy1 = cy2;
            }
        }
    }

    /**
     * Convert an array of PathSegment nodes to a Path object.
     *
     * @param data The source array of PathSegment nodes.
     * @param path The target Path object.
     */
    public static void appendSegments(PathSegment[] data, Path path) {
        // Current point, last control point and subpath start all begin at 0,0, so a leading
        // relative command is measured from the origin.
        float currentX = 0.0f;
        float currentY = 0.0f;
        float ctrlPointX = 0.0f;
        float ctrlPointY = 0.0f;
        float moveToX = 0.0f;
        float moveToY = 0.0f;
        // Because previousCommand starts as 'm', a first S, s, T or t has nothing to reflect and
        // uses the current point as its first control point.
        char previousCommand = 'm';
        for (PathSegment seg : data) {
            char command = seg.type;
            float[] params = seg.points;
            // incr is how many numbers one repetition of the command uses. params may hold several
            // repetitions, so an L with 4 numbers draws two lines. params.length must be a
            // multiple of incr, or an index runs past the end of the array.
            int incr = 2;
            switch (command) {
                case 'A':
                case 'a':
                    incr = 7;
                    break;
                case 'C':
                case 'c':
                    incr = 6;
                    break;
                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    incr = 1;
                    break;
                case 'L':
                case 'M':
                case 'T':
                case 'l':
                case 'm':
                case 't':
                    break;
                case 'Q':
                case 'S':
                case 'q':
                case 's':
                    incr = 4;
                    break;
                case 'Z':
                case 'z':
                    path.close();
                    // After closing, the pen moves back to the subpath start, so following
                    // commands, relative ones included, continue from there. Any numbers given
                    // with Z match no case below and are skipped.
                    path.moveTo(moveToX, moveToY);
                    currentX = moveToX;
                    ctrlPointX = currentX;
                    currentY = moveToY;
                    ctrlPointY = currentY;
                    break;
            }
            // Letters not listed here step through their numbers two at a time and draw nothing.
            for (int k = 0; k < params.length; k += incr) {
                switch (command) {
                    case 'A':
                        addArc(path, currentX, currentY, params[k + 5], params[k + 6], params[k + 0], params[k + 1], params[k + 2], params[k + 3] != 0.0f, params[k + 4] != 0.0f);
                        currentX = params[k + 5];
                        currentY = params[k + 6];
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                        break;
                    case 'C':
                        path.cubicTo(params[k + 0], params[k + 1], params[k + 2], params[k + 3], params[k + 4], params[k + 5]);
                        currentX = params[k + 4];
                        currentY = params[k + 5];
                        ctrlPointX = params[k + 2];
                        ctrlPointY = params[k + 3];
                        break;
                    case 'H':
                        path.lineTo(params[k + 0], currentY);
                        currentX = params[k + 0];
                        break;
                    case 'L':
                        path.lineTo(params[k + 0], params[k + 1]);
                        currentX = params[k + 0];
                        currentY = params[k + 1];
                        break;
                    case 'M':
                        currentX = params[k + 0];
                        currentY = params[k + 1];
                        // Only the first pair of an M starts a new subpath and sets the return
                        // point for Z. Later pairs in the same segment are drawn as lines.
                        if (k > 0) {
                            path.lineTo(params[k + 0], params[k + 1]);
                            break;
                        } else {
                            path.moveTo(params[k + 0], params[k + 1]);
                            moveToX = currentX;
                            moveToY = currentY;
                            break;
                        }
                    case 'Q':
                        path.quadTo(params[k + 0], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k + 0];
                        ctrlPointY = params[k + 1];
                        currentX = params[k + 2];
                        currentY = params[k + 3];
                        break;
                    case 'S':
                        float reflectiveCtrlPointX = currentX;
                        float reflectiveCtrlPointY = currentY;
                        if (previousCommand == 'c' || previousCommand == 's' || previousCommand == 'C' || previousCommand == 'S') {
                            // The first control point mirrors the previous one about the current
                            // point. With current point 10,10 and last control point 8,6, the
                            // result is 12,14.
                            reflectiveCtrlPointX = (2.0f * currentX) - ctrlPointX;
                            reflectiveCtrlPointY = (2.0f * currentY) - ctrlPointY;
                        }
                        path.cubicTo(reflectiveCtrlPointX, reflectiveCtrlPointY, params[k + 0], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k + 0];
                        ctrlPointY = params[k + 1];
                        currentX = params[k + 2];
                        currentY = params[k + 3];
                        break;
                    case 'T':
                        float reflectiveCtrlPointX2 = currentX;
                        float reflectiveCtrlPointY2 = currentY;
                        if (previousCommand == 'q' || previousCommand == 't' || previousCommand == 'Q' || previousCommand == 'T') {
                            reflectiveCtrlPointX2 = (2.0f * currentX) - ctrlPointX;
                            reflectiveCtrlPointY2 = (2.0f * currentY) - ctrlPointY;
                        }
                        path.quadTo(reflectiveCtrlPointX2, reflectiveCtrlPointY2, params[k + 0], params[k + 1]);
                        // A T stores the reflected point it used, so a chain of T commands keeps
                        // reflecting that point.
                        ctrlPointX = reflectiveCtrlPointX2;
                        ctrlPointY = reflectiveCtrlPointY2;
                        currentX = params[k + 0];
                        currentY = params[k + 1];
                        break;
                    case 'V':
                        path.lineTo(currentX, params[k + 0]);
                        currentY = params[k + 0];
                        break;
                    case 'a':
                        addArc(path, currentX, currentY, params[k + 5] + currentX, params[k + 6] + currentY, params[k + 0], params[k + 1], params[k + 2], params[k + 3] != 0.0f, params[k + 4] != 0.0f);
                        currentX += params[k + 5];
                        currentY += params[k + 6];
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                        break;
                    case 'c':
                        path.rCubicTo(params[k + 0], params[k + 1], params[k + 2], params[k + 3], params[k + 4], params[k + 5]);
                        // Control points are stored as absolute positions even for relative
                        // commands, so reflection works the same whatever the case of the previous
                        // command.
                        ctrlPointX = currentX + params[k + 2];
                        ctrlPointY = currentY + params[k + 3];
                        currentX += params[k + 4];
                        currentY += params[k + 5];
                        break;
                    case 'h':
                        path.rLineTo(params[k + 0], 0.0f);
                        currentX += params[k + 0];
                        break;
                    case 'l':
                        path.rLineTo(params[k + 0], params[k + 1]);
                        currentX += params[k + 0];
                        currentY += params[k + 1];
                        break;
                    case 'm':
                        currentX += params[k + 0];
                        currentY += params[k + 1];
                        if (k > 0) {
                            path.rLineTo(params[k + 0], params[k + 1]);
                            break;
                        } else {
                            path.rMoveTo(params[k + 0], params[k + 1]);
                            moveToX = currentX;
                            moveToY = currentY;
                            break;
                        }
                    case 'q':
                        path.rQuadTo(params[k + 0], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = currentX + params[k + 0];
                        ctrlPointY = currentY + params[k + 1];
                        currentX += params[k + 2];
                        currentY += params[k + 3];
                        break;
                    case 's':
                        float reflectiveCtrlPointX3 = 0.0f;
                        float reflectiveCtrlPointY3 = 0.0f;
                        if (previousCommand == 'c' || previousCommand == 's' || previousCommand == 'C' || previousCommand == 'S') {
                            // Here the reflection is an offset from the current point. With
                            // current point 10,10 and last control point 8,6 it is 2,4. With
                            // nothing to reflect it stays 0,0, which means the current point.
                            reflectiveCtrlPointX3 = currentX - ctrlPointX;
                            reflectiveCtrlPointY3 = currentY - ctrlPointY;
                        }
                        path.rCubicTo(reflectiveCtrlPointX3, reflectiveCtrlPointY3, params[k + 0], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = currentX + params[k + 0];
                        ctrlPointY = currentY + params[k + 1];
                        currentX += params[k + 2];
                        currentY += params[k + 3];
                        break;
                    case 't':
                        float reflectiveCtrlPointX4 = 0.0f;
                        float reflectiveCtrlPointY4 = 0.0f;
                        if (previousCommand == 'q' || previousCommand == 't' || previousCommand == 'Q' || previousCommand == 'T') {
                            reflectiveCtrlPointX4 = currentX - ctrlPointX;
                            reflectiveCtrlPointY4 = currentY - ctrlPointY;
                        }
                        path.rQuadTo(reflectiveCtrlPointX4, reflectiveCtrlPointY4, params[k + 0], params[k + 1]);
                        ctrlPointX = currentX + reflectiveCtrlPointX4;
                        ctrlPointY = currentY + reflectiveCtrlPointY4;
                        currentX += params[k + 0];
                        currentY += params[k + 1];
                        break;
                    case 'v':
                        path.rLineTo(0.0f, params[k + 0]);
                        currentY += params[k + 0];
                        break;
                }
                // Updated for each repetition, so a later S or T repetition in the same segment
                // reflects the earlier one.
                previousCommand = command;
            }
            // Also set here, so a segment with no numbers, such as Z, still counts as the previous
            // command.
            previousCommand = seg.type;
        }
    }
}
