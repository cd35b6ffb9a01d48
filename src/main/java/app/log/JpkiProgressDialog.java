package app.log;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import compat.AttributeReader;
import compat.ColorStateListParser;
import enums.BtStateMapper;
import app.nfc.JpkiUtil;
import app.nfc.KeyDismissListener;
import app.pelvevo.online.TaggedHolder;
import styleable.GradientStyleable;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The singleton from getInstance logs and shows the progress dialog, while createFromXml builds
 * separate instances that hold a gradient or a color list instead.
 */
public final class JpkiProgressDialog {
    public static JpkiProgressDialog instance = null;
    // The fields serve several roles: gradient color (shader / color list / default color),
    // logger (lock / logger / level) and progress dialog (dialog / activity / message type).
    public Object dialog;
    public Object logger;
    public int messageType;

    /**
     * In the complex-color form, createFromXml fills either the shader or the color list, never
     * both.
     */
    public JpkiProgressDialog(Shader shader, ColorStateList colorStateList, int i) {
        this.dialog = shader;
        this.logger = colorStateList;
        this.messageType = i;
    }

    public static JpkiProgressDialog createFromXml(Resources resources, int i, Resources.Theme theme) throws IOException, XmlPullParserException {
        XmlResourceParser xml = resources.getXml(i);
        AttributeSet asAttributeSet = Xml.asAttributeSet(xml);
        int next;
        // Skips ahead to the first start tag (2) or the end of the document (1), and only a start
        // tag is accepted.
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
            // A selector yields a color list, and its default color is kept in messageType.
            ColorStateList inflate = ColorStateListParser.inflate(resources, xml, asAttributeSet, theme);
            return new JpkiProgressDialog(null, inflate, inflate.getDefaultColor());
        }
        String name2 = xml.getName();
        if (name2.equals("gradient")) {
            TypedArray obtainAttributes = AttributeReader.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GRADIENT_STYLEABLE);
            // Each attribute is read only when it is present in the XML and otherwise defaults to
            // zero.
            float f = AttributeReader.hasAttribute(xml, "startX") ? obtainAttributes.getFloat(8, 0.0f) : 0.0f;
            float f2 = AttributeReader.hasAttribute(xml, "startY") ? obtainAttributes.getFloat(9, 0.0f) : 0.0f;
            float f3 = AttributeReader.hasAttribute(xml, "endX") ? obtainAttributes.getFloat(10, 0.0f) : 0.0f;
            float f4 = AttributeReader.hasAttribute(xml, "endY") ? obtainAttributes.getFloat(11, 0.0f) : 0.0f;
            float f5 = AttributeReader.hasAttribute(xml, "centerX") ? obtainAttributes.getFloat(3, 0.0f) : 0.0f;
            float f6 = AttributeReader.hasAttribute(xml, "centerY") ? obtainAttributes.getFloat(4, 0.0f) : 0.0f;
            int i3 = AttributeReader.hasAttribute(xml, "type") ? obtainAttributes.getInt(2, 0) : 0;
            int color = AttributeReader.hasAttribute(xml, "startColor") ? obtainAttributes.getColor(0, 0) : 0;
            boolean hasCenterColor = AttributeReader.hasAttribute(xml, "centerColor");
            int color2 = AttributeReader.hasAttribute(xml, "centerColor") ? obtainAttributes.getColor(7, 0) : 0;
            int i4 = AttributeReader.hasAttribute(xml, "endColor") ? obtainAttributes.getColor(1, 0) : 0;
            int i5 = AttributeReader.hasAttribute(xml, "tileMode") ? obtainAttributes.getInt(6, 0) : 0;
            float f7 = AttributeReader.hasAttribute(xml, "gradientRadius") ? obtainAttributes.getFloat(5, 0.0f) : 0.0f;
            obtainAttributes.recycle();
            // Child items sit one level below the gradient tag.
            int depth = xml.getDepth() + 1;
            ArrayList arrayList = new ArrayList(20);
            ArrayList arrayList2 = new ArrayList(20);
            while (true) {
                int next2 = xml.next();
                if (next2 == 1) {
                    break;
                }
                int depth2 = xml.getDepth();
                // An end tag shallower than the item depth closes the gradient and ends the scan.
                if (depth2 < depth && next2 == 3) {
                    break;
                } else if (next2 == 2 && depth2 <= depth && xml.getName().equals("item")) {
                    TypedArray obtainAttributes2 = AttributeReader.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GRADIENT_ITEM_STYLEABLE);
                    boolean hasValue = obtainAttributes2.hasValue(0);
                    boolean hasValue2 = obtainAttributes2.hasValue(1);
                    // Each item needs both a color and an offset, and a partial item aborts
                    // parsing.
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
            // Item stops take priority, so the start, optional center and end colors are used only
            // when no item is given.
            TaggedHolder taggedHolder = arrayList.size() > 0 ? new TaggedHolder(arrayList, arrayList2) : null;
            if (taggedHolder == null) {
                taggedHolder = hasCenterColor ? new TaggedHolder(color, color2, i4) : new TaggedHolder(color, i4);
            }
            Shader linearGradient;
            switch (i3) {
                case 1:
                    // A radial gradient needs a positive radius, so zero, including a missing
                    // attribute, is rejected.
                    if (f7 > 0.0f) {
                        // Tile mode 1 maps to REPEAT, 2 to MIRROR, and anything else to CLAMP.
                        linearGradient = new RadialGradient(f5, f6, f7, (int[]) taggedHolder.first, (float[]) taggedHolder.second, i5 != 1 ? i5 != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR : Shader.TileMode.REPEAT);
                        break;
                    }
                    throw new XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type");
                case 2:
                    // Sweep gradients use neither the tile mode nor the radius.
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
     * Closes and detaches every handler under the lock so open log files are released; clearing
     * the field lets configure build the logger again.
     */
    public final void releaseLogger() {
        synchronized (this.dialog) {
            if (this.logger != null) {
                Handler[] handlers = ((Logger) this.logger).getHandlers();
                for (int i = 0; i < handlers.length; i++) {
                    handlers[i].close();
                    ((Logger) this.logger).removeHandler(handlers[i]);
                }
                this.logger = null;
            }
        }
    }

    public void attachFileHandler(Context context, Logger logger) {
        // Type 1 means logging is off, so no file is created.
        if (this.messageType != 1) {
            // A fixed locale keeps the 14-digit timestamp in ASCII digits, the file opens in
            // append mode, and if it cannot be opened the logger runs with no file handler.
            try {
                String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());
                File externalFilesDir = context.getExternalFilesDir(null);
                // The handler is only added when the directory exists or could be created.
                if (externalFilesDir != null && (externalFilesDir.exists() || externalFilesDir.mkdirs())) {
                    Handler fileHandler = new FileHandler(externalFilesDir.getAbsolutePath() + "/XJUZJPKIMobile" + format + ".log", true);
                    fileHandler.setFormatter(new LogFormatter());
                    logger.addHandler(fileHandler);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only valid after show2, when dialog holds the ProgressDialog and logger holds the activity
     * whose keep-screen-on flag (128) is cleared here.
     */
    public final void dismiss2() {
        getInstance().logVerbose("JPKIProgressDialog::dismiss: start");
        ((ProgressDialog) this.dialog).dismiss();
        this.dialog = null;
        ((JpkiBaseActivity) this.logger).getWindow().clearFlags(128);
        getInstance().logVerbose("JPKIProgressDialog::dismiss: end");
    }

    /**
     * Takes effect only while no logger exists, so a later call does nothing until releaseLogger
     * clears it.
     */
    public final void configure(Context context, int i) {
        if (((Logger) this.logger) == null) {
            // Picks the highest level whose ordinal does not exceed the requested one.
            int i2 = 1;
            for (int i3 : BtStateMapper.getStates(5)) {
                int ordinal = JpkiUtil.getTimeout(i3);
                if (ordinal == i) {
                    i2 = i3;
                    break;
                } else if (ordinal > i) {
                    break;
                } else {
                    i2 = i3;
                }
            }
            // If even the first level ranks above the request, level 1 remains, which turns
            // logging off.
            this.messageType = i2;
            Logger logger;
            // The dialog field is the lock object in this role, shared with log and releaseLogger.
            synchronized (this.dialog) {
                logger = Logger.getLogger("XJUZJPKIMobile");
                // Records go only to the file handler, not to parent handlers.
                logger.setUseParentHandlers(false);
                logger.setLevel(this.messageType != 1 ? Level.ALL : Level.OFF);
                attachFileHandler(context, logger);
            }
            this.logger = logger;
        }
    }

    /**
     * True only for the selector form, and a gradient always returns false.
     */
    public final boolean hasStatefulColor() {
        return ((Shader) this.dialog) == null && ((ColorStateList) this.logger) != null && ((ColorStateList) this.logger).isStateful();
    }

    /**
     * Level 1 is never logged, and otherwise a message passes when no logger exists yet or its
     * rank does not exceed that of messageType.
     */
    public void log(int i, Level level, String str, Exception exception) {
        if (i != 1) {
            if (((Logger) this.logger) == null || JpkiUtil.getTimeout(i) <= JpkiUtil.getTimeout(this.messageType)) {
                if (exception != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (!(str == null || str.isEmpty())) {
                        stringBuilder.append(str).append("\n");
                    }
                    if (exception.getMessage() != null) {
                        stringBuilder.append(exception.getMessage()).append("\n");
                    }
                    if (exception instanceof JpkiException) {
                        JpkiException jpkiException = (JpkiException) exception;
                        int i2 = jpkiException.majorCode;
                        stringBuilder.append("ErrorCode : " + JpkiUtil.formatErrorCode(i2) + "\n");
                        stringBuilder.append("DetailCode : ").append(jpkiException.getDetailCode()).append("\nMessage : ").append(JpkiUtil.getMessageText(i2)).append("\n");
                    }
                    // The cause's stack trace is used when there is a cause, otherwise the
                    // exception's own.
                    StackTraceElement[] stackTrace = exception.getCause() != null ? exception.getCause().getStackTrace() : exception.getStackTrace();
                    int length = stackTrace.length;
                    for (int i3 = 0; i3 < length; i3++) {
                        StackTraceElement stackTraceElement = stackTrace[i3];
                        stringBuilder.append('\t').append(stackTraceElement.toString()).append("\n");
                    }
                    str = stringBuilder.toString();
                }
                synchronized (this.dialog) {
                    if (((Logger) this.logger) != null) {
                        ((Logger) this.logger).log(level, str);
                    } else {
                        // Without a logger, output falls back to logcat, with SEVERE at ERROR (6),
                        // WARNING at WARN (5) and everything else at INFO (4).
                        int i4 = 4;
                        if (level == Level.SEVERE) {
                            i4 = 6;
                        } else if (level == Level.WARNING) {
                            i4 = 5;
                        }
                        Log.println(i4, "JPKIMobile", str);
                    }
                }
            }
        }
    }

    public final void logError(String str, Exception exception) {
        log(3, Level.SEVERE, str, exception);
    }

    public final void logInfo(String str, int i) {
        log(i, Level.INFO, str, null);
    }

    public final void logVerbose(String str) {
        log(2, Level.INFO, str, null);
    }

    public final void logWarning(String str, int i) {
        log(i, Level.WARNING, str, null);
    }

    /**
     * Setting type 1 picks the second message text in show2, and the same field also sets the rank
     * that log compares against.
     */
    public final void setSilentMessage() {
        getInstance().logVerbose("JPKIProgressDialog::setMessageType: start");
        this.messageType = 1;
        getInstance().logVerbose("JPKIProgressDialog::setMessageType: end");
    }

    /**
     * Reuses the fields so that logger holds the activity and dialog the ProgressDialog until
     * dismiss2; flag 128 keeps the screen on meanwhile.
     */
    public final void show2(JpkiBaseActivity jpkiBaseActivity, String str) {
        JpkiUtil.logAndGetLogger("JPKIProgressDialog::show: start").logVerbose("JPKIProgressDialog::show title :" + str);
        this.logger = jpkiBaseActivity;
        ((JpkiBaseActivity) this.logger).getWindow().addFlags(128);
        this.dialog = new ProgressDialog((JpkiBaseActivity) this.logger);
        ((ProgressDialog) this.dialog).setTitle(str);
        // Types other than 0 and 1 leave the dialog without a message.
        switch (this.messageType) {
            case 0:
                ((ProgressDialog) this.dialog).setMessage(JpkiBaseActivity.currentActivity.getResources().getString(2131755483));
                break;
            case 1:
                ((ProgressDialog) this.dialog).setMessage(JpkiBaseActivity.currentActivity.getResources().getString(2131755484));
                break;
        }
        ((ProgressDialog) this.dialog).setProgressStyle(0);
        ((ProgressDialog) this.dialog).setCanceledOnTouchOutside(false);
        ((ProgressDialog) this.dialog).setOnKeyListener(new KeyDismissListener(1));
        ((ProgressDialog) this.dialog).show();
        getInstance().logVerbose("JPKIProgressDialog::show: end");
    }

    /**
     * Creates the shared instance on first use with logging type 1 and a fresh lock object.
     */
    public static JpkiProgressDialog getInstance() {
        if (instance == null) {
            instance = new JpkiProgressDialog(2);
        }
        return instance;
    }

    /**
     * Argument 3 leaves every field empty, while any other value sets type 1 and creates the lock
     * that log, configure and releaseLogger synchronize on.
     */
    public JpkiProgressDialog(int i) {
        switch (i) {
            case 3:
                this.dialog = null;
                this.logger = null;
                this.messageType = 0;
                return;
            default:
                this.messageType = 1;
                this.dialog = new Object();
                this.logger = null;
                return;
        }
    }

    public JpkiProgressDialog() {}
}
