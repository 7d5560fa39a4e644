/*
 * Shows a fixed byte-coded text, with the current year's digits written into it, in a full-screen
 * scrollable view that can turn between portrait and landscape. initialize must run first: it
 * stores the shared images, builds the text, sizes the TextView, loads the text, sets up
 * app.scrollBar and renders into an offscreen image. paint only copies that image and draws the
 * header, footer and two key icons over it, so every state change must call renderPage before
 * repaint. Keys drive scrolling, rotation, font switching and exit, and pointer taps and swipes
 * are turned into the same key codes.
 */
package Belvono;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CalendarPageCanvas extends Canvas
{

    /**
     * Stores only the collaborators and defaults; images, sizes and the offscreen page stay unset
     * until initialize runs, so the canvas must not be painted before that.
     */
    public CalendarPageCanvas(Nafahat app, TextView textview)
    {
        backgroundColor = 0xaddff6;
        scrollOffset = 0;
        lineCount = 0;
        landscape = false;
        this.app = app;
        textEditor = textview;
        setFullScreenMode(true);
    }

    /**
     * Portrait track starts one pixel below the header and spans the space between header and
     * footer. Visible lines are textHeight / lineHeight by integer division, e.g. 200 / 18 gives
     * 11.
     */
    private void setupPortraitScrollbar()
    {
        app.scrollBar.stopDrag();
        app.scrollBar.setTrack(0, Settings.headerHeight + 1);
        app.scrollBar.setPageSize(4, (Settings.screenHeight - (Settings.footerHeight + Settings.headerHeight)) - 1);
        app.scrollBar.setLayout(textEditor.lineCount, textHeight / textEditor.lineHeight, textEditor.lineHeight);
    }

    /**
     * In landscape the page image is rotated to fill the screen, so the track starts at the origin
     * and spans textHeight, which is the screen width here.
     */
    private void setupLandscapeScrollbar()
    {
        app.scrollBar.stopDrag();
        app.scrollBar.setTrack(0, 0);
        app.scrollBar.setPageSize(4, textHeight);
        app.scrollBar.setLayout(textEditor.lineCount, textHeight / textEditor.lineHeight, textEditor.lineHeight);
    }

    /**
     * In landscape the text is laid out in an image that renderPage later turns by 90 degrees, so
     * the wrap width comes from the vertical space (body plus footer) and the text height from the
     * screen width. The 4 pixels match the x offset that renderPage passes to setPosition.
     */
    private void configureLayout()
    {
        if(landscape)
        {
            wrapWidth = (availableHeight + Settings.footerHeight) - 4;
            textHeight = Settings.screenWidth;
        } else
        {
            wrapWidth = Settings.screenWidth - 4;
            textHeight = availableHeight;
        }
        textEditor.setHeight(textHeight);
        textEditor.setWidth(wrapWidth);
        // The old page has the wrong size after a change; renderPage builds a new one.
        offscreenImage = null;
        // The background is turned by 270 degrees here and the whole page by 90 at the end of
        // renderPage, so the two turns cancel and it ends up upright.
        if(landscape)
            backgroundImage =  ResourceLoader.transform(Settings.backgroundImage, Sprite.TRANS_ROT270);
        else
        {
            backgroundImage = Settings.backgroundImage;
        }
    }

    /**
     * Reads dataBytes and lays them out at the editor's current width, height and font, so
     * prepareData and configureLayout must already have run.
     */
    private void loadDataIntoEditor()
    {
        textEditor.setText(dataBytes, 0, dataBytes.length);
        textEditor.needsLayout = true;
        textEditor.layout();
    }

    private void renderPage()
    {
        offscreenImage = null;
        if(landscape)
            offscreenImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
        else
            offscreenImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = offscreenImage.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
        g.drawImage(backgroundImage, 0, 0, 0);
        if(landscape)
        {
            // Centres the visible lines in the text area with 12 pixels kept aside, e.g.
            // textHeight 200, lineHeight 18 and 10 visible lines give (200 - 180 - 12) / 2 = 4.
            int i = ((textHeight - textEditor.lineHeight * textEditor.visibleLines) - 12) / 2;
            textEditor.setPosition(4, i);
        } else
        {
            // In portrait paint draws the header image over the top of the page, so the text block
            // starts below it.
            int j = headerImage.getHeight();
            int k = j + ((textHeight - textEditor.lineHeight * textEditor.visibleLines) - 12) / 2;
            textEditor.setPosition(4, k);
        }
        // The scrollbar is painted before the text, and both go into the offscreen image rather
        // than the screen.
        app.scrollBar.paint(g);
        textEditor.graphics = g;
        textEditor.draw();
        // The landscape page was drawn upright at the swapped size, so it is turned here to fit
        // the screen.
        if(landscape)
            offscreenImage =  ResourceLoader.transform(offscreenImage, Sprite.TRANS_ROT90);
    }

    /**
     * Rebuilds dataBytes with the year's decimal digits in reverse order, each shifted down by 133
     * into the text's byte coding; e.g. the character '7' (55) becomes 55 - 133 = -78. The year
     * must have at least four digits, because indexes 0 to 3 are read below.
     */
    private void prepareData()
    {
        int year = app.calendar.currentYear();
        byte numberAsChars[] = Integer.toString(year).getBytes();
        // Swaps position i with length - 1 - i over the first half; with an odd length the middle
        // digit stays put.
        for(short i = 0; i < numberAsChars.length/ 2; i++)
        {
            byte numberAsChar = numberAsChars[i];
            numberAsChars[i] = numberAsChars[-1 + numberAsChars.length - i];
            numberAsChars[-1 + numberAsChars.length - i] = numberAsChar;
        }

        // Digit codes 48 to 57 become -85 to -76, which stay inside the byte range.
        for(short i = 0; i < numberAsChars.length; i++)
            numberAsChars[i] -= 133;

        // A new array is built on each call, so the digit writes below always go into the
        // unchanged text.
        dataBytes = (new byte[] {
            102, 1, 12, 2, 13, -33, 106, 13, 0, 21, 
            31, -32, 0, 32, 112, -33, 24, 66, 58, 113, 
            -33, 0, 61, -33, 24, 13, 20, -33, 0, 18, 
            62, 0, 12, -33, 5, 25, 114, 1, -33, 26, 
            32, 64, 28, -33, 15, 1, 108, -33, -76, -77, 
            -82, -84, -33, 21, 31, -33, 2, 1, 68, 11, 
            -33, -51, -33, 19, 81, 95, 1, -33, 8, 114, 
            41, -33, 10, 12, 32, 1, 18, 41, -33, 24, 
            66, 58, 113, -33, 29, 1, 30, -33, 10, 32, 
            107, 13, -33, 2, 113, -33, 15, 1, 32, 41, 
            -33, 29, 1, 30, -33, 59, 32, 109, -33, 21, 
            13, 0, 8, 88, 113, -33, 24, 22, 1, 32, 
            33, 11, -51, -32, -99, -97, -109, -51, -111, -104, 
            -103, -100, -103, -110, -97, -99, -51, -89, -89, -89, 
            -32, -94, -103, -51, -98, -107, -99, -111, -93, -92, 
            -111, -87, -111, -108, -107, -104, -51, -89, -89, -89
        });
        // the encoded digits are placed into the text at offsets 48..51
        dataBytes[48] = numberAsChars[0];
        dataBytes[49] = numberAsChars[1];
        dataBytes[50] = numberAsChars[2];
        dataBytes[51] = numberAsChars[3];
    }

    /**
     * The header is drawn only in portrait, because the rotated landscape page covers the whole
     * screen. The icons are centred in the footer, e.g. footerHeight 30 and an icon 20 high gives
     * a 5 pixel inset.
     */
    protected final void paint(Graphics g)
    {
        g.drawImage(offscreenImage, 0, 0, 0);
        if(!landscape)
            g.drawImage(headerImage, 0, 0, 0);
        g.drawImage(bottomBar, 0, Settings.screenHeight - Settings.footerHeight, 0);
        int i = (Settings.screenHeight - Settings.footerHeight) + ((Settings.footerHeight - leftArrow.getHeight()) / 2);
        g.drawImage(leftArrow, 0, i, 0);
        // Right-aligns the second icon against footerWidth rather than the screen width.
        int j = Settings.footerWidth - rightArrow.getWidth();
        g.drawImage(rightArrow, j, i, 0);
    }

    /**
     * Code -6 releases the image references and exits through app; the other codes are handled
     * below, and unknown codes do nothing.
     */
    protected final void keyPressed(int i)
    {
        if(i == -6)
        {
            offscreenImage = null;
            leftArrow = null;
            bottomBar = null;
            headerImage = null;
            app.exit();
            return;
        }
        // Rotation: the current line is read before relayout changes the numbering. Then, in this
        // order, the layout is resized, the text rebuilt and reflowed, and the scrollbar set up
        // for the new orientation. Last, the saved line goes to app.resourceLoader.restorePosition
        // and the scrollbar is synced to the editor's topLine before re-rendering.
        if(i == -7)
        {
            int j = textEditor.currentLine();
            landscape = !landscape;
            configureLayout();
            prepareData();
            loadDataIntoEditor();
            if(landscape)
                setupLandscapeScrollbar();
            else
                setupPortraitScrollbar();
            app.resourceLoader.restorePosition(j);
            app.scrollBar.scrollTo(textEditor.topLine);
            renderPage();
            repaint();
            return;
        }
        // Code -5 is accepted and ignored, so a centre tap does nothing here.
        if(i == -5)
            return;
        // Codes -2 and -1 scroll only in portrait and -3 and -4 only in landscape, so the keys
        // that scroll are the ones whose direction lines up with the rotated text.
        if(i == -2)
        {
            if(!landscape)
                scrollBackward();
            return;
        }
        if(i == -1)
        {
            if(!landscape)
                scrollForward();
            return;
        }
        if(i == -3)
        {
            if(landscape)
                scrollBackward();
            return;
        }
        if(i == -4)
        {
            if(landscape)
                scrollForward();
            return;
        }
        // 42 is the '*' key code; it changes only the font size, so it repeats the rotation
        // sequence without flipping landscape or calling configureLayout.
        if(i == 42)
        {
            int k = textEditor.currentLine();
            textEditor.switchFontSize();
            prepareData();
            loadDataIntoEditor();
            if(landscape)
                setupLandscapeScrollbar();
            else
                setupPortraitScrollbar();
            app.resourceLoader.restorePosition(k);
            app.scrollBar.scrollTo(textEditor.topLine);
            renderPage();
            repaint();
        }
    }

    /**
     * Pointer events only feed app.pointerManager; gestures are read back on release and drag.
     */
    protected final void pointerPressed(int i, int j)
    {
        app.pointerManager.onPressed(i, j);
    }

    /**
     * Taps in the bottom-left, bottom-centre and bottom-right areas act as keys -6, -5 and -7,
     * that is exit, nothing, and rotate.
     */
    protected final void pointerReleased(int i, int j)
    {
        app.pointerManager.onReleased(i, j);
        switch(app.pointerManager.detectGesture())
        {
        case PointerTracker.GESTURE_TAP_BOTTOM_LEFT:
            keyPressed(-6);
            break;

        case PointerTracker.GESTURE_TAP_BOTTOM_CENTER:
            keyPressed(-5);
            break;

        case PointerTracker.GESTURE_TAP_BOTTOM_RIGHT:
            keyPressed(-7);
            break;
        }
    }

    /**
     * Swipes become the four direction codes, so dragging scrolls exactly as the keys do, under
     * the same orientation rules.
     */
    protected final void pointerDragged(int i, int j)
    {
        app.pointerManager.onDragged(i, j);
        switch(app.pointerManager.detectGesture())
        {
        case PointerTracker.GESTURE_SWIPE_DOWN:
            keyPressed(-2);
            break;

        case PointerTracker.GESTURE_SWIPE_RIGHT:
            keyPressed(-4);
            break;

        case PointerTracker.GESTURE_SWIPE_UP:
            keyPressed(-1);
            break;

        case PointerTracker.GESTURE_SWIPE_LEFT:
            keyPressed(-3);
            break;
        }
    }

    /**
     * Holding any key repeats its action, including rotation and font switching.
     */
    protected final void keyRepeated(int i)
    {
        keyPressed(i);
    }

    /**
     * Used for code -1 in portrait and -4 in landscape; it pairs textEditor.scrollBack with
     * scrollBar.scrollUp. The page is re-rendered because paint only copies the offscreen image.
     */
    private void scrollForward()
    {
        textEditor.scrollBack();
        app.scrollBar.scrollUp();
        renderPage();
        repaint();
    }

    /**
     * Used for code -2 in portrait and -3 in landscape, as the counterpart of scrollForward.
     */
    private void scrollBackward()
    {
        textEditor.scrollForward();
        app.scrollBar.scrollDown();
        renderPage();
        repaint();
    }

    public final void initialize()
    {
        app.scrollBar.scrollTo(0);
        bottomBar = app.calendar.footerImage;
        headerImage = app.calendar.headerImage;
        leftArrow = app.calendar.backKeyImage;
        rightArrow = app.calendar.rotateKeyImage;
        backgroundImage = Settings.backgroundImage;
        // availableHeight is the body between header and footer; it must be set before
        // configureLayout, which reads it.
        availableHeight = (Settings.screenHeight - Settings.headerHeight) - Settings.footerHeight;
        prepareData();
        configureLayout();
        loadDataIntoEditor();
        setupPortraitScrollbar();
        renderPage();
    }

    /**
     * Holds the shared scrollBar, calendar images, resourceLoader and pointerManager used
     * throughout.
     */
    private Nafahat app;
    private TextView textEditor;
    private Image headerImage;
    private Image bottomBar;
    private Image leftArrow;
    private Image rightArrow;
    private Image offscreenImage;
    private Image backgroundImage;
    private int backgroundColor;
    /**
     * Text bytes rebuilt by prepareData on every relayout and fed to the editor.
     */
    private byte dataBytes[];
    private short scrollOffset;
    private int lineCount;
    /**
     * Orientation flag; toggled only by key -7, which can come from a bottom-right tap.
     */
    private boolean landscape;
    /**
     * Height between header and footer, fixed once by initialize.
     */
    private int availableHeight;
    /**
     * Line wrap width given to the editor; depends on orientation.
     */
    private int wrapWidth;
    /**
     * Height of the text area; also the scrollbar page size in landscape.
     */
    private int textHeight;
}
