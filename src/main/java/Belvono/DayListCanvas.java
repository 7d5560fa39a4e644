/*
 * Shows the stored items of one calendar day as a full-screen list, with a header, a footer with
 * an item counter, an options menu and a delete confirmation view. setDate must run before the
 * first paint: it selects the day in the store, fetches the item ids, loads the visible rows and
 * builds the background buffer, while showNotify supplies the header and footer images. Key and
 * pointer input move the selection through selectNext and selectPrevious, which keep barIndex,
 * itemIndex and topItemIndex in step and shift the rows cache. When the selected row is too wide,
 * a SlideTimerTask is scheduled with that row, and paint's redrawPending branch redraws only that
 * row.
 */
package Belvono;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DayListCanvas extends Canvas {
    private Nafahat app;
    private DigitFontRenderer textRenderer;
    private TextView rowPainter;

    private Image headerImage;
    private Image footerBackground;
    private Image leftButton;
    private Image rightButton;
    private Image topLeftImage;
    private Image topRightImage;
    private Image badgeImage;
    private Image leftIcon;
    private Image rightIcon;
    private Image bottomRightImage;
    private Image backgroundBuffer;
    /**
     * Fills the background buffer behind Settings.backgroundImage in setDate; paint repeats the
     * same colour as a literal for the detail-mode band.
     */
    private int backgroundColor = 0xADDFF6;

    private byte day;
    private byte month;

    /**
     * Icons for the options menu, handed to it in constructor order with the first two swapped.
     */
    private Image[] frames = null;
    private static byte frameCount = 3;

    private boolean menuOpen = false;
    private EventEditCanvas itemScreen;
    private boolean itemScreenOpen = false;
    private short dayOfYear;

    private byte[][] rows = null;
    private Timer scrollTimer;
    private boolean redrawPending = false;

    /**
     * Number of 30-pixel rows between Settings.headerHeight and the footer, capped at itemCount;
     * for example screenHeight 320, headerHeight 50 and footerHeight 30 give (320 - 80) / 30 = 8.
     */
    private int visibleRows;
    /**
     * 1-based row of the highlight on screen; itemIndex is the 1-based position in itemIds and
     * topItemIndex the itemIndex of the top row.
     */
    private int barIndex = 1;
    private int topItemIndex = 1;
    private int itemIndex = 1;
    private int itemCount;

    private boolean detailMode = false;
    private int[] itemIds;
    private byte dateOffset;
    private SlideTimerTask scrollTask;
    /**
     * Milliseconds between scroll steps; the first step comes 500 ms after scheduling.
     */
    private short scrollPeriod = 200;
    /**
     * Set only when key -6 returns to the calendar, so hideNotify releases images then and not
     * when the edit screen is pushed.
     */
    private boolean exiting = false;

    public DayListCanvas(Nafahat app, DigitFontRenderer rend1, TextView rend2) {
        this.app = app;
        this.textRenderer = rend1;
        this.rowPainter = rend2;

        frames = this.app.resourceLoader.loadImages("/content/mth.nm", frameCount, true);

        // the menu expects the first two icons in reverse order
        Image tmp = frames[0];
        frames[0] = frames[1];
        frames[1] = tmp;

        this.app.calendar.optionsMenu.setItems(frames, 10);

        // Created once and reused; a TimerTask cannot be scheduled twice, so each scroll gets a
        // fresh SlideTimerTask after cancelScroll.
        this.scrollTimer = new Timer();
        this.setFullScreenMode(true);
    }

    /**
     * Four modes are checked in order: delete confirmation, open menu, single-row scroll redraw,
     * then the full list.
     */
    public final void paint(Graphics gr) {
        if (detailMode) {
            gr.drawImage(backgroundBuffer, 0, 0, 0);
            drawHeader(gr);
            drawRows(gr);
            // drawRows may just have scheduled a scroll for the selected row; cancelling here
            // keeps the list still while the confirmation band is shown.
            cancelScroll();
            gr.setColor(0xADDFF6);
            gr.fillRect(0, Settings.screenHeight - Settings.footerHeight - 40, Settings.screenWidth, 40);
            gr.setStrokeStyle(Graphics.SOLID);
            gr.setColor(0x106681);
            gr.drawRect(0, Settings.screenHeight - Settings.footerHeight - 40, Settings.screenWidth, 40);
            gr.drawImage(badgeImage, Settings.screenWidth - badgeImage.getWidth() - 5,
                    Settings.screenHeight - Settings.footerHeight - badgeImage.getHeight() - 10, 0);
            gr.drawImage(footerBackground, 0, Settings.screenHeight - Settings.footerHeight, 0);

            // Centres the footer icons in the margin using leftButton's height; footerHeight 30
            // with a 20-pixel button gives a 5-pixel offset.
            int bottomY = Settings.screenHeight - Settings.footerHeight + (Settings.footerHeight - leftButton.getHeight()) / 2;
            gr.drawImage(leftIcon, 0, bottomY, 0);
            gr.drawImage(rightIcon, Settings.screenWidth - rightIcon.getWidth() - 5, bottomY, 0);
        } else if (menuOpen) {
            gr.drawImage(footerBackground, 0, Settings.screenHeight - Settings.footerHeight, 0);
            int iconY = (Settings.screenHeight - Settings.footerHeight) + (Settings.footerHeight - leftButton.getHeight()) / 2;
            gr.drawImage(leftButton, 5, iconY, 0);
            gr.drawImage(bottomRightImage, footerBackground.getWidth() - bottomRightImage.getWidth() - 5, iconY, 0);
            this.app.calendar.optionsMenu.paint(gr);
        } else if (redrawPending) {
            // repaint only the selected row while it scrolls
            this.rowPainter.setWidth(Settings.screenWidth);
            // Repaints just the highlight strip of barIndex and the slice of the task's bytes from
            // index to index + value; clearing the flag makes the next paint a full one.
            this.rowPainter.setAlign((byte) 1);
            gr.setColor(0xBEDAE6);
            gr.fillRect(0, Settings.headerHeight + (barIndex - 1) * 30, Settings.screenWidth, 30);
            this.rowPainter.setText(scrollTask.frames, scrollTask.index, scrollTask.index + scrollTask.value);
            this.rowPainter.setPosition(0, Settings.headerHeight + (barIndex - 1) * 30);
            this.rowPainter.graphics = gr;
            this.rowPainter.draw();
            redrawPending = false;
        } else {
            gr.drawImage(backgroundBuffer, 0, 0, 0);
            drawHeader(gr);
            drawRows(gr);
        }
    }

    /**
     * openRecord must come before refreshItems so listRecordIds reads the new day's ids; the
     * background buffer is rebuilt once per date rather than on every paint.
     */
    public final void setDate(byte month, byte day, Image topLeft, Image topRight, byte dateOffset) {
        this.month = month;
        this.day = day;
        this.topLeftImage = topLeft;
        this.dayOfYear = ResourceLoader.getDayOfYear(this.month, this.day);
        this.topRightImage = topRight;
        this.dateOffset = dateOffset;

        this.app.storeHandle.openRecord(dayOfYear);
        System.out.println("dayofYear:" + dayOfYear);
        rows = null;
        refreshItems();
        rows = loadRows();

        backgroundBuffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics gr = backgroundBuffer.getGraphics();
        gr.setColor(backgroundColor);
        gr.fillRect(0, 0, backgroundBuffer.getWidth(), backgroundBuffer.getHeight());
        gr.drawImage(Settings.backgroundImage, 0, 0, 0);
    }

    /**
     * Each row is 30 pixels high starting at Settings.headerHeight; unselected rows are cut to the
     * length fitText reports for the screen width, and the selected row also gets the highlight
     * fill.
     */
    private void drawRows(Graphics gr) {
        if (itemCount == 0) {
            return;
        }
        cancelScroll();
        this.rowPainter.setWidth(Settings.screenWidth);
        this.rowPainter.setAlign((byte) 1);
        for (int i = 0; i < rows.length; i++) {
            if (i == barIndex - 1) {
                // If fitText stops before the last byte, the row is scrolled: a 40-byte row with
                // end 25 gives 25 < 39, so a task starts.
                short end = (short) app.resourceLoader.fitText(rows[i], 0, Settings.screenWidth);
                // the selected row does not fit on screen, so scroll it
                if (end < rows[i].length - 1) {
                    cancelScroll();
                    // cancelScroll has just cleared scrollTask, so a new task is always created
                    // here.
                    if (scrollTask == null) {
                        scrollTask = new SlideTimerTask(this);
                    }

                    scrollTask.frames = rows[i];
                    scrollTask.index = 0;
                    scrollTask.value = end;
                    scrollTimer.schedule(scrollTask, 500L, scrollPeriod);
                }

                this.rowPainter.setWidth(Settings.screenWidth);
                this.rowPainter.setAlign((byte) 1);
                gr.setColor(0xBEDAE6);
                gr.fillRect(0, Settings.headerHeight + i * 30, Settings.screenWidth, 30);
                this.rowPainter.setText(rows[i], 0, end);
                this.rowPainter.setPosition(0, Settings.headerHeight + i * 30);
                this.rowPainter.graphics = gr;
                this.rowPainter.draw();
            } else {
                this.rowPainter.setText(rows[i], 0, app.resourceLoader.fitText(rows[i], 0, Settings.screenWidth));
                this.rowPainter.setPosition(0, Settings.headerHeight + i * 30);
                this.rowPainter.graphics = gr;
                this.rowPainter.draw();
            }
        }
    }

    /**
     * With 8 rows fitting but only 3 ids, visibleRows becomes 3; a null id array counts as zero
     * items.
     */
    private void refreshItems() {
        visibleRows = (Settings.screenHeight - (Settings.headerHeight + Settings.footerHeight)) / 30;
        itemIds = this.app.storeHandle.listRecordIds();
        itemCount = itemIds == null ? 0 : itemIds.length;
        if (itemCount < visibleRows) {
            visibleRows = itemCount;
        }
    }

    /**
     * Callers reset itemIndex and barIndex to 1 first, so 1 - 1 - 1 = -1 is clamped and startIndex
     * is 0.
     */
    private byte[][] loadRows() {
        int startIndex = itemIndex - barIndex - 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        byte[][] fetched = new byte[visibleRows][];
        int i = 0;
        while (i < visibleRows) {
            int recordId = itemIds[i];
            fetched[i] = this.app.storeHandle.readRecord(recordId + startIndex);
            i++;
        }
        return fetched;
    }

    /**
     * Draws the header and corner images, the date label, the footer with both buttons and an
     * "itemIndex/itemCount" counter centred horizontally.
     */
    private void drawHeader(Graphics gr) {
        String dateLabel = this.app.calendar.getDateText();
        gr.drawImage(headerImage, 0, 0, 0);
        gr.drawImage(topLeftImage, 5, 0, 0);
        // The right corner image is aligned against Settings.headerWidth, moved left by its
        // width, 5 pixels and the dateOffset passed to setDate.
        gr.drawImage(topRightImage, Settings.headerWidth - topRightImage.getWidth() - 5 - dateOffset, 5, 0);
        textRenderer.drawText(gr, dateLabel, 5, Settings.headerHeight - 11 - 2, (byte) 1, (byte) 2);
        gr.drawImage(footerBackground, 0, Settings.screenHeight - Settings.footerHeight, 0);
        int bottomY = Settings.screenHeight - Settings.footerHeight + (Settings.footerHeight - leftButton.getHeight()) / 2;
        gr.drawImage(leftButton, 5, bottomY, 0);
        gr.drawImage(rightButton, Settings.screenWidth - rightButton.getWidth() - 5, bottomY, 0);
        String counter = new StringBuffer().append(itemIndex).append("/").append(itemCount).toString();
        int textWidth = DigitFontRenderer.textWidth(counter);
        int centerX = (Settings.screenWidth - textWidth) / 2;
        int centerY = Settings.screenHeight - 11 - (Settings.footerHeight - 11) / 2;
        textRenderer.drawText(gr, counter, centerX, centerY, (byte) 1, (byte) 2);
    }

    /**
     * On a first show the icons are loaded and the calendar's shared images are borrowed; when
     * returning from the edit screen the images are still held, so only the edit screen reference
     * is dropped.
     */
    protected final void showNotify() {
        if (!itemScreenOpen) {
            this.leftIcon = this.app.resourceLoader.loadImage("/content/mth.ca");
            this.rightIcon = this.app.resourceLoader.loadImage("/content/mth.ko");
            this.badgeImage = this.app.resourceLoader.loadImage("/content/mth.ds");
            this.footerBackground = this.app.calendar.footerImage;
            this.bottomRightImage = this.app.calendar.selectKeyIcon;
            this.headerImage = this.app.calendar.headerImage;
            this.leftButton = this.app.calendar.backKeyImage;
            this.rightButton = this.app.calendar.rightButtonImage;
        } else {
            itemScreen = null;
            itemScreenOpen = false;
        }
    }

    /**
     * Images are released only when leaving for the calendar; while the edit screen is open they
     * are kept for the return.
     */
    protected final void hideNotify() {
        if (exiting) {
            cancelScroll();
            if (!itemScreenOpen) {
                backgroundBuffer = null;
                rightIcon = null;
                leftIcon = null;
                badgeImage = null;
                leftButton = null;
                rightButton = null;
                topLeftImage = null;
                topRightImage = null;
                footerBackground = null;
                headerImage = null;
            }
            exiting = false;
        }
    }

    protected final void keyReleased(int key) {
    }

    /**
     * In detail mode -7 or -5 deletes the highlighted item and restarts at the top; any key leaves
     * detail mode.
     */
    protected final void keyPressed(int key) {
        if (detailMode) {
            if (key == -7 || key == -5) {
                // itemIndex - 1 maps the 1-based selection to the item's id in itemIds.
                this.app.storeHandle.deleteRecord(itemIds[itemIndex - 1]);
                topItemIndex = 1;
                barIndex = 1;
                itemIndex = 1;
                refreshItems();
                rows = loadRows();
            }
            detailMode = false;
            repaint();
        } else if (menuOpen) {
            if (key != -7 && key != -5) {
                if (key == -6) {
                    menuOpen = false;
                } else {
                    this.app.calendar.optionsMenu.handleKey(key);
                }
            } else {
                menuOpen = false;
                switch (this.app.calendar.optionsMenu.getSelected()) {
                    case 1:
                        // Flag set before switching screens so hideNotify keeps the images and
                        // showNotify skips reloading them.
                        itemScreenOpen = true;
                        itemScreen = new EventEditCanvas(this.app, true, this.rowPainter, topRightImage, dateOffset);
                        this.app.display.setCurrent(itemScreen);
                        break;
                    case 2:
                        if (itemCount != 0) {
                            itemScreenOpen = true;
                            itemScreen = new EventEditCanvas(this.app, false, this.rowPainter, topRightImage, dateOffset);
                            itemScreen.setText(rows[barIndex - 1]);
                            this.app.display.setCurrent(itemScreen);
                        }
                        break;
                    case 3:
                        if (itemCount != 0) {
                            detailMode = true;
                            repaint();
                        }
                        break;
                }
            }
            repaint();
        } else if (key == -1) {
            cancelScroll();
            selectPrevious();
            repaint();
        } else if (key == -2) {
            cancelScroll();
            selectNext();
            repaint();
        } else if (key == -6) {
            // exiting must be set before setCurrent so the following hideNotify releases the
            // images; the calendar is told whether this day still has items.
            exiting = true;
            boolean hasItems = itemIds != null && itemIds.length > 0;
            this.app.calendar.setHasItems(hasItems);
            this.app.storeHandle.closeRecord();
            this.app.display.setCurrent(this.app.calendar);
        } else if (key != -7 && key != -5) {
            // -8 opens the delete confirmation directly when there are items.
            if (key == -8 && itemCount != 0) {
                detailMode = true;
                repaint();
            }
        } else {
            // -7 or -5 open the menu; the scroll is cancelled so its single-row redraw does not
            // paint over the menu.
            cancelScroll();
            this.app.calendar.optionsMenu.setItems(frames, 10);
            menuOpen = true;
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.app.pointerManager.onPressed(x, y);
    }

    /**
     * Pointer actions 31, 32 and 33 are replayed as key codes -6, -5 and -7.
     */
    protected final void pointerReleased(int x, int y) {
        this.app.pointerManager.onReleased(x, y);
        switch (this.app.pointerManager.detectGesture()) {
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;
        }
    }

    /**
     * On the last visible row the window scrolls instead: with visibleRows 3, itemCount 5 and
     * barIndex 3, itemIndex goes 3 to 4, topItemIndex 1 to 2, rows shift up and row 2 gets item 4;
     * at the list end nothing moves.
     */
    private void selectNext() {
        if (itemCount == 0) {
            return;
        }
        if (barIndex >= visibleRows) {
            if (itemIndex != itemCount) {
                itemIndex++;
                topItemIndex++;
                for (int i = 1; i < visibleRows; i++) {
                    rows[i - 1] = rows[i];
                }
                rows[visibleRows - 1] = this.app.storeHandle.readRecord(itemIds[itemIndex - 1]);
            }
        } else {
            itemIndex++;
            barIndex++;
        }
        System.out.println("index and bar index" + itemIndex + ":" + barIndex);
    }

    /**
     * Drag actions become key codes; -3 and -4 have no branch outside the menu, so there they do
     * nothing.
     */
    protected final void pointerDragged(int x, int y) {
        this.app.pointerManager.onDragged(x, y);
        switch (this.app.pointerManager.detectGesture()) {
            case 21:
                keyPressed(-2);
                break;
            case 22:
                keyPressed(-4);
                break;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                break;
        }
    }

    protected final void keyRepeated(int key) {
    }

    /**
     * At the top row the window moves up: rows shift down and row 0 is fetched for the new
     * itemIndex; at item 1 nothing changes.
     */
    private void selectPrevious() {
        if (itemCount == 0) {
            return;
        }
        if (itemIndex == topItemIndex) {
            if (itemIndex != 1) {
                itemIndex--;
                topItemIndex--;
                for (int i = visibleRows - 1; i > 0; i--) {
                    rows[i] = rows[i - 1];
                }
                rows[0] = this.app.storeHandle.readRecord(itemIds[itemIndex - 1]);
            }
        } else {
            itemIndex--;
            barIndex--;
        }
        System.out.println("index and bar index" + itemIndex + ":" + barIndex);
    }

    /**
     * On success the selection returns to the top and rows are reloaded; the store's result is
     * returned unchanged.
     */
    public final boolean addItem(byte[] data) {
        visibleRows = (Settings.screenHeight - (Settings.headerHeight + Settings.footerHeight)) / 30;
        boolean ok = this.app.storeHandle.addRecord(data);
        if (ok) {
            topItemIndex = 1;
            barIndex = 1;
            itemIndex = 1;
            refreshItems();
            rows = loadRows();
        }
        return ok;
    }

    /**
     * Writes to the highlighted item's id and, on success, replaces only its cached row without
     * reloading.
     */
    public final boolean updateItem(byte[] data) {
        boolean ok = this.app.storeHandle.updateRecord(itemIds[itemIndex - 1], data);
        if (ok) {
            rows[barIndex - 1] = data;
        }
        return ok;
    }

    /**
     * Sets redrawPending so the next paint redraws only the scrolling row; returns true.
     */
    static boolean setPendingRedraw(DayListCanvas listCanvas, boolean pending) {
        listCanvas.redrawPending = true;
        return true;
    }

    static Nafahat getApp(DayListCanvas listCanvas) {
        return listCanvas.app;
    }

    /**
     * Cancels and drops the task so a later scroll schedules a new one, and drops any single-row
     * redraw it asked for.
     */
    private void cancelScroll() {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        redrawPending = false;
    }
}
