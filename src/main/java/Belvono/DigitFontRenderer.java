/*
 * Draws numeric strings from one glyph image cut into 7x11 cells. Each character picks a column:
 * digits use columns 0–9 for style 0 or 10–19 for style 1, and the two characters in glyphMap use
 * columns 20 and 21. rowIndex picks the 11 px row. textWidth uses the same fixed 7 px advance.
 */
package Belvono;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DigitFontRenderer {
	
    // pairs of glyph slot and the character drawn with it
    private final byte[][] glyphMap = {{0x00, 0x3A}, {0x01, 0x2F}};
    private int glyphCount = 0;
    private Image glyphImage = null;

    public DigitFontRenderer(Nafahat midlet) {
        glyphImage = midlet.resourceLoader.loadImage("/content/mth.nf");
        glyphCount = glyphMap.length;
    }

    /**
     * Worked example: the digit 3 in style 1 reads column 13, so srcX is 91. A character found at
     * glyphMap slot 1 reads column 21, so srcX is 147. A style other than 0 or 1 leaves srcX at 0.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, byte digitStyle, byte rowIndex) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int srcX = 0;
            int slot = 0;
            int k;
            // A linear search of the second column of glyphMap; k stays -1 when the character is
            // not listed.
            while (true) {
                if (slot >= glyphCount) {
                    k = -1;
                    break;
                }
                if (ch == glyphMap[slot][1]) {
                    k = slot;
                    break;
                }
                slot++;
            }
            if (k == -1) {
                k = Character.digit(ch, 10);
                switch (digitStyle) {
                	
                    case 0x00:
                        srcX = k * 7;
                        break;
                        
                    case 0x01:
                        srcX = (k + 10) * 7;
                        break;
                        
                    default:
                        break;
                }
            } else {
                srcX = (k + 20) * 7;
            }

            // Characters are placed left to right 7 px apart, so the i-th one starts at x + 7*i.
            graphics.drawRegion(glyphImage, srcX, rowIndex * 11, 7, 11, Sprite.TRANS_NONE, x + i * 7, y, Graphics.TOP|Graphics.LEFT);
        }

    }

    public static int textWidth(String text) {
        return text.length() * 7;
    }
}
