/*
 * Screen for entering or editing the text of one note with multi-tap digit keys, then saving it to
 * app.calendar.eventList. A digit key shows a row of candidate characters from
 * Settings.keypadCodes or alternateKeypadCodes. Pressing the same key again moves the selection,
 * while another digit inserts the selected candidate, and each press restarts a one-second
 * HideMapTask timer. Edits go into textBuffer and are copied to textBytes with one extra trailing
 * byte, and layoutText shows only the tail that fits the one-line input box. A 500 ms BlinkMapTask
 * runs while the screen is shown, and the static helpers at the end read and change this private
 * state from outside the instance.
 */
package Belvono;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventEditCanvas extends Canvas
{

    /**
     * newNote picks addItem or updateItem on save and the order of the header title and icon;
     * rightMargin shifts both header images left. inputTop is headerHeight + 25, which puts the
     * 30-pixel input box just below the day-name band.
     */
    public EventEditCanvas(Nafahat app, boolean newNote, TextView textView, Image iconImage, byte rightMargin)
    {
        offscreenFillColor = 0xaddff6;
        highlighted = false;
        refreshTimer = null;
        refreshTask = null;
        needsCursorDraw = false;
        textBytes = null;
        mapVisible = false;
        pendingKey = 0x7fffffff;
        alphabetMode = Settings.keypadLayout;
        selectedIndex = 0;
        caretPosition = 0;
        textBuffer = null;
        needsLayout = false;
        mapTimer = null;
        lastLineWidth = 0;
        inputBgColor = 0xaddff6;
        activeCellColor = 0x3299b9;
        cellFillColor = 0x6fc0dd;
        gridLineColor = 0x106681;
        returningToCalendar = false;
        this.app = app;
        this.newNote = newNote;
        textEditor = textView;
        textBuffer = new StringBuffer();
        lineBreaker = new TextReshaper();
        inputWidth = Settings.screenWidth - 10;
        inputTop = 15 + Settings.headerHeight + 10;
        this.iconImage = iconImage;
        this.rightMargin = rightMargin;
        setFullScreenMode(true);
    }

    /**
     * Draws straight to the screen on each call: the page, the header (held in backgroundImage), a
     * 60-pixel white band with the day name, the input box, and the footer icons. After that come
     * the caret, the text and the candidate row when their flags are set.
     */
    public final void paint(Graphics g)
    {
        g.drawImage(offscreenImage, 0, 0, 0);
        g.drawImage(backgroundImage, 0, 0, 0);
        if(newNote)
        {
            g.drawImage(iconImage, -5 + (Settings.headerWidth - iconImage.getWidth()) - rightMargin, 5, 0);
            g.drawImage(titleImage, (5 + (Settings.headerWidth - iconImage.getWidth()) - titleImage.getWidth()) - rightMargin, 7, 0);
        } else
        {
            g.drawImage(titleImage, Settings.headerWidth - titleImage.getWidth() - 5, 5, 0);
            g.drawImage(iconImage, -3 + (Settings.headerWidth - iconImage.getWidth()) - titleImage.getWidth() - rightMargin, 5, 0);
        }
        g.setColor(0xffffff);
        g.fillRect(0, Settings.headerHeight, Settings.screenWidth, 60);
        g.drawImage(dayNameImage, (Settings.screenWidth - dayNameImage.getWidth()) - 5, 5 + Settings.headerHeight, 0);
        g.setColor(inputBgColor);
        g.fillRect(5, inputTop, inputWidth, 30);
        g.drawImage(bottomBar, 0, Settings.screenHeight - Settings.footerHeight, 0);
        int i = (Settings.screenHeight - Settings.footerHeight) + ((Settings.footerHeight - leftArrow.getHeight()) / 2);
        g.drawImage(leftArrow, 5, i, 0);
        g.drawImage(rightArrow, (Settings.screenWidth - rightArrow.getWidth()) - 5, i, 0);
        if(needsCursorDraw)
        {
            // The caret sits at the left end of the last laid-out line, e.g. inputWidth 230 and
            // lastLineWidth 50 give x = 5 + 230 - 50 = 185. It is drawn black when highlighted,
            // otherwise in the box colour, which hides it.
            int j = (5 + inputWidth) - lastLineWidth;
            g.setStrokeStyle(0);
            if(highlighted)
                g.setColor(0);
            else
                g.setColor(inputBgColor);
            g.drawLine(j, inputTop + 1, j, inputTop + 30 - 2);
            // Cleared so that a later repaint draws no caret unless requestCursorDraw is called
            // again.
            needsCursorDraw = false;
        }
        // needsLayout becomes true on the first layoutText and is not cleared here, so the text is
        // drawn on every paint after that.
        if(needsLayout)
        {
            textEditor.graphics = g;
            textEditor.draw();
        }
        if(mapVisible)
        {
            // row of candidate characters for the pressed digit key
            byte key = (byte)(pendingKey - 48);
            int inset = 0;
            int code = 0;
            // Centres the row of cells, e.g. screenWidth 240 gives rowWidth 231; 4 candidates with
            // cell size 18 + 2 = 20 give rowLeft (231 - 80) / 2 = 75.
            short rowWidth = (short)(Settings.screenWidth - 5);
            short bodyHeight = (short)((Settings.screenHeight - Settings.footerHeight) - Settings.headerHeight);
            int count = getSymbolCount(key);
            int cellSize = textEditor.cellSizes[Settings.fontSizeIndex];
            rowWidth = (short)(rowWidth - 4);
            cellSize += 2;
            int rowLeft = (rowWidth - count * cellSize) / 2;
            int rowTop = (bodyHeight / 3) + 35;
            int cell = count - 1;
            // Cells are drawn from right to left, so index count - cell - 1 puts candidate 0 in the
            // rightmost cell.
            while(cell >= 0) 
            {
                // For an alphabetMode other than 0 or 1 getSymbolCount returns 0, so this loop
                // never runs.
                switch(alphabetMode)
                {
                case 0:
                    inset = cellSize - textEditor.glyphWidth(Settings.keypadCodes[key][count - cell - 1]);
                    break;

                case 1:
                    inset = cellSize - textEditor.glyphWidth(Settings.alternateKeypadCodes[key][count - cell - 1]);
                    break;
                default:
                    break;
                }
                // inset is half the spare space in the cell, so the glyph is centred horizontally.
                inset /= 2;
                // Only the cell of the candidate that a commit would insert gets the active
                // colour.
                if(count - cell - 1 == selectedIndex)
                    g.setColor(activeCellColor);
                else
                    g.setColor(cellFillColor);
                g.fillRect(rowLeft + cell * cellSize, rowTop, cellSize, cellSize);
                g.setColor(gridLineColor);
                g.drawRect(rowLeft + cell * cellSize, rowTop, cellSize, cellSize);
                switch(alphabetMode)
                {
                case 0:
                    code = Settings.keypadCodes[key][count - cell - 1];
                    break;

                case 1:
                    code = Settings.alternateKeypadCodes[key][count - cell - 1];
                    break;

                default:
                    break;
                }
                // Bytes above 127 come out negative; adding 256 maps them to 128..255 so they can
                // index the glyph tables.
                if(code < 0)
                    code += 256;
                // Cuts the glyph out of the shared font strip at its offset and draws it centred
                // in the cell, 6 pixels above the cell's top edge.
                g.drawRegion(textEditor.fontImage, textEditor.glyphOffsets[code], 0, textEditor.glyphWidth(code), textEditor.glyphHeights[Settings.fontSizeIndex], 0, rowLeft + cell * cellSize + inset, rowTop - 6, 0);
                cell--;
            }

        }
    }

    /**
     * Number of candidates for a digit in the current alphabet; 0 for an unknown mode.
     */
    private int getSymbolCount(byte key)
    {
        int count = 0;
        switch(alphabetMode)
        {
        case 0:
            count = Settings.keypadCodes[key].length;
            break;

        case 1:
            count = Settings.alternateKeypadCodes[key].length;
            break;
        default:
        	break;
        }
        return count;
    }

    /**
     * Each char is narrowed to its low 8 bits, and the array gets one extra trailing byte left at
     * 0, e.g. a 2-char buffer gives 3 bytes. setText expects the same trailing byte on input.
     */
    private byte[] toByteArray()
    {
        int length = textBuffer.length();
        byte bytes[] = new byte[length + 1];
        for(int i = 0; i < length; i++)
            bytes[i] = (byte)textBuffer.charAt(i);

        return bytes;
    }

    /**
     * Lays out only the tail of the text that fits in the input box and records its width for the
     * caret; the text is drawn later by paint.
     */
    private void layoutText()
    {
        int start = 0;
        if(textBuffer != null && textBuffer.length() > 0)
        {
            int end = textBuffer.length();
            int k = 0;
            short width = 0;
            lineBreaker.reshape(textBytes, end);
            // find the first position from which the tail still fits into the input box
            for(k = end; k > 0; k--)
            {
                // Grows the tail one byte at a time until it overflows, e.g. five 10-pixel glyphs
                // in a 35-pixel box: the tails from 4, 3 and 2 measure 10, 20 and 30, and the tail
                // from 1 measures 40. That gives start = 2 with width 30.
                width = app.resourceLoader.stringWidth(textBytes, k - 1, end);
                if(width > inputWidth)
                {
                    width = app.resourceLoader.stringWidth(textBytes, k, end);
                    start = k;
                    break;
                }
            }

            // If everything fits, the loop ends without a break, start stays 0 and width keeps the
            // width of the whole text.
            lastLineWidth = width;
            textEditor.setText(textBytes, start, end);
            textEditor.layout();
            // Centres the line in the 30-pixel box, e.g. lineHeight 14 gives an offset of (30 -
            // 24) / 2 = 3.
            textEditor.setPosition(5, inputTop + (30 - (textEditor.lineHeight + 10)) / 2);
        } else
        {
            // With no text the caret falls on the right edge of the box, at 5 + inputWidth.
            lastLineWidth = 0;
            textEditor.setText(textBytes, 0, 0);
            textEditor.layout();
        }
        needsLayout = true;
        repaint();
    }

    /**
     * Inserts the candidate at selectedIndex for the given key code. Caret positions above 1023
     * are ignored, which caps the text length. caretPosition is advanced by one whatever caret was
     * passed.
     */
    private void insertCharAt(int keyCode, int caret)
    {
        byte key = (byte)(keyCode - 48);
        char c = ' ';
        if(caret > 0x3ff)
            return;
        switch(alphabetMode)
        {
        case 0:
            c = (char)Settings.keypadCodes[key][selectedIndex];
            break;

        case 1:
            c = (char)Settings.alternateKeypadCodes[key][selectedIndex];
            break;
        default:
        	break;
        }
        // The byte copy is rebuilt from the buffer after each edit, so layoutText and saving
        // always see the current text.
        textBuffer.insert(caret, c);
        textBytes = null;
        textBytes = toByteArray();
        layoutText();
        caretPosition++;
    }

    /**
     * The last byte of text is treated as a terminator and not copied. The chars go in front of
     * whatever the buffer already holds, and the caret ends up after all of them.
     */
    public final void setText(byte text[])
    {
        char chars[] = new char[text.length - 1];
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)text[i];

        textBuffer.insert(0, chars);
        textBytes = text;
        caretPosition = textBuffer.length();
        layoutText();
    }

    /**
     * Each show rebuilds the page image and fetches the title, day-name and footer images, with
     * the title chosen by newNote. A new BlinkMapTask is created because a java.util.TimerTask can
     * be scheduled only once.
     */
    protected final void showNotify()
    {
        offscreenImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = offscreenImage.getGraphics();
        g.setColor(offscreenFillColor);
        g.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
        g.drawImage(Settings.backgroundImage, 0, 0, 0);

        if(newNote)
            titleImage = app.resourceLoader.loadImage("/content/mth.nn");
        else
            titleImage = app.resourceLoader.loadImage("/content/mth.en");
        dayNameImage = app.resourceLoader.loadImage("/content/mth.su");
        bottomBar = app.calendar.footerImage;
        backgroundImage = app.calendar.headerImage;
        leftArrow = app.calendar.backKeyImage;
        rightArrow = app.calendar.selectKeyIcon;
        textEditor.setWidth(Settings.screenWidth - 10);
        textEditor.setAlign((byte)1);
        refreshTask = new BlinkMapTask(this);
        // On a resume after a system dialog the last show's blink timer is stopped, and its hide
        // timer is kept with any pending candidate.
        if(refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        if(mapTimer == null)
            mapTimer = new Timer();
        // The first blink runs after 500 ms and then again every 500 ms.
        refreshTimer.schedule(refreshTask, 500L, 500L);
    }

    /**
     * Runs when the screen is hidden. It tears down only when the screen is left through back or a
     * successful save; other hides keep the text, caret and timers.
     */
    protected final void hideNotify()
    {
        if(!returningToCalendar)
            return;
        offscreenImage = null;
        leftArrow = null;
        rightArrow = null;
        iconImage = null;
        bottomBar = null;
        backgroundImage = null;
        lineBreaker = null;
        textBuffer = null;
        textBytes = null;
        caretPosition = 0;
        refreshTask.cancel();
        refreshTimer.cancel();
        if(mapTimer != null)
        {
            // The reference is dropped so that the next showNotify creates a new timer.
            mapTimer = null;
        }
        returningToCalendar = false;
    }

    /**
     * Digit codes 48 to 57 give key 0 to 9. Other codes give values outside that range and skip
     * the multi-tap branch.
     */
    protected final void keyPressed(int keyCode)
    {
        byte key = (byte)(keyCode - 48);
        // Back discards the edit. The flag is set before setCurrent so that hideNotify tears the
        // screen down.
        if(keyCode == -6)
        {
            returningToCalendar = true;
            app.display.setCurrent(app.calendar.eventList);
            return;
        }
        // -7 and -5 save, committing a candidate still on show first; a text of only the
        // terminator byte is not saved and the screen stays open.
        if(keyCode == -7 || keyCode == -5)
        {
            if(mapVisible)
            {
                // The pending hide is cancelled first so that it cannot run again after the
                // candidate is committed here.
                mapTimer.cancel();
                new HideMapTask(this).run();
            }
            if(textBytes != null && textBytes.length > 1)
            {
                boolean ok;
                if(newNote)
                {
                    System.out.println("NEW SAVED");
                    ok = app.calendar.eventList.addItem(textBytes);
                } else
                {
                    System.out.println("UPDATED");
                    ok = app.calendar.eventList.updateItem(textBytes);
                }
                if(ok)
                {
                    returningToCalendar = true;
                    app.display.setCurrent(app.calendar.eventList);
                } else
                    System.out.println("ERROR IN RECORDEING DATA!!!");
            }
            return;
        }
        // Deletes the char before the caret, if there is one. A candidate still on show is
        // dropped, not inserted.
        if(keyCode == -8)
        {
            mapVisible = false;
            if(caretPosition != 0)
            {
                textBuffer.deleteCharAt(caretPosition - 1);
                textBytes = null;
                textBytes = toByteArray();
                layoutText();
                caretPosition--;
            }
            selectedIndex = 0;
            pendingKey = 0x7fffffff;
            return;
        }
        // '*' switches the font and relays out. Its key value is -6, so the digit branch below is
        // skipped.
        if(keyCode == 42)
        {
            textEditor.switchFontSize();
            layoutText();
            repaint();
        }
        if(key >= 0 && key <= 9)
        {
            if(mapVisible)
            {
                if(pendingKey == keyCode)
                {
                    int count = getSymbolCount(key);
                    // Cycles through the candidates, e.g. with 3 candidates the selection goes 0,
                    // 1, 2, 0.
                    selectedIndex = selectedIndex >= count - 1 ? 0 : selectedIndex + 1;
                } else
                {
                System.out.println((new StringBuffer("HIDE MAP:")).append(mapVisible).toString());
                // A different digit commits the previous key's selected candidate at the caret,
                // then starts over on the new key.
                insertCharAt(pendingKey, caretPosition);
                selectedIndex = 0;
                pendingKey = keyCode;
            }
            } else
            {
                selectedIndex = 0;
                pendingKey = keyCode;
            }
            // A cancelled java.util.Timer cannot schedule again, so it is replaced on every digit
            // press; this restarts the one-second window. mapTimer must not be null here, which
            // showNotify ensures.
            mapTimer.cancel();
            mapTimer = null;
            mapTimer = new Timer();
            mapTimer.schedule(new HideMapTask(this), 1000L);
            mapVisible = true; 
            System.out.println((new StringBuffer("DRAW MAP:")).append(mapVisible).toString());
            repaint();
        }
    }

    /**
     * Empty, so releasing a key does nothing.
     */
    protected final void keyReleased(int keyCode)
    {
    }

    /**
     * Empty, so holding a digit does not cycle candidates.
     */
    protected final void keyRepeated(int keyCode)
    {
    } 

    protected final void pointerPressed(int x, int y)
    {
        app.pointerManager.onPressed(x, y);
    }

    /**
     * Bottom taps act as back (-6) or save (-5, -7).
     */
    protected final void pointerReleased(int x, int y)
    {
        app.pointerManager.onReleased(x, y);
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
     * Swipes produce codes -1 to -4. keyPressed here has no branch for them, so they do nothing.
     */
    protected final void pointerDragged(int x, int y)
    {
        app.pointerManager.onDragged(x, y);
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
     * The visible argument is ignored; the flag is always cleared and false returned.
     */
    static boolean clearMapVisible(EventEditCanvas canvas, boolean visible)
    {
        canvas.mapVisible = false;
        return false;
    }

    static boolean isMapVisible(EventEditCanvas canvas)
    {
        return canvas.mapVisible;
    }

    static int getPendingKey(EventEditCanvas canvas)
    {
        return canvas.pendingKey;
    }

    static int getCaretPosition(EventEditCanvas canvas)
    {
        return canvas.caretPosition;
    }

    /**
     * Forwards to the private insert, which also advances caretPosition.
     */
    static void insertCharAt(EventEditCanvas canvas, int i, int j)
    {
        canvas.insertCharAt(i, j);
    }

    /**
     * The index argument is ignored; the selection always goes back to the first candidate.
     */
    static int resetSelectedIndex(EventEditCanvas canvas, int index)
    {
        canvas.selectedIndex = 0;
        return 0;
    }

    static boolean setHighlighted(EventEditCanvas canvas, boolean highlighted)
    {
        canvas.highlighted = highlighted;
        return highlighted;
    }

    static boolean isHighlighted(EventEditCanvas canvas)
    {
        return canvas.highlighted;
    }

    /**
     * The draw argument is ignored; it always asks the next paint to draw the caret.
     */
    static boolean requestCursorDraw(EventEditCanvas canvas, boolean draw)
    {
        canvas.needsCursorDraw = true;
        return true;
    }

    private Nafahat app;
    /**
     * Holds the calendar's header image, which paint draws at the top.
     */
    private Image backgroundImage;
    private Image bottomBar;
    private Image leftArrow;
    private Image rightArrow;
    private Image iconImage;
    private Image titleImage;
    private Image dayNameImage;
    private Image offscreenImage;
    private int offscreenFillColor;
    private boolean newNote;
    private boolean highlighted;
    private TextView textEditor;
    private Timer refreshTimer;
    private BlinkMapTask refreshTask;
    private boolean needsCursorDraw;
    /**
     * Current text with one trailing extra byte, or null before any edit and after teardown.
     */
    private byte textBytes[];
    private boolean mapVisible;
    /**
     * Digit key code whose candidates are on show; Integer.MAX_VALUE when none is pending.
     */
    private int pendingKey;
    private byte alphabetMode;
    /**
     * Index of the highlighted candidate for pendingKey.
     */
    private int selectedIndex;
    /**
     * Insert position in textBuffer, from 0 to its length.
     */
    private int caretPosition;
    private StringBuffer textBuffer;
    private TextReshaper lineBreaker;
    private boolean needsLayout;
    private Timer mapTimer;
    /**
     * Pixel width of the visible tail of the text, used to place the caret.
     */
    private int lastLineWidth;
    private byte rightMargin;
    private int inputTop;
    private int inputWidth;
    private int inputBgColor;
    private int activeCellColor;
    private int cellFillColor;
    private int gridLineColor;
    /**
     * Set before leaving the screen so that hideNotify releases resources.
     */
    private boolean returningToCalendar;
}
