package Belvono;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The body text engine shared by every text screen. It wraps glyph-coded text into lines at
 * spaces (0xDF) and breaks (0xE0, 0xF6), justifies full lines by widening their spaces, and draws
 * the visible lines right to left from the font's glyph sheet, either on graphics or into an image
 * of its own. Each font is a glyph sheet and 257 big-endian shorts giving each glyph's start x, as
 * for PersianTextRenderer; the font index is Settings.fontSizeIndex, the font size.
 */
public final class TextView {
    public Graphics graphics;
    public byte lineHeight;
    /** Fill of the image that render() draws into. */
    public int color;
    public boolean paged;
    public boolean needsLayout;
    /** All wrapped lines; visibleLines of them are shown from topLine on. */
    public int lineCount;
    public int visibleLines;
    public int topLine;
    public Image fontImage;
    public short[] glyphOffsets;
    public int[] glyphHeights = { 16, 20 };
    public int[] cellSizes = { 12, 16 };

    /** Text offset of each line's first byte, read by ResourceLoader.restorePosition. */
    int[] lineStarts = new int[0];
    private int[] lineEnds = new int[0];
    /** True for a line that was wrapped, not ended by a break or the end of the text. */
    private boolean[] lineFull = new boolean[0];

    private Nafahat app;
    private byte[] text;
    private int start, end;
    private int width, height;
    private int linesPerView = 1;
    private int originX, originY;
    private byte align;
    private byte fontIndex;
    private Image image;

    public TextView(Nafahat app) {
        this.app = app;
    }

    public final void setFontSize(byte index) {
        try {
            fontIndex = index;
            String folder = "/mth.fo/mth.n" + index;
            fontImage = app.resourceLoader.loadImage(folder + "/mth.tf");
            InputStream in = getClass().getResourceAsStream(folder + "/mth.info");
            glyphOffsets = new short[257];
            for (int i = 0; i < glyphOffsets.length; i++) {
                glyphOffsets[i] = ResourceLoader.toShort((byte) in.read(), (byte) in.read());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineHeight = (byte) (glyphHeights[index] + 2);
        if (height > 0) {
            linesPerView = height / lineHeight;
        }
    }

    /**
     * Flips Settings.fontSizeIndex between the small and the large font and loads it.
     */
    public final void switchFontSize() {
        Settings.fontSizeIndex = (byte) (1 - Settings.fontSizeIndex);
        setFontSize(Settings.fontSizeIndex);
    }

    public final int glyphWidth(int code) {
        if (code < 0) code += 256;
        int w = glyphOffsets[code + 1] - glyphOffsets[code];
        if (code == 0xDF) {
            w /= 4;
        } else if (code == 0xE0 || code == 0xF6) {
            w = 0;
        }
        return w;
    }

    /** The marks 0xE9 to 0xF0 sit on the glyph before them and take no room. */
    private int advance(int code) {
        return code >= 0xE9 && code <= 0xF0 ? 0 : glyphWidth(code);
    }

    /**
     * The text is text[start, end).
     */
    public final void setText(byte[] text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
        needsLayout = true;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
        linesPerView = height / lineHeight;
    }

    public final void setLineCount(byte lines) {
        linesPerView = lines;
    }

    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * 0 justifies full lines, 1 leaves them flush right.
     */
    public final void setAlign(byte align) {
        this.align = align;
    }

    public final void layout() {
        lineCount = 0;
        int pos = start;
        while (pos < end) {
            int lineWidth = 0;
            int lastSpace = -1;
            int i = pos;
            int next;
            boolean full = true;
            while (true) {
                if (i >= end) {
                    next = end;
                    full = false;
                    break;
                }
                int code = text[i] & 0xFF;
                if (code == 0xE0 || code == 0xF6) {
                    next = i + 1;
                    full = false;
                    break;
                }
                lineWidth += advance(code);
                if (lineWidth > width && i > pos) {
                    if (code == 0xDF) {
                        next = i + 1;
                    } else if (lastSpace > pos) {
                        i = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        next = i;
                    }
                    break;
                }
                if (code == 0xDF) {
                    lastSpace = i;
                }
                i++;
            }
            addLine(pos, i, full);
            pos = next;
        }
        visibleLines = lineCount < linesPerView ? lineCount : linesPerView;
        topLine = 0;
        needsLayout = false;
    }

    private void addLine(int from, int to, boolean full) {
        if (lineCount == lineStarts.length) {
            int[] starts = new int[lineCount * 2 + 8];
            int[] ends = new int[starts.length];
            boolean[] fulls = new boolean[starts.length];
            System.arraycopy(lineStarts, 0, starts, 0, lineCount);
            System.arraycopy(lineEnds, 0, ends, 0, lineCount);
            System.arraycopy(lineFull, 0, fulls, 0, lineCount);
            lineStarts = starts;
            lineEnds = ends;
            lineFull = fulls;
        }
        lineStarts[lineCount] = from;
        lineEnds[lineCount] = to;
        lineFull[lineCount] = full;
        lineCount++;
    }

    public final void draw() {
        if (needsLayout) {
            layout();
        }
        drawLines(graphics, originX, originY);
    }

    /**
     * Draws the visible lines into an image of the view's size filled with color.
     */
    public final void render() {
        if (needsLayout) {
            layout();
        }
        image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        drawLines(g, 0, 0);
    }

    public final Image getImage() {
        return image;
    }

    private void drawLines(Graphics g, int x, int y) {
        for (int line = topLine; line < topLine + visibleLines && line < lineCount; line++) {
            int extra = 0;
            int rest = 0;
            if (align == 0 && lineFull[line]) {
                int spaces = 0;
                int used = 0;
                for (int i = lineStarts[line]; i < lineEnds[line]; i++) {
                    if (text[i] == (byte) 0xDF) spaces++;
                    used += advance(text[i] & 0xFF);
                }
                if (spaces > 0) {
                    extra = (width - used) / spaces;
                    rest = (width - used) % spaces;
                }
            }
            int drawX = x + width;
            int drawY = y + (line - topLine) * lineHeight;
            for (int i = lineStarts[line]; i < lineEnds[line]; i++) {
                int code = text[i] & 0xFF;
                if (code == 0xDF) {
                    drawX -= glyphWidth(code) + extra;
                    if (rest > 0) {
                        drawX--;
                        rest--;
                    }
                } else if (glyphWidth(code) > 0) {
                    drawX -= advance(code);
                    g.drawRegion(fontImage, glyphOffsets[code], 0, glyphWidth(code), glyphHeights[fontIndex], 0, drawX, drawY, 0);
                }
            }
        }
    }

    /**
     * In paged mode, moves a page on, and back to the first page after the last.
     */
    public final void nextPage() {
        if (paged) {
            topLine += linesPerView;
            if (topLine >= lineCount) {
                topLine = 0;
            }
        }
    }

    /** One line toward the end. */
    public final void scrollForward() {
        if (topLine + visibleLines < lineCount) {
            topLine++;
        }
    }

    /** One line toward the start. */
    public final void scrollBack() {
        if (topLine > 0) {
            topLine--;
        }
    }

    /** The text offset where the top line starts. */
    public final int currentLine() {
        return lineCount > 0 ? lineStarts[topLine] : start;
    }
}
