package Belvono;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinnerView {

    private Canvas canvas; // Drawing target
    private Image spinnerImage;
    private Nafahat nafahat;
    private PersianTextRenderer titleFont;

    // Center position of the spinner on screen
    private int centerX;
    private int centerY;

    // Sweep angle of the arc (in degrees)
    private short startAngle = 0;

    // Divides the full circle into the per-frame angle increment
    private int angleStep = 5; 

    // Spinner visual parameters
    private int arcDiameter;    // Outer diameter of arc ring
    private int imageRadius;    // Half image width plus margin
    private short arcWidth = 10;

    // Arc color (RGB)
    private int red, green, blue;

    public SpinnerView(Canvas canvas, Nafahat parent, int unusedMode) {
        centerX = Settings.screenWidth / 2;
        centerY = Settings.screenHeight / 2;

        this.canvas = canvas;
        nafahat = parent;
        titleFont = parent.titrFont;
    }

    // Prepare the spinner with image and color
    public final void start(Image image, int r, int g, int b) {
        spinnerImage = image;
        // The ring radius is half the image width plus a 10 pixel margin, and the arc adds
        // arcWidth on top; the diameter is twice that.
        imageRadius = spinnerImage.getWidth() / 2 + 10;
        arcDiameter = 2 * (imageRadius + arcWidth);

        red = r;
        green = g;
        blue = b;
    }

    // Draw the spinner + message text
    public final void draw(Graphics g) {
        // Clear screen with background color
        g.setColor(Settings.backgroundColor);
        g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);

        // These are glyph codes in the font's encoding, not characters; -33 (0xDF) is the space.
        byte[] textArray = { 10, 12, -33, 54, 1, 108, -33, 2, 1, 12, 106, 60, 0, 12, 30, -33, -51, -51, -51 };


        int total = textArray.length;
        int textWidth = 0;

        // Sum widths of glyphs for display width calculation
        int currentByte;
        for (int i = 0; i < total; i++) {
        	
            if (textArray[i] >= 0) {
                currentByte = textArray[i];
            } else {
                currentByte = 256 + textArray[i];  // Convert signed byte to unsigned
            }

            // Codes 233 and up are left out of the width, which undercounts the spaces (223 is
            // still counted) compared with glyphWidth's own rules.
            if (currentByte < 233) {
                textWidth += nafahat.titrFont.glyphWidth(currentByte);
            }
        }

        // Calculate text position (centered above spinner)
        int maxWidth = textWidth;
        int startX = (Settings.screenWidth - maxWidth) / 2;
        int startY = ((Settings.screenHeight - (centerY - 40)
                       - titleFont.lineSpacing) / 2) - 50;

        // Draw the text with font renderer
        titleFont.setGraphics(g);
        // A one line limit builds no metrics here, because draw() is called without layoutLines or
        // justifyLines.
        titleFont.setLineLimit(1);
        titleFont.setText(textArray, 0, textArray.length);
        titleFont.setMaxWidth(maxWidth);
        titleFont.setOrigin(startX, startY);
        titleFont.draw();

        // Draw spinner arc (circle segment)
        g.setColor(red, green, blue);
        // The arc starts at 12 o'clock (90 degrees), and the negative extent sweeps it clockwise
        // by startAngle.
        g.fillArc(centerX - arcDiameter / 2, centerY - arcDiameter / 2,
                  arcDiameter, arcDiameter, 90, -startAngle);

        // Draw center image (on top of arc)
        g.drawImage(spinnerImage,
                    centerX - spinnerImage.getWidth() / 2,
                    centerY - spinnerImage.getHeight() / 2,
                    0);
    }

    // Advance spinner animation by one step
    public final void advance() {
        // Each step adds 360 / 5 = 72 degrees; startAngle is a short, so it keeps growing and will
        // wrap in the end.
        startAngle += 360 / angleStep;

        // Trigger canvas repaint
        canvas.repaint();
        // serviceRepaints blocks until the paint is done, so each step is shown before the caller
        // goes on.
        canvas.serviceRepaints();
    }
}
