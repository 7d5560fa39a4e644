package Belvono;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PersianTextRenderer {
	
    private byte[] textBytes;       // Text to render
    private int selectionStart, selectionEnd;  // Text range
    private short[] glyphOffsets;  // Offsets of glyphs in font image
    private Image fontImage;       // Font glyph sprite sheet
    public byte lineSpacing = 14;  // Vertical spacing between lines
    private byte lineLimit;        // Max lines to render
    private int originY = 0;       // Top-left Y position
    private int originX = 0;       // Top-left X position
    private byte unusedFlag = 0;   // Unused

    private int textStart, textEnd;   // Reusable line segment indices
    private int wordCount;           // Space counter, reset on layout
    private int drawX, drawY;        // Current draw cursor
    private int spareCounter = 0;    // Unused
    private int maxLineWidth = 0;    // Max width for text before wrapping

    // Draw context
    private Graphics graphics = null;

    // Line metrics cache
    private int[][] lineMetrics;

    public int lineCount; // Total number of lines after layout


	private Nafahat owner;
	private boolean justifyEnabled = true;
	private byte[] spaceGlyph = { 0x20 }; // Glyph height
	private short justifiedCount = 0;

    // Constructor and initialization

    public PersianTextRenderer(Nafahat owner) {
        this.owner = owner; // Reference to UI or canvas
    }

    // Set text to render
    public final void setText(byte[] text, int start, int end) {
        textBytes = text;
        selectionStart = 0; // Always start at 0
        selectionEnd = end - 1;
        textStart = 0;
        textEnd = selectionEnd;
        justifiedCount = 0;
    }

    // Layout module: Calculate how text breaks into lines

    public final void layoutLines() {
        if (selectionEnd < 0) {
            textStart = selectionStart;
            textEnd = -1;
            return;
        }

        // Lines start at selectionStart and the space counter is cleared, so a second layout pass
        // gives the same result as the first.
        textStart = textEnd = selectionStart;
        wordCount = 0;

        // With lineLimit 0 no metrics are built and draw() falls back to unjustified output over
        // the whole range.
        if (lineLimit != 0) {
            lineMetrics = new int[lineLimit][2]; // {spaces, remaining pixels}
            justifyEnabled = true;

            for (int currentLine = 1; currentLine <= lineLimit; currentLine++) {
                // Scan for end-of-line markers -32 (wrap point) or -10 (newline)
                int scan;
                // The bound check follows the byte reads, so textBytes must hold the index
                // selectionEnd or the scan overruns.
                for (scan = textEnd; 
                     textBytes[scan] != -32 && textBytes[scan] != -10 && scan < selectionEnd; scan++) {
                    // Do nothing but scan until delimiter
                }

                int idx = textEnd;
                int size = scan;

                int widthSum = maxLineWidth;
                int spaceCount = 0;
                // The running width starts with the 0xDF advance, which glyphWidth returns as a
                // quarter of the glyph's width.
                int totalCharWidth = glyphWidth(0xDF); // Start with space width

                // The loop runs through index size inclusive, so the delimiter byte itself is
                // counted too.
                for (; idx <= size; idx++) {
                    if (textBytes[idx] == -33) spaceCount++;  // Count spaces
                    else if (textBytes[idx] == -10) {        // New line marker
                        spaceCount = 0;
                        // A newline ends a paragraph, so the line is not stretched: the leftover
                        // comes out as zero and no spaces are counted.
                        totalCharWidth = widthSum;
                        break;
                    }
                    // Bytes -23 through -16 (unsigned 233 to 240) are drawn with no advance, so they
                    // add no width.
                    if (textBytes[idx] < -23 || textBytes[idx] > -16) {
                        totalCharWidth += glyphWidth(textBytes[idx]);
                    }
                }

                // Save spaces count and leftover width
                lineMetrics[currentLine - 1][0] = spaceCount;
                // lineMetrics holds {spaces, leftover pixels}; for example 30 leftover pixels over
                // 4 spaces gives draw() 7 extra per space and 2 spread one each.
                lineMetrics[currentLine - 1][1] = widthSum - totalCharWidth;

                textEnd = scan + 1;

                // Reaching the end of the text means the last line is never justified, so its
                // metrics are zeroed.
                if (scan == selectionEnd) {
                    textEnd = selectionEnd + 1;
                    lineMetrics[currentLine - 1][0] = 0;
                    lineMetrics[currentLine - 1][1] = 0;
                    break;
                }
            }
            // textEnd is left one past the last byte in the loop, so this turns it back into an
            // inclusive end for draw().
            textEnd--;
        } else {
            textEnd = selectionEnd; // Render full range if no line limit
        }
    }

    // Called from layoutLines to get glyph width
    public final int glyphWidth(int charCode) {
        // Signed bytes map to 0..255 here, so callers may pass either form.
        if (charCode < 0) charCode += 256;
        // glyphOffsets holds the start x of each glyph in the sheet, and the next entry marks its
        // end, so it needs charCode + 2 entries.
        int w = glyphOffsets[charCode + 1] - glyphOffsets[charCode];
        if (charCode == 0xDF) {
            w /= 4; // Special rule for 0xDF
        } else if (charCode == 0xE0 || charCode == 0xF6) {
            w = 0; // Ignore width for these codes
        }
        return w;
    }

    // Drawing module

    // Draw text line-by-line
    public final void draw() {
        int spacesInline;
        int extraPixels;

        // Line 0's spacing is loaded here; every later line loads its own when a break byte is
        // reached.
        if (lineMetrics != null && lineMetrics[0][0] != 0 && justifyEnabled) {
            spacesInline = lineMetrics[0][1] / lineMetrics[0][0];
            extraPixels = lineMetrics[0][1] % lineMetrics[0][0];
        } else {
            spacesInline = 0;
            extraPixels = 0;
        }

        int yPos = originY + 1;
        int currentLine = 0;
        int idx = textStart;
        // Text runs right to left: the cursor starts at the right edge of the line box and moves
        // left.
        int xPos = originX + maxLineWidth;

        setDrawPosition(xPos, yPos);

        while (idx <= textEnd) {
            int chCode = textBytes[idx];

            if (chCode < 0) chCode += 256;

            if (chCode == 0xE0 || chCode == 0xDF || chCode == 0xF6) {
                if (chCode == 0xE0 || chCode == 0xF6) { // Line break
                    currentLine++;
                    extraPixels = 0;
                    spacesInline = 0;
                    // Get next line's spacing metrics for justification
                    if (justifyEnabled && lineMetrics != null) {
                        if (currentLine < lineLimit && lineMetrics[currentLine][0] != 0) {
                            spacesInline = lineMetrics[currentLine][1] / lineMetrics[currentLine][0];
                            extraPixels = lineMetrics[currentLine][1] % lineMetrics[currentLine][0];
                        }
                    }
                    yPos += lineSpacing;
                    xPos = originX + maxLineWidth;
                    setDrawPosition(xPos, yPos);
                } else if (chCode == 0xDF) { // Space character
                    // Each space gets its base width plus the justification share; the remainder
                    // pixels go one each to the first spaces.
                    xPos -= glyphWidth(chCode) + spacesInline;
                    if (extraPixels > 0) {
                        xPos--; // Distribute extra pixels for justification
                        extraPixels--;
                    }
                    setDrawPosition(xPos, yPos);
                }
            } else {
                // Codes 233 to 240 are drawn with no advance, so they overlay the glyph just
                // drawn.
                if (chCode >= 0xE9 && chCode <= 0xF0) {
                    // Zero-advance glyphs drawn at the current position
                    setDrawPosition(xPos, yPos);
                    drawGlyph(fontImage, chCode, graphics);
                } else {
                    xPos -= glyphWidth(chCode);
                    setDrawPosition(xPos, yPos);
                    drawGlyph(fontImage, chCode, graphics);
                }
            }
            idx++;
        }
    }

    // Wrap text into lines that fit max width

    public final void justifyLines() {
        // This wipes the metrics and turns justification off, so draw() after this call lays text
        // out flat until layoutLines() builds metrics again.
        originY = 0;
        int idx = selectionStart;
        int last = selectionEnd;

        // Wrap marks left by an earlier pass over this text share the line-break code, so they are
        // turned back into the spaces they replaced.
        for (int i = idx; justifiedCount != 0 && i <= last; i++) {
            if (textBytes[i] == -32) textBytes[i] = -33;
        }

        lineCount = 0;
        // No gap is known until the line's first space, so an overlong first word is not broken.
        int charWidth = 0, gapToNextSpace = -1;
        int remainingWidth = maxLineWidth;
        justifiedCount = 0;

        lineMetrics = null;
        justifyEnabled = false;

        for (; idx <= last; idx++) {
            int ch = textBytes[idx];
            if (ch < 0) ch += 256;

            // Codes 233 to 240 take no part in width, matching their zero advance in draw().
            if (ch < 233 || ch > 240) {
                charWidth += glyphWidth(ch);

                if (ch == 0xE0 || ch == 0xF6) { // Line break characters
                    lineCount++;
                    if (remainingWidth - charWidth < 0 && gapToNextSpace >= 0) { // If width exceeded
                        lineCount++;
                        // The byte array is changed in place: the last gap seen becomes -32, which
                        // layoutLines treats as a line end.
                        textBytes[gapToNextSpace] = -32;  // Mark wrap point
                        justifiedCount++;
                    }
                    // Line breaks are rewritten to -10 so that layoutLines ends the paragraph
                    // without stretching it.
                    textBytes[idx] = -10; // New line marker
                    gapToNextSpace = -1;
                    charWidth = 0;
                    remainingWidth = maxLineWidth;
                    justifiedCount++;
                } else if (ch == 0xDF) { // Space
                    if (remainingWidth - charWidth < 0 && gapToNextSpace >= 0) {
                        textBytes[gapToNextSpace] = -32; // Force line break at gapToNextSpace
                        lineCount++;
                        justifiedCount++;

                        // Start new line segment
                        gapToNextSpace = idx;
                        // The word that spilled over starts the new line, so its width is taken
                        // out of the fresh line budget.
                        remainingWidth = maxLineWidth - charWidth;
                        charWidth = 0;
                    } else {
                        remainingWidth -= charWidth;
                        gapToNextSpace = idx;
                        charWidth = 0;
                    }
                }
            }
        }

        // Final leftover check
        if (remainingWidth - charWidth < 0 && gapToNextSpace >= 0) {
            textBytes[gapToNextSpace] = -32;
            lineCount++;
            justifiedCount++;
        }

        // A text that has only index 0 counts as no lines.
        if (last > 0) {
            lineCount++;
        } else {
            lineCount = 0; // No text
        }

        layoutLines(); // Adjust layout after wrapping
    }

    // Private drawing helpers

    private void setDrawPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    private void drawGlyph(Image font, int charCode, Graphics g) {
        // Glyph height comes from spaceGlyph[0], which loadFont also uses to set lineSpacing.
        int glyphHeight = spaceGlyph[0];
        int glyphWidth = this.glyphWidth(charCode);
        int srcX = glyphOffsets[charCode];
        g.drawRegion(font, srcX, 0, glyphWidth, glyphHeight, 0, drawX, drawY, 0);
    }

    // Setters

    public final void setLineLimit(int maxLines) {
        if (maxLines == -1) {
            lineLimit = 0;  // 0 means unlimited
        } else {
            // The cast keeps only the low 8 bits, so values above 127 wrap; -1 is mapped to 0
            // first.
            lineLimit = (byte) maxLines;
        }
    }

    public final void setMaxWidth(int w) {
        maxLineWidth = w;
    }

    public final void loadFont(byte fontId) {
        try {
            lineSpacing = (byte) (spaceGlyph[0] + 2); // Spacing derived from glyph height

            fontImage = owner.resourceLoader.loadImage("/mth.fo/mth.tf/mth.tf");

            InputStream stream = getClass().getResourceAsStream("/mth.fo/mth.tf/mth.info");
            // The file is read to its end as pairs of bytes, one short offset per glyph boundary.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b = stream.read(); b != -1; b = stream.read()) data.write(b);
            stream.close();
            byte[] buffer = data.toByteArray();

            glyphOffsets = new short[buffer.length / 2];
            for (int i = 0; i < glyphOffsets.length; i++) {
                glyphOffsets[i] = ResourceLoader.toShort(
                    buffer[0 + (i << 1)], buffer[0 + (i << 1) + 1]
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }
}
