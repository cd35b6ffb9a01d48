// Library-only part of JpkiProgressDialog (androidx.core ComplexColorCompat merged in by the
// obfuscator: createFromXml / isStateful). No app code calls it; kept out of the build, see README.
package app.log;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Xml;
import compat.AttributeReader;
import compat.ColorStateListParser;
import app.pelvevo.online.TaggedHolder;
import styleable.GradientStyleable;
import java.io.IOException;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds either a shader for a gradient or a color state list with its default color; createFromXml
 * fills only one of the two, and hasStatefulColor reads them back.
 */
final class JpkiProgressDialogLibraryParts {
    /**
     * The shader goes into dialog, the color list into logger and the int into messageType;
     * createFromXml passes null for whichever side it does not build.
     */
    public JpkiProgressDialog(Shader shader, ColorStateList colorStateList, int i) {
        this.dialog = shader;
        this.logger = colorStateList;
        this.messageType = i;
    }

    /**
     * Parses XML resource i: a root selector becomes a color state list with its default color, a
     * root gradient becomes a shader, and any other root throws XmlPullParserException with the
     * parser position.
     */
    public static JpkiProgressDialog createFromXml(Resources resources, int i, Resources.Theme theme) throws IOException, XmlPullParserException {
        XmlResourceParser xml = resources.getXml(i);
        AttributeSet asAttributeSet = Xml.asAttributeSet(xml);
        int next;
        // Skips events until START_TAG (2) or END_DOCUMENT (1); reaching the end first means the
        // document has no element, so it throws.
        do {
            next = xml.next();
        } while (next != 2 && next != 1);
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xml.getName();
        if (!name.equals("gradient")) {
            if (!name.equals("selector")) {
                StringBuilder append = new StringBuilder().append(xml.getPositionDescription()).append(": unsupported complex color tag ");
                throw new XmlPullParserException(append.append(name).toString());
            }
            // The selector is inflated from the same parser and attribute set, so the parser must
            // still sit on the selector start tag; the list's default color becomes the stored
            // int.
            ColorStateList inflate = ColorStateListParser.inflate(resources, xml, asAttributeSet, theme);
            return new JpkiProgressDialog(null, inflate, inflate.getDefaultColor());
        }
        String name2 = xml.getName();
        if (name2.equals("gradient")) {
            TypedArray obtainAttributes = AttributeReader.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GRADIENT_STYLEABLE);
            // Each gradient attribute is read only when it is present by name, otherwise it is 0,
            // so a gradient without startColor or endColor uses color 0 for it.
            float f = AttributeReader.hasAttribute(xml, "startX") ? obtainAttributes.getFloat(8, 0.0f) : 0.0f;
            float f2 = AttributeReader.hasAttribute(xml, "startY") ? obtainAttributes.getFloat(9, 0.0f) : 0.0f;
            float f3 = AttributeReader.hasAttribute(xml, "endX") ? obtainAttributes.getFloat(10, 0.0f) : 0.0f;
            float f4 = AttributeReader.hasAttribute(xml, "endY") ? obtainAttributes.getFloat(11, 0.0f) : 0.0f;
            float f5 = AttributeReader.hasAttribute(xml, "centerX") ? obtainAttributes.getFloat(3, 0.0f) : 0.0f;
            float f6 = AttributeReader.hasAttribute(xml, "centerY") ? obtainAttributes.getFloat(4, 0.0f) : 0.0f;
            int i3 = AttributeReader.hasAttribute(xml, "type") ? obtainAttributes.getInt(2, 0) : 0;
            int color = AttributeReader.hasAttribute(xml, "startColor") ? obtainAttributes.getColor(0, 0) : 0;
            // Presence of centerColor is kept apart from its value because the fallback below
            // picks the three-color form whenever it was given, even with value 0.
            boolean hasCenterColor = AttributeReader.hasAttribute(xml, "centerColor");
            int color2 = AttributeReader.hasAttribute(xml, "centerColor") ? obtainAttributes.getColor(7, 0) : 0;
            int i4 = AttributeReader.hasAttribute(xml, "endColor") ? obtainAttributes.getColor(1, 0) : 0;
            int i5 = AttributeReader.hasAttribute(xml, "tileMode") ? obtainAttributes.getInt(6, 0) : 0;
            float f7 = AttributeReader.hasAttribute(xml, "gradientRadius") ? obtainAttributes.getFloat(5, 0.0f) : 0.0f;
            obtainAttributes.recycle();
            // Items count only one level below the gradient or shallower; the loop ends at end of
            // document or at an END_TAG above that depth, which is the gradient's own closing tag.
            int depth = xml.getDepth() + 1;
            ArrayList arrayList = new ArrayList(20);
            ArrayList arrayList2 = new ArrayList(20);
            while (true) {
                int next2 = xml.next();
                if (next2 == 1) {
                    break;
                }
                int depth2 = xml.getDepth();
                if (depth2 < depth && next2 == 3) {
                    break;
                } else if (next2 == 2 && depth2 <= depth && xml.getName().equals("item")) {
                    TypedArray obtainAttributes2 = AttributeReader.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GRADIENT_ITEM_STYLEABLE);
                    boolean hasValue = obtainAttributes2.hasValue(0);
                    boolean hasValue2 = obtainAttributes2.hasValue(1);
                    // Each item needs both a color and an offset or parsing fails; both are
                    // appended in document order, so the two lists stay index-aligned.
                    if (hasValue && hasValue2) {
                        int i2 = obtainAttributes2.getColor(0, 0);
                        float f8 = obtainAttributes2.getFloat(1, 0.0f);
                        obtainAttributes2.recycle();
                        arrayList.add(Integer.valueOf(i2));
                        arrayList2.add(Float.valueOf(f8));
                    } else {
                        throw new XmlPullParserException(xml.getPositionDescription() + ": <item> tag requires a 'color' attribute and a 'offset' attribute!");
                    }
                }
            }
            // Item children replace the start, center and end colors entirely; with no items the
            // holder is built from two or three colors depending on hasCenterColor.
            TaggedHolder taggedHolder = arrayList.size() > 0 ? new TaggedHolder(arrayList, arrayList2) : null;
            if (taggedHolder == null) {
                taggedHolder = hasCenterColor ? new TaggedHolder(color, color2, i4) : new TaggedHolder(color, i4);
            }
            Shader linearGradient;
            // Type 1 is radial, 2 is sweep and any other value linear; tileMode 1 maps to REPEAT,
            // 2 to MIRROR and anything else to CLAMP, and a sweep takes no tile mode.
            switch (i3) {
                case 1:
                    // A radial gradient needs gradientRadius above 0; a missing radius reads as 0
                    // and therefore throws.
                    if (f7 > 0.0f) {
                        linearGradient = new RadialGradient(f5, f6, f7, (int[]) taggedHolder.first, (float[]) taggedHolder.second, i5 != 1 ? i5 != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR : Shader.TileMode.REPEAT);
                        break;
                    }
                    throw new XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type");
                case 2:
                    linearGradient = new SweepGradient(f5, f6, (int[]) taggedHolder.first, (float[]) taggedHolder.second);
                    break;
                default:
                    linearGradient = new LinearGradient(f, f2, f3, f4, (int[]) taggedHolder.first, (float[]) taggedHolder.second, i5 != 1 ? i5 != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR : Shader.TileMode.REPEAT);
                    break;
            }
            return new JpkiProgressDialog(linearGradient, null, 0);
        }
        StringBuilder append2 = new StringBuilder().append(xml.getPositionDescription()).append(": invalid gradient color tag ");
        throw new XmlPullParserException(append2.append(name2).toString());
    }

    /**
     * True only for an entry with no shader whose color list is stateful; an entry holding a
     * shader, or holding neither, gives false.
     */
    public final boolean hasStatefulColor() {
        return ((Shader) this.dialog) == null && ((ColorStateList) this.logger) != null && ((ColorStateList) this.logger).isStateful();
    }
}
