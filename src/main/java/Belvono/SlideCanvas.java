/*
 * Shows a series of full-screen pages and reveals each one by shrinking or sliding black cover
 * shapes, chosen by that page's mode. Each page is a centred image over a tiled backdrop and a
 * per-page colour. startTransition loads the page image and sets the starting strip, offset or fan
 * geometry, and paint draws the cover from those fields on each repaint. Package-level static
 * helpers let other classes read and step that geometry and mark the page ready. A press on a
 * ready page moves on; on the last page a spinner shows while the main screens are built, then one
 * of them takes the display.
 */
package Belvono;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class SlideCanvas extends Canvas {

    /**
     * Image of the current page, reloaded by startTransition and drawn centred; cleared when the
     * final loading starts, after which paint draws only the spinner.
     */
    private Image centerImage;

    private int width, height;

    /**
     * Position of the cover. In the split modes it holds the start of the second strip, and in the
     * column and row modes the shift applied to every strip.
     */
    private int offsetX, offsetY;

    private int cellWidth, cellHeight;

    private int savedCellWidth, savedCellHeight;

    /**
     * Number of steps a transition is split into. MODE_BOTTOM, MODE_TOP_FILL, MODE_RIGHT and
     * MODE_RIGHT_FULL raise it by one when the span does not divide evenly, so the starting strip
     * still covers the whole span.
     */
    private int cellSize = 0x0A;

    private int stripWidth, stripHeight;

    /**
     * Strip count for MODE_COLUMNS and MODE_ROWS, raised by one when the span does not divide
     * evenly so the leftover edge is covered too.
     */
    private int stripCount = 5;

    private boolean firstPaint = true;

    private Nafahat app;

    private int delay = 40;

    private int spare;


    public static int MODE_LEFT = 0;
    public static int MODE_SPLIT_H = 1;
    public static int MODE_TOP = 2;
    public static int MODE_SPLIT_V = 3;
    public static int MODE_COLUMNS = 4;
    public static int MODE_ROWS = 5;
    public static int MODE_BOTTOM = 6;
    public static int MODE_TOP_FILL = 7;
    public static int MODE_NONE = -1;
    public static int MODE_RIGHT = 8;
    public static int MODE_RIGHT_FULL = 9;
    public static int MODE_FAN = 10;

    private int mode = MODE_NONE;

    private boolean useModes;

    /**
     * Moving third corners of the eight MODE_FAN triangles, whose other corners sit at the screen
     * centre and at an edge midpoint or corner. fanTop and fanTopEnd run along the top edge, the
     * bottom pair along the bottom, and the left and right pairs down the side edges.
     */
    private int fanTop, fanTopEnd, fanBottomStart, fanBottomEnd,
            fanLeftStart, fanLeftEnd, fanRightStart, fanRightEnd;

    /**
     * Mode for each page, indexed like pageNames; it needs at least one entry, since the
     * constructor reads modes[0].
     */
    private int[] modes;

	private short frameIndex = 0;



	/**
	 * Fill colour per page, read by pageIndex in paint, so setBackColors must be called before the
	 * first paint with an entry for every page.
	 */
	private int[] backColors;

    private String[] pageNames;
    private short pageIndex = 0;

    /**
     * Key presses do nothing until this is true. MODE_NONE sets it at once; the other modes set it
     * through setPageReady.
     */
    private boolean pageReady = false;
    /**
     * Once set on the last page, paint draws only the spinner and keyPressed returns at once.
     */
    private boolean loading = false;

    private Image backBuffer = null;


    public SlideCanvas(Nafahat nafahat, String[] pageList, int number1, int number2, int[] modeList) {
        app = nafahat;
        useModes = true;
        modes = modeList;

        mode = modes[0];
        pageNames = pageList;

        cellSize = 0x0A;
        delay = 60;

        setFullScreenMode(true);

        pageIndex = 0;
    }


    final void setBackColors(int[] colors) {
        backColors = colors;
    }


    protected final void paint(Graphics g) {
        if (firstPaint) {

            // Screen size is read here and shared through Settings, so the screens built later in
            // keyPressed use the same values.
            width = getWidth();
            height = getHeight();
            Settings.screenWidth = width;
            Settings.screenHeight = height;

            app.titrFont.loadFont((byte) 0);

            backBuffer = Image.createImage(Settings.screenWidth, Settings.screenHeight
                    + Settings.baseFontSize);

            Image f = app.resourceLoader.loadImage("/mth.tl");
            // One extra column and row cover the remainder when the buffer is not a multiple of
            // the tile size. For example, a 240-wide buffer with 50-pixel tiles gets 240 / 50 + 1
            // = 5 columns, and every cell is filled with tile 1.
            TiledLayer layer = new TiledLayer(backBuffer.getWidth() / f.getWidth() + 1,
                    backBuffer.getHeight() / f.getHeight() + 1,
                    f,
                    f.getWidth(), f.getHeight());

            layer.setPosition(0, 0);
            layer.fillCells(0, 0, layer.getColumns(), layer.getRows(), 1);

            layer.paint(backBuffer.getGraphics());

            // The first transition starts only here, after width and height are known, because its
            // geometry is derived from them.
            startTransition();

            firstPaint = false;
        } else {
            if (loading) {
                app.spinner.draw(g);
                return;
            }
        }

        // Drawing order: page colour, tiled backdrop, centred page image, and last the black cover
        // for the current mode.
        g.setColor(backColors[pageIndex]);

        g.fillRect(0, 0, width, height);
        if (backBuffer != null)
            g.drawImage(backBuffer, 0, 0, 0);

        g.drawImage(
                centerImage,
                (width - centerImage.getWidth()) / 2,
                (height - centerImage.getHeight()) / 2, 0);



        // A single strip starting at offsetX. With width 240 and cellSize 10 it starts 200 wide at
        // x = 20 (see startTransition).
        if (mode == MODE_LEFT && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(offsetX, offsetY, stripWidth, height);
        }

        if (mode == MODE_SPLIT_H && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(0, 0, stripWidth, height);
            g.fillRect(offsetX, 0, stripWidth, height);
        }

        if (mode == MODE_TOP && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(offsetX, offsetY, width, stripHeight);
        }

        if (mode == MODE_SPLIT_V && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, stripHeight);
            g.fillRect(0, offsetY, width, stripHeight);
        }

        // stripCount columns spaced savedCellWidth apart, each stripWidth wide, all shifted by
        // offsetX.
        if (mode == MODE_COLUMNS && stripWidth > 0) {
            g.setColor(0);
            for (int i = 0; i < stripCount; i++) {
                g.fillRect(offsetX + i * savedCellWidth, 0, stripWidth, height);
            }
        }

        if (mode == MODE_ROWS)
            paintStripes(g);


        if (mode == MODE_BOTTOM && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(0, offsetY, width, stripHeight);
        }

        if (mode == MODE_TOP_FILL && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, stripHeight);
        }

        if (mode == MODE_RIGHT && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(offsetX, 0, stripWidth, height);
        }

        if (mode == MODE_RIGHT_FULL && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(0, 0, stripWidth, height);
        }

        // All eight triangles meet at the screen centre. As their third corners travel along the
        // edges, the black area shrinks.
        if (mode == MODE_FAN) {
            g.setColor(0);

            // Once any moving corner passes its limit, no triangle is drawn and the page shows
            // uncovered.
            if (fanTop > width / 2 || fanTopEnd > width || fanBottomStart < width / 2 ||
                    fanBottomEnd < 0 || fanLeftStart < height / 2 || fanLeftEnd <= 0 ||
                    fanRightStart > height / 2 || fanRightEnd > height) {
                return;
            }

            g.fillTriangle(width / 2, 0, width / 2, height / 2, fanTop, 0);
            g.fillTriangle(width, 0, width / 2, height / 2, fanTopEnd, 0);
            g.fillTriangle(width / 2, height, width / 2, height / 2, fanBottomStart, height);
            g.fillTriangle(0, height, width / 2, height / 2, fanBottomEnd, height);
            g.fillTriangle(0, fanLeftStart, width / 2, height / 2, 0, height / 2);
            g.fillTriangle(0, 0, width / 2, height / 2, 0, fanLeftEnd);
            g.fillTriangle(width, fanRightStart, width / 2, height / 2, width, height / 2);
            g.fillTriangle(width, fanRightEnd, width / 2, height / 2, width, height);
        }
    }


    /**
     * Loads the page at pageIndex and sets the starting geometry for its mode, then starts a
     * TransitionThread on this canvas; MODE_NONE instead marks the page ready and repaints. It
     * relies on width and height from the first paint.
     */
    private void startTransition() {
        offsetX = offsetY = cellWidth = cellHeight = savedCellWidth = cellHeight = 0;

        try {
            // A failed load is only printed, and centerImage keeps its earlier value.
            centerImage = app.resourceLoader.loadImage("/" + pageNames[pageIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mode == MODE_NONE) {
            pageReady = true;
            repaint();

        } else {
            if (mode == MODE_LEFT) {
                // (cellSize + 1) << 1 is taken first. With width 240 and cellSize 10: cellWidth =
                // 240 / 22 = 10, offsetX = 240 % 200 = 40, halved to 20, and stripWidth = 200,
                // giving a strip centred on the screen.
                cellWidth = width / (cellSize + 1 << 1);
                offsetX = width % (cellSize * cellWidth << 1);
                offsetX /= 2;
                offsetY = 0;
                stripWidth = 2 * cellWidth * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_SPLIT_H) {
                cellWidth = width / (cellSize + 1 << 1);
                offsetX = width % (cellSize * cellWidth << 1);
                // offsetX becomes the start of the right-hand strip. With width 240 the remainder
                // 40 gives (240 - 40) / 2 + 40 = 140, so two 100-wide strips cover 0 to 100 and
                // 140 to 240.
                offsetX = (width - offsetX) / 2 + offsetX;
                offsetY = 0;
                stripWidth = cellWidth * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_TOP) {
                cellHeight = height / (cellSize + 1 << 1);
                offsetY = height % (cellSize * cellHeight << 1);
                offsetY /= 2;
                offsetX = 0;
                stripHeight = 2 * cellHeight * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_SPLIT_V) {
                cellHeight = height / (cellSize + 1 << 1);
                offsetY = height % (cellSize * cellHeight << 1);
                offsetY = (height - offsetY) / 2 + offsetY;
                offsetX = 0;
                stripHeight = cellHeight * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_COLUMNS) {
                offsetX = 0;
                // With width 240 and stripCount 5, the spacing is 48 with no extra strip, and the
                // step is 48 / 10 = 4, so five 40-wide strips start 48 apart. A 241-wide screen
                // would get a sixth strip for the leftover pixel.
                cellWidth = width / stripCount;

                if (width % stripCount != 0) {
                    stripCount++;
                }

                savedCellWidth = cellWidth;
                cellWidth /= cellSize;
                offsetY = 0;
                stripWidth = cellWidth * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_ROWS) {
                cellHeight = height / stripCount;

                if (height % stripCount != 0) {
                    stripCount++;
                }

                savedCellHeight = cellHeight;
                cellHeight /= cellSize;
                offsetX = 0;
                stripHeight = cellHeight * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_BOTTOM) {
                // With height 325 and cellSize 10: cellHeight = 32, cellSize becomes 11, and
                // stripHeight = 352, which covers the screen. With height 320 it stays 10 and
                // stripHeight = 320.
                cellHeight = height / cellSize;

                if (height % cellSize != 0) {
                    cellSize++;
                }

                offsetX = 0;
                stripHeight = cellHeight * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_TOP_FILL) {
                cellHeight = height / cellSize;

                if (height % cellSize != 0) {
                    cellSize++;
                }

                offsetX = 0;
                stripHeight = cellHeight * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_RIGHT) {
                offsetX = 0;
                cellWidth = width / cellSize;

                if (width % cellSize != 0) {
                    cellSize++;
                }

                offsetY = 0;
                stripWidth = cellWidth * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_RIGHT_FULL) {
                cellWidth = width / cellSize;

                if (width % cellSize != 0) {
                    cellSize++;
                }

                offsetY = 0;
                stripWidth = cellWidth * cellSize;

                (new TransitionThread(this)).start();
            }

            if (mode == MODE_FAN) {
                // The corners start at edge midpoints or corners, so the eight triangles together
                // cover the whole screen. cellWidth and cellHeight are half the span divided by
                // cellSize, one step of travel.
                cellWidth = width / 2 / cellSize;
                cellHeight = height / 2 / cellSize;

                fanTop = 0;
                fanTopEnd = width / 2;
                fanBottomStart = width;
                fanBottomEnd = width / 2;
                fanLeftStart = height;
                fanLeftEnd = height / 2;
                fanRightStart = 0;
                fanRightEnd = height / 2;
                (new TransitionThread(this)).start();
            }
        }
    }


    private void paintStripes(Graphics g) {
        if (stripHeight > 0) {
            g.setColor(0);
            for (int i = 0; i < stripCount; i++) {
                g.fillRect(0, offsetY + i * savedCellHeight, width, stripHeight);
            }
        }
    }


    /**
     * Every key acts alike. The next page's mode and colour are read by index, so modes and
     * backColors need an entry per page.
     */
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }

        if (pageIndex + 1 < pageNames.length & pageReady) {
            if (useModes) {
                // The mode is read before pageIndex advances, so modes[pageIndex + 1] belongs to
                // the page about to be shown.
                mode = modes[pageIndex + 1];
            }

            ++pageIndex;
            startTransition();
            return;
        }

        if (pageIndex + 1 == pageNames.length && pageReady) {
            // The image is dropped and loading is set before the slow setup below, so repaints
            // show only the spinner and further presses return at once.
            Image f = app.resourceLoader.loadImage("/mth.od");
            centerImage = null;
            loading = true;
            app.spinner = new SpinnerView(this, app, 5);
            app.spinner.start(f,
                    Settings.spinnerRed,
                    Settings.spinnerGreen,
                    Settings.spinnerBlue);

            app.spinner.advance();
            ExitScreen exitScreen = new ExitScreen(app);
            exitScreen.loadSettings();
            exitScreen.closeStore();

            app.calendar = new CalendarScreen(app);
            app.calendar.init();

            app.spinner.advance();
            app.textView = new TextView(app);
            app.textView.setFontSize(Settings.fontSizeIndex);

            app.spinner.advance();
            app.storeHandle = new StoreHandler();
            app.pointerManager = new PointerTracker();

            app.spinner.advance();
            // applySettings gets null when /setting.txt is missing or short. Its result decides
            // whether the alarm thread may start and which screen is shown.
            boolean loaded = app.calendar.applySettings(loadSettings());

            app.scrollBar = new ScrollIndicator();
            app.soundPlayer = new SoundPlayer(app);

            app.pointerManager.setSize(Settings.screenWidth, Settings.screenHeight);
            app.pointerManager.setEdgeZone(4);
            app.pointerManager.setTopBandHeight(Settings.headerHeight);
            app.pointerManager.setBottomBandHeight(Settings.footerHeight);
            app.pointerManager.setCenterRegion(Settings.screenWidth / 3, Settings.screenWidth / 3);
            app.pointerManager.setThreshold(15, Settings.screenHeight);

            app.spinner.advance();

            if (loaded && (Settings.alarmEnabled[0] || Settings.alarmEnabled[1] || Settings.alarmEnabled[2])) {
                app.azanThread = new AzanThread(app);
                app.azanThread.start();
            }

            (new GcThread()).start();

            // With settings loaded the calendar is shown; otherwise a CalendarPageCanvas built on
            // the shared text view is shown.
            if (loaded) {
                app.display.setCurrent(app.calendar);
            } else {
                CalendarPageCanvas canvas = new CalendarPageCanvas(app, app.textView);
                canvas.initialize();
                app.display.setCurrent(canvas);
            }
        }
    }


    // Reads 20 four-byte values from /setting.txt; null if missing or unreadable.
    private int[] loadSettings() {
        byte[] buffer = new byte[4];
        int[] values = null;
        try {
            InputStream stream = getClass().getResourceAsStream("/setting.txt");
            if (stream == null)
                return null;

            values = new int[20];

            for (int i = 0; i < values.length; i++) {
                // A file that ends early throws here, so the result is null.
                new DataInputStream(stream).readFully(buffer);
                values[i] = ResourceLoader.toInt(buffer);
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            values = null;
        }

        return values;
    }


    /**
     * A tap counts as a key press; keyPressed does not look at the code passed.
     */
    protected final void pointerPressed(int x, int y) {
        keyPressed(0x3C);
    }


    /**
     * Package-level access to the transition state. The move helpers add or subtract the delta and
     * return the new value.
     */
    static int getCellSize(SlideCanvas animCanvas) {
        return animCanvas.cellSize;
    }

    static boolean setPageReady(SlideCanvas animCanvas, boolean ready) {
        animCanvas.pageReady = ready;
        return ready;
    }

    static int getDelay(SlideCanvas animCanvas) {
        return animCanvas.delay;
    }

    static int getMode(SlideCanvas animCanvas) {
        return animCanvas.mode;
    }

    static int moveOffsetX(SlideCanvas animCanvas, int offset) {
        return animCanvas.offsetX += offset;
    }

    static int getCellCountX(SlideCanvas animCanvas) {
        return animCanvas.cellWidth;
    }

    static int setStripWidth(SlideCanvas animCanvas, int width) {
        animCanvas.stripWidth = width;
        return width;
    }

    static int getOffsetX(SlideCanvas animCanvas) {
        return animCanvas.offsetX;
    }

    static int readHeight(SlideCanvas animCanvas) {
        return animCanvas.height;
    }

    static int readWidth(SlideCanvas animCanvas) {
        return animCanvas.width;
    }

    static int getStripWidth(SlideCanvas animCanvas) {
        return animCanvas.stripWidth;
    }

    static int getCellCountY(SlideCanvas animCanvas) {
        return animCanvas.cellHeight;
    }

    static int getStripHeight(SlideCanvas animCanvas) {
        return animCanvas.stripHeight;
    }

    static int getStripCount(SlideCanvas animCanvas) {
        return animCanvas.stripCount;
    }

    static int getSavedCellWidth(SlideCanvas animCanvas) {
        return animCanvas.savedCellWidth;
    }

    static int getSavedCellHeight(SlideCanvas animCanvas) {
        return animCanvas.savedCellHeight;
    }

    static int moveOffsetY(SlideCanvas animCanvas, int offset) {
        return animCanvas.offsetY += offset;
    }

    static int setStripHeight(SlideCanvas animCanvas, int height) {
        animCanvas.stripHeight = height;
        return height;
    }

    static int getOffsetY(SlideCanvas animCanvas) {
        return animCanvas.offsetY;
    }

    /**
     * For a positive delta, each fan helper moves its corner toward the limit paint checks: fanTop
     * toward width / 2, fanTopEnd toward width, the bottom and left ones back toward the middle or
     * zero, and the right ones downward.
     */
    static int moveFanTop(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanTop += delta;
    }

    static int moveFanTopEnd(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanTopEnd += delta;
    }

    static int moveFanBottomStart(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanBottomStart -= delta;
    }

    static int moveFanBottomEnd(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanBottomEnd -= delta;
    }

    static int moveFanLeftStart(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanLeftStart -= delta;
    }

    static int moveFanLeftEnd(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanLeftEnd -= delta;
    }

    static int moveFanRightStart(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanRightStart += delta;
    }

    static int moveFanRightEnd(SlideCanvas animCanvas, int delta) {
        return animCanvas.fanRightEnd += delta;
    }
}
