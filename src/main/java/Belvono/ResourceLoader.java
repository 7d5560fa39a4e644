package Belvono;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

/**
 * Loads the bundled images and text pages, and holds the byte, date and width helpers the screens
 * share. Widths are measured in the glyphs of app.textView, the body text engine.
 */
public final class ResourceLoader {

    public Nafahat app;

    public ResourceLoader(Nafahat app) {
        this.app = app;
    }

    /**
     * A missing or broken image is printed and returned as null.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            System.out.println("Image " + name + ": " + e);
            return null;
        }
    }

    /**
     * Cuts one sheet into count equal rows, or into count equal columns when rows is false.
     */
    public final Image[] loadImages(String name, int count, boolean rows) {
        Image sheet = loadImage(name);
        Image[] parts = new Image[count];
        int w = rows ? sheet.getWidth() : sheet.getWidth() / count;
        int h = rows ? sheet.getHeight() / count : sheet.getHeight();
        for (int i = 0; i < count; i++) {
            parts[i] = Image.createImage(sheet, rows ? 0 : i * w, rows ? i * h : 0, w, h, 0);
        }
        return parts;
    }

    public static int toInt(byte[] b) {
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public static short toShort(byte high, byte low) {
        return (short) ((high & 0xFF) << 8 | (low & 0xFF));
    }

    /**
     * Persian day of the year, 1 to 366: months 1 to 6 have 31 days and months 7 to 11 have 30.
     */
    public static short getDayOfYear(int month, int day) {
        if (month <= 6) {
            return (short) ((month - 1) * 31 + day);
        }
        return (short) (186 + (month - 7) * 30 + day);
    }

    /**
     * Iran's offset, an hour more while Settings.daylightSaving is on.
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone(Settings.daylightSaving ? "GMT+4:30" : "GMT+3:30");
    }

    /**
     * A copy of the image turned by one of the Sprite transforms.
     */
    public static Image transform(Image image, int spriteTransform) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), spriteTransform);
    }

    public static String pad(int value, int width) {
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    /**
     * The glyph bytes of page index of the text name, kept as /name/index; null when missing.
     */
    public final byte[] loadPageData(int index, String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + "/" + index);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                data.write(b);
            }
            in.close();
            return data.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Width of text[start, end) in app.textView's glyphs; the marks 0xE9 to 0xF0 add nothing.
     */
    public final short stringWidth(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int code = text[i] & 0xFF;
            if (code < 0xE9 || code > 0xF0) {
                width += app.textView.glyphWidth(code);
            }
        }
        return (short) width;
    }

    /**
     * How many bytes from start fit in maxWidth.
     */
    public final int fitText(byte[] text, int start, int maxWidth) {
        int end = start;
        while (end < text.length && stringWidth(text, start, end + 1) <= maxWidth) {
            end++;
        }
        return end - start;
    }

    /**
     * After a relayout, makes the line of app.textView that holds textOffset its top line, as far
     * as the last page allows.
     */
    public final void restorePosition(int textOffset) {
        TextView view = app.textView;
        int line = 0;
        while (line + 1 < view.lineCount && view.lineStarts[line + 1] <= textOffset) {
            line++;
        }
        int last = view.lineCount - view.visibleLines;
        view.topLine = line < last ? line : (last > 0 ? last : 0);
    }
}
