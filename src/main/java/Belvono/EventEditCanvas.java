package Belvono;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventEditCanvas extends Canvas
{

    public EventEditCanvas(Nafahat app, boolean flag, TextView textview, Image image, byte byte0)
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
        persianMode = flag;
        textEditor = textview;
        textBuffer = new StringBuffer();
        lineBreaker = new TextReshaper();
        inputWidth = Settings.screenWidth - 10;
        inputTop = 15 + Settings.headerHeight + 10;
        yearImage = image;
        rightMargin = byte0;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g)
    {
        g.drawImage(offscreenImage, 0, 0, 0);
        g.drawImage(backgroundImage, 0, 0, 0);
        if(persianMode)
        {
            g.drawImage(yearImage, -5 + (Settings.headerWidth - yearImage.getWidth()) - rightMargin, 5, 0);
            g.drawImage(monthImage, (5 + (Settings.headerWidth - yearImage.getWidth()) - monthImage.getWidth()) - rightMargin, 7, 0);
        } else
        {
            g.drawImage(monthImage, Settings.headerWidth - monthImage.getWidth() - 5, 5, 0);
            g.drawImage(yearImage, -3 + (Settings.headerWidth - yearImage.getWidth()) - monthImage.getWidth() - rightMargin, 5, 0);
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
            // The caret sits at the left end of the visible text, because the text is drawn flush
            // right in the input box.
            int j = (5 + inputWidth) - lastLineWidth;
            g.setStrokeStyle(0);
            if(highlighted)
                g.setColor(0);
            else
                g.setColor(inputBgColor);
            // The caret is drawn in the box colour when not highlighted, so successive blink ticks
            // alternately show and erase it.
            g.drawLine(j, inputTop + 1, j, inputTop + 30 - 2);
            // The caret is drawn only once per request and waits for the next blink tick to be
            // drawn again.
            needsCursorDraw = false;
        }
        if(needsLayout)
        {
            textEditor.graphics = g;
            textEditor.draw();
        }
        if(mapVisible)
        {
            // row of candidate characters for the pressed digit key
            byte byte0 = (byte)(pendingKey - 48);
            int k = 0;
            int l = 0;
            short word0 = (short)(Settings.screenWidth - 5);
            short word4 = (short)((Settings.screenHeight - Settings.footerHeight) - Settings.headerHeight);
            int i1 = getSymbolCount(byte0);
            int j1 = textEditor.cellSizes[Settings.fontSizeIndex];
            word0 = (short)(word0 - 4);
            j1 += 2;
            // Left edge that centres the row: with width 240, usable width 231, 5 candidates and
            // cell 22 give (231 - 110) / 2 = 60.
            int k1 = (word0 - i1 * j1) / 2;
            int l1 = (word4 / 3) + 35;
            int i2 = i1 - 1;
            // Cells are drawn from right to left, so index i1 - i2 - 1 puts candidate 0 in the
            // rightmost cell.
            while(i2 >= 0) 
            {
                switch(alphabetMode)
                {
                case 0: // '\0'
                    k = j1 - textEditor.glyphWidth(Settings.keypadCodes[byte0][i1 - i2 - 1]);
                    break;

                case 1: // '\001'
                    k = j1 - textEditor.glyphWidth(Settings.alternateKeypadCodes[byte0][i1 - i2 - 1]);
                    break;
                default:
                    break;
                }
                // k is half the spare space in the cell, so the glyph is centred horizontally.
                k /= 2;
                if(i1 - i2 - 1 == selectedIndex)
                    g.setColor(activeCellColor);
                else
                    g.setColor(cellFillColor);
                g.fillRect(k1 + i2 * j1, l1, j1, j1);
                g.setColor(gridLineColor);
                g.drawRect(k1 + i2 * j1, l1, j1, j1);
                switch(alphabetMode)
                {
                case 0: // '\0'
                    l = Settings.keypadCodes[byte0][i1 - i2 - 1];
                    break;

                case 1: // '\001'
                    l = Settings.alternateKeypadCodes[byte0][i1 - i2 - 1];
                    break;

                default:
                    break;
                }
                // Codes above 127 come back negative from the byte table; adding 256 turns them
                // into a glyph index from 0 to 255.
                if(l < 0)
                    l += 256;
                g.drawRegion(textEditor.fontImage, textEditor.glyphOffsets[l], 0, textEditor.glyphWidth(l), textEditor.glyphHeights[Settings.fontSizeIndex], 0, k1 + i2 * j1 + k, l1 - 6, 0);
                i2--;
            }

        }
    }

    private int getSymbolCount(byte byte0)
    {
        int count = 0;
        switch(alphabetMode)
        {
        case 0: // '\0'
            count = Settings.keypadCodes[byte0].length;
            break;

        case 1: // '\001'
            count = Settings.alternateKeypadCodes[byte0].length;
            break;
        default:
        	break;
        }
        return count;
    }

    /**
     * The extra trailing byte stays zero and ends the text; setText relies on it by dropping the
     * last byte.
     */
    private byte[] toByteArray()
    {
        int i = textBuffer.length();
        byte abyte0[] = new byte[i + 1];
        for(int j = 0; j < i; j++)
            abyte0[j] = (byte)textBuffer.charAt(j);

        return abyte0;
    }

    private void layoutText()
    {
        int i = 0;
        if(textBuffer != null && textBuffer.length() > 0)
        {
            int j = textBuffer.length();
            int k = 0;
            short word0 = 0;
            lineBreaker.reshape(textBytes, j);
            // find the first position from which the tail still fits into the input box
            for(k = j; k > 0; k--)
            {
                word0 = app.resourceLoader.stringWidth(textBytes, k - 1, j);
                if(word0 > inputWidth)
                {
                    word0 = app.resourceLoader.stringWidth(textBytes, k, j);
                    i = k;
                    break;
                }
            }

            // If everything fits, the loop ends without a break, i stays 0 and word0 keeps the
            // width of the whole text.
            lastLineWidth = word0;
            textEditor.setText(textBytes, i, j);
            textEditor.layout();
            textEditor.setPosition(5, inputTop + (30 - (textEditor.lineHeight + 10)) / 2);
        } else
        {
            lastLineWidth = 0;
            textEditor.setText(textBytes, 0, 0);
            textEditor.layout();
        }
        needsLayout = true;
        repaint();
    }

    private void insertCharAt(int i, int j)
    {
        byte byte0 = (byte)(i - 48);
        char c = ' ';
        // Insertion stops at caret 1023 so the text cannot grow past about 1024 bytes.
        if(j > 0x3ff)
            return;
        switch(alphabetMode)
        {
        case 0: // '\0'
            c = (char)Settings.keypadCodes[byte0][selectedIndex];
            break;

        case 1: // '\001'
            c = (char)Settings.alternateKeypadCodes[byte0][selectedIndex];
            break;
        default:
        	break;
        }
        textBuffer.insert(j, c);
        // The byte copy is rebuilt after every edit so the layout and save paths see the current
        // text.
        textBytes = null;
        textBytes = toByteArray();
        layoutText();
        caretPosition++;
    }

    public final void setText(byte text[])
    {
        // The last input byte is treated as a terminator and skipped; the array must hold at least
        // one byte.
        char chars[] = new char[text.length - 1];
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)text[i];

        textBuffer.insert(0, chars);
        textBytes = text;
        // After loading, the caret is placed after the last character.
        caretPosition = textBuffer.length();
        layoutText();
    }

    protected final void showNotify()
    {
        offscreenImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = offscreenImage.getGraphics();
        g.setColor(offscreenFillColor);
        g.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
        g.drawImage(Settings.backgroundImage, 0, 0, 0);

        if(persianMode)
            monthImage = app.resourceLoader.loadImage("/content/mth.nn");
        else
            monthImage = app.resourceLoader.loadImage("/content/mth.en");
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
        refreshTimer.schedule(refreshTask, 500L, 500L);
    }

    protected final void hideNotify()
    {
        // Resources are released only when leaving with the back key; other hides, such as a
        // system dialog, keep state so the screen can resume.
        if(!returningToCalendar)
            return;
        offscreenImage = null;
        leftArrow = null;
        rightArrow = null;
        yearImage = null;
        bottomBar = null;
        backgroundImage = null;
        lineBreaker = null;
        textBuffer = null;
        textBytes = null;
        caretPosition = 0;
        // refreshTask and refreshTimer are created in showNotify, so this assumes the screen was
        // shown at least once.
        refreshTask.cancel();
        refreshTimer.cancel();
        if(mapTimer != null)
        {
            mapTimer = null;
        }
        returningToCalendar = false;
    }

    protected final void keyPressed(int i)
    {
        int j = i;
        byte byte0 = (byte)(i - 48);
        // -6 is the left soft key: it leaves without saving.
        if(i == -6)
        {
            returningToCalendar = true;
            app.display.setCurrent(app.calendar.eventList);
            return;
        }
        // -7 and -5 save, committing a candidate still on show first; a text of only the
        // terminator byte is not saved and the screen stays open.
        if(i == -7 || i == -5)
        {
            if(mapVisible)
            {
                mapTimer.cancel();
                new HideMapTask(this).run();
            }
            if(textBytes != null && textBytes.length > 1)
            {
                boolean ok;
                if(persianMode)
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
        // -8 deletes the character before the caret and drops any pending candidate.
        if(i == -8)
        {
            int k = 0;
            mapVisible = false;
            if(caretPosition != 0)
            {
                k += caretPosition;
                textBuffer.deleteCharAt(k - 1);
                textBytes = null;
                textBytes = toByteArray();
                layoutText();
                caretPosition--;
            }
            selectedIndex = 0;
            pendingKey = 0x7fffffff;
            return;
        }
        if(i == 42)
        {
            textEditor.switchFontSize();
            layoutText();
            repaint();
        }
        if(byte0 >= 0 && byte0 <= 9)
        {
            if(mapVisible)
            {
                // Pressing the same digit again cycles to the next candidate and wraps to the
                // first after the last.
                if(pendingKey == i)
                {
                	int  i1 = getSymbolCount(byte0);
                    selectedIndex = selectedIndex >= i1 - 1 ? 0 : selectedIndex + 1;
                } else
                {
                System.out.println((new StringBuffer("HIDE MAP:")).append(mapVisible).toString());
                // A different digit commits the candidate from the previous key before starting
                // the new one.
                insertCharAt(pendingKey, caretPosition);
                selectedIndex = 0;
                pendingKey = i;
            }
            } else
            {
                selectedIndex = 0;
                pendingKey = i;
            }
            // The hide timer is restarted on each digit, so the candidate row closes 1000 ms after
            // the last press.
            mapTimer.cancel();
            mapTimer = null;
            mapTimer = new Timer();
            mapTimer.schedule(new HideMapTask(this), 1000L);
            mapVisible = true; 
            System.out.println((new StringBuffer("DRAW MAP:")).append(mapVisible).toString());
            repaint();
        }
    }

    protected final void keyReleased(int i)
    {
    }

    protected final void keyRepeated(int i)
    {
    } 

    protected final void pointerPressed(int i, int j)
    {
        app.pointerManager.onPressed(i, j);
    }

    protected final void pointerReleased(int i, int j)
    {
        app.pointerManager.onReleased(i, j);
        switch(app.pointerManager.detectGesture())
        {
        case 31: // '\037'
            keyPressed(-6);
            break;

        case 32: // ' '
            keyPressed(-5);
            break;

        case 33: // '!'
            keyPressed(-7);
            break;
        }
    }

    protected final void pointerDragged(int i, int j)
    {
        app.pointerManager.onDragged(i, j);
        switch(app.pointerManager.detectGesture())
        {
        case 21: // '\025'
            keyPressed(-2);
            break;

        case 22: // '\026'
            keyPressed(-4);
            break;

        case 23: // '\027'
            keyPressed(-1);
            break;

        case 24: // '\030'
            keyPressed(-3);
            break;
        }
    }

    /**
     * Helpers called by timer tasks to reach private state; the extra parameters are ignored.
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

    static void insertCharAt(EventEditCanvas canvas, int i, int j)
    {
        canvas.insertCharAt(i, j);
    }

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

    static boolean requestCursorDraw(EventEditCanvas canvas, boolean draw)
    {
        canvas.needsCursorDraw = true;
        return true;
    }

    private Nafahat app;
    private Image backgroundImage;
    private Image bottomBar;
    private Image leftArrow;
    private Image rightArrow;
    private Image yearImage;
    private Image monthImage;
    private Image dayNameImage;
    private Image offscreenImage;
    private int offscreenFillColor;
    private boolean persianMode;
    private boolean highlighted;
    private TextView textEditor;
    private Timer refreshTimer;
    private BlinkMapTask refreshTask;
    private boolean needsCursorDraw;
    private byte textBytes[];
    private boolean mapVisible;
    private int pendingKey;
    private byte alphabetMode;
    private int selectedIndex;
    private int caretPosition;
    private StringBuffer textBuffer;
    private TextReshaper lineBreaker;
    private boolean needsLayout;
    private Timer mapTimer;
    private int lastLineWidth;
    private byte rightMargin;
    private int inputTop;
    private int inputWidth;
    private int inputBgColor;
    private int activeCellColor;
    private int cellFillColor;
    private int gridLineColor;
    private boolean returningToCalendar;
}
