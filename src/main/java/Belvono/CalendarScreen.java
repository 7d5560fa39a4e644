/*
 * Draws the month screen and drives the app's main menu. init loads images and the shared header
 * and footer sizes and must run first. applySettings then builds the PersianCalendar, computes
 * today and starts a one-minute day timer and a half-second frame timer. Keys and swipes change
 * selectedIndex. refreshDays, refreshEvents and refreshTimes turn it into the selected date, its
 * other calendars and its prayer times, in that order. paint copies a cached buffer that is
 * rebuilt only when needsRedraw is set, then overlays the animation frame and the open menu, while
 * the static accessors let the timer tasks change the shared fields.
 */
package Belvono;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PersianCalendar;

/**
 * The month screen: a 6x7 grid of the displayed month with today and the days with notes marked,
 * the selected day's Persian, Hijri and Gregorian dates and its five prayer times. Its menu opens
 * every other screen. It also holds the images the other screens share. The selection is kept as
 * selectedIndex, days from today, so the displayed month follows it whatever month the calendar
 * was last reset to.
 */
public final class CalendarScreen extends Canvas {
    public Nafahat app;

    public Image headerImage;
    public Image footerImage;
    public Image backKeyImage;
    public Image rotateKeyImage;
    public Image selectKeyIcon;
    /** The options key. */
    public Image rightButtonImage;

    public OptionsMenu optionsMenu;
    public DayListCanvas eventList;
    public PagedListCanvas contentMenu;

    /**
     * Created in init and handed to the times, notes and texts screens, so all of them draw digits
     * with the same renderer.
     */
    private DigitFontRenderer digits;
    private Image logoImage;
    private Image[] menuIcons;
    private Image[] settingsIcons;
    /**
     * Five frames cut from one sheet; frameIndex picks one and frameChanged tells paint to fetch
     * it, both set through the static accessors.
     */
    private Image[] frames;
    private Image frame;
    /**
     * Everything except the animation frame and the menu, so frame steps and menu moves repaint
     * without rebuilding it.
     */
    private Image buffer;

    private PersianCalendar dateChecker;
    private Timer dayTimer;
    private Timer updateTimer;
    private int frameIndex;
    /**
     * Both start true, so the first paint takes frames[0] and builds the buffer.
     */
    private boolean frameChanged = true;
    private boolean needsRedraw = true;
    private boolean menuOpen;
    private boolean settingsMenuOpen;

    /** Today's month and day. */
    private int month;
    private int currentDay;
    /**
     * Row-major cells, seven per row, from buildMonthGrid; renderBuffer skips cells holding 0.
     */
    private int[] dayInfo;
    private int displayedMonth;
    /**
     * May be negative; 0 is today.
     */
    private int selectedIndex;
    private int selectedMonth;
    private int selectedDay;
    private int[] hijriDate;
    private int[] gregorianDate;
    /**
     * Three bytes per prayer, hour then minute; null leaves the time column empty.
     */
    private byte[] times;

    public CalendarScreen(Nafahat app) {
        this.app = app;
        setFullScreenMode(true);
    }

    public final void init() {
        headerImage = app.resourceLoader.loadImage("/mth.hd");
        footerImage = app.resourceLoader.loadImage("/mth.ft");
        backKeyImage = app.resourceLoader.loadImage("/mth.bk");
        rotateKeyImage = app.resourceLoader.loadImage("/mth.ro");
        selectKeyIcon = app.resourceLoader.loadImage("/mth.se");
        rightButtonImage = app.resourceLoader.loadImage("/mth.op");
        logoImage = app.resourceLoader.loadImage("/mth.lo");
        Settings.backgroundImage = app.resourceLoader.loadImage("/mth.bg");
        frames = app.resourceLoader.loadImages("/mth.an", 5, true);
        menuIcons = app.resourceLoader.loadImages("/content/mth.mn", 6, true);
        Image[] settingsRows = app.resourceLoader.loadImages("/content/mth.sm", 5, true);
        settingsIcons = new Image[4];
        // The settings sheet has five rows and row 0 is dropped, so menu position n opens
        // SettingsCanvas page n - 1.
        System.arraycopy(settingsRows, 1, settingsIcons, 0, 4);

        // OptionsMenu.paint and the screens' layouts read these shared sizes.
        Settings.headerHeight = headerImage.getHeight();
        Settings.footerHeight = footerImage.getHeight();
        Settings.headerWidth = Settings.screenWidth;
        Settings.footerWidth = Settings.screenWidth;
        optionsMenu = new OptionsMenu();
        digits = new DigitFontRenderer(app);
    }

    /**
     * The 20 values of setting.txt make the calendar; true when today lies in its year, and then
     * today is shown and the day and update timers start.
     */
    public final boolean applySettings(int[] values) {
        if (values == null) {
            return false;
        }
        dateChecker = new PersianCalendar(values);
        // On false no timers start and dayInfo stays unset, so the screen cannot be painted yet.
        if (!dateChecker.isTodayInRange()) {
            return false;
        }
        month = dateChecker.getMonthIndex();
        // resetView sets displayedMonth first, so refreshDays does not rebuild the grid;
        // refreshDays must run before the other two, which read selectedMonth and selectedDay.
        resetView();
        refreshDays(this);
        refreshEvents(this);
        refreshTimes(this);
        dayTimer = new Timer();
        // Both timers first fire one period after start, then every period.
        dayTimer.schedule(new DayChangeTask(this), 60000L, 60000L);
        updateTimer = new Timer();
        updateTimer.schedule(new FrameCycleTask(this), 500L, 500L);
        return true;
    }

    /** The selected day as yyyy/mm/dd. */
    public final String getDateText() {
        // For year 1402, month 3, day 7 this gives 1402/03/07.
        return dateChecker.getPersianYear() + "/" + ResourceLoader.pad(selectedMonth, 2) + "/"
                + ResourceLoader.pad(selectedDay, 2);
    }

    /** Today's month and day. */
    public final byte[] getDate() {
        // Both values fit a byte: month up to 12, day up to 31.
        return new byte[] { (byte) month, (byte) currentDay };
    }

    /**
     * The Persian year of today's date, from the clock alone, since the notice page asks for it
     * when no calendar could be made: the year turns at Nowruz, 21 March.
     */
    public final int currentYear() {
        Calendar today = Calendar.getInstance(ResourceLoader.getTimeZone());
        int year = today.get(Calendar.YEAR);
        int monthOfYear = today.get(Calendar.MONTH) + 1;
        // 20 March 2024 is before Nowruz, giving 2024 - 622 = 1402; from 21 March it gives 1403.
        boolean afterNowruz = monthOfYear > 3 || monthOfYear == 3 && today.get(Calendar.DAY_OF_MONTH) >= 21;
        return afterNowruz ? year - 621 : year - 622;
    }

    /** Marks whether the selected day has notes. */
    public final void setHasItems(boolean hasItems) {
        // dayData is indexed by day of the year minus one, 0 to 365; the dot appears at the next
        // paint, which this does not request.
        Settings.dayData[ResourceLoader.getDayOfYear(selectedMonth, selectedDay) - 1] = (byte) (hasItems ? 1 : 0);
        needsRedraw = true;
    }

    /** An azan has started: the calendar comes to the front. */
    public final void notifyAzan() {
        app.display.setCurrent(this);
    }

    /** Closes the menu and goes back to today's month. */
    public final void resetView() {
        menuOpen = false;
        settingsMenuOpen = false;
        selectedIndex = 0;
        showMonth(month);
    }

    /**
     * Builds the grid of month m. The calendar is first set back to today's month, which is where
     * isTodayInRange leaves it, and stepped from there.
     */
    private void showMonth(int m) {
        // Called only to move the calendar back to today's month; its result is not used.
        dateChecker.isTodayInRange();
        // Steps one month at a time until month m is reached or a step fails; from month 4 to m =
        // 7 that is three nextMonth calls.
        while (dateChecker.getPersianMonth() < m && dateChecker.nextMonth()) {
        }
        while (dateChecker.getPersianMonth() > m && dateChecker.previousMonth()) {
        }
        displayedMonth = m;
        dayInfo = dateChecker.buildMonthGrid();
    }

    private void moveSelection(int days) {
        // Keeps the selection inside the year: if Esfand has 29 days its last day is day 365, so
        // moving one day past it is ignored.
        int dayOfYear = ResourceLoader.getDayOfYear(month, currentDay) + selectedIndex + days;
        if (dayOfYear < 1 || dayOfYear > ResourceLoader.getDayOfYear(12, dateChecker.getMonthDays(12))) {
            return;
        }
        // The offset changes only after the check, and the refreshes recompute the date, its
        // conversions and its times in dependency order.
        selectedIndex += days;
        refreshDays(this);
        refreshEvents(this);
        refreshTimes(this);
        needsRedraw = true;
        repaint();
    }

    protected final void showNotify() {
        // The buffer is rebuilt each time the screen is shown again.
        needsRedraw = true;
    }

    protected final void paint(Graphics g) {
        if (needsRedraw) {
            renderBuffer();
        }
        g.drawImage(buffer, 0, 0, 0);
        if (frameChanged) {
            frame = frames[frameIndex];
            frameChanged = false;
        }
        // Drawn each paint at the right of the header and centred in its height.
        g.drawImage(frame, Settings.screenWidth - frame.getWidth() - 5, (Settings.headerHeight - frame.getHeight()) / 2, 0);
        if (menuOpen) {
            // The menu is drawn last so it covers the grid.
            optionsMenu.paint(g);
        }
    }

    private void renderBuffer() {
        int width = Settings.screenWidth;
        int height = Settings.screenHeight;
        buffer = Image.createImage(width, height);
        Graphics g = buffer.getGraphics();
        g.setColor(0xADDFF6);
        g.fillRect(0, 0, width, height);
        g.drawImage(Settings.backgroundImage, 0, 0, 0);
        g.drawImage(headerImage, 0, 0, 0);
        g.drawImage(logoImage, 5, 0, 0);
        String title = dateChecker.getPersianYear() + "/" + ResourceLoader.pad(displayedMonth, 2);
        digits.drawText(g, title, (width - DigitFontRenderer.textWidth(title)) / 2, (Settings.headerHeight - 11) / 2, (byte) 1, (byte) 2);

        // At 240 pixels wide each cell is 34 wide, leaving 2 pixels at the right.
        int cellWidth = width / 7;
        int cellHeight = 20;
        int gridTop = Settings.headerHeight + 4;
        for (int cell = 0; cell < dayInfo.length; cell++) {
            int day = dayInfo[cell];
            if (day == 0) {
                continue;
            }
            // Cell 9 is column 2 of row 1: x = 2 * cellWidth, y = gridTop + 20.
            int x = cell % 7 * cellWidth;
            int y = gridTop + cell / 7 * cellHeight;
            // Fill, then today's outline, then the notes dot, so the later marks stay visible over
            // the selection fill.
            if (displayedMonth == selectedMonth && day == selectedDay) {
                g.setColor(0x3299B9);
                g.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
            }
            if (displayedMonth == month && day == currentDay) {
                g.setColor(0x106681);
                g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
            }
            if (Settings.dayData[ResourceLoader.getDayOfYear(displayedMonth, day) - 1] != 0) {
                g.setColor(0x106681);
                g.fillRect(x + 3, y + 3, 3, 3);
            }
            String text = "" + day;
            digits.drawText(g, text, x + (cellWidth - DigitFontRenderer.textWidth(text)) / 2, y + (cellHeight - 11) / 2, (byte) (day == currentDay ? 1 : 0), (byte) 0);
        }

        // Below the six grid rows of 20 pixels, 120 in all, plus a 6 pixel gap.
        int lineY = gridTop + 6 * cellHeight + 6;
        String[] dates = { getDateText(),
                hijriDate[0] + "/" + ResourceLoader.pad(hijriDate[1], 2) + "/" + ResourceLoader.pad(hijriDate[2], 2),
                gregorianDate[0] + "/" + ResourceLoader.pad(gregorianDate[1], 2) + "/" + ResourceLoader.pad(gregorianDate[2], 2) };
        for (int i = 0; i < dates.length; i++) {
            // Dates are right-aligned 14 pixels apart; the times use the same rows on the left, so
            // rows 3 and 4 carry only a time.
            digits.drawText(g, dates[i], width - 5 - DigitFontRenderer.textWidth(dates[i]), lineY + i * 14, (byte) 0, (byte) 1);
        }
        for (int i = 0; times != null && i < 5; i++) {
            // Only the first two bytes of each three-byte entry are shown.
            String time = ResourceLoader.pad(times[i * 3], 2) + ":" + ResourceLoader.pad(times[i * 3 + 1], 2);
            digits.drawText(g, time, 5, lineY + i * 14, (byte) 0, (byte) 1);
        }

        g.drawImage(footerImage, 0, height - Settings.footerHeight, 0);
        // Key images are centred in the footer by the back key's height.
        int keyY = height - Settings.footerHeight + (Settings.footerHeight - backKeyImage.getHeight()) / 2;
        g.drawImage(backKeyImage, 5, keyY, 0);
        g.drawImage(rightButtonImage, width - rightButtonImage.getWidth() - 5, keyY, 0);
        needsRedraw = false;
    }

    protected final void keyPressed(int keyCode) {
        // While the menu is open it takes every key: -6 closes it, -5 or -7 opens the selected
        // item, other keys go to handleKey.
        if (menuOpen) {
            if (keyCode == -6) {
                menuOpen = false;
                settingsMenuOpen = false;
            } else if (keyCode == -5 || keyCode == -7) {
                openItem(optionsMenu.getSelected());
            } else {
                optionsMenu.handleKey(keyCode);
            }
            // The buffer is kept; repaint only redraws the overlay with or without the menu.
            repaint();
            return;
        }
        switch (keyCode) {
            case -6:
                app.exit();
                break;
            case -5:
            case -7:
                // setItems resets the selection to the first of the six icons.
                optionsMenu.setItems(menuIcons, 4);
                menuOpen = true;
                repaint();
                break;
            // Left and right move one day, up and down one week.
            case -3:
                moveSelection(-1);
                break;
            case -4:
                moveSelection(1);
                break;
            case -1:
                moveSelection(-7);
                break;
            case -2:
                moveSelection(7);
                break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Held keys repeat the move.
        keyPressed(keyCode);
    }

    /**
     * Item n of the menu, or of the settings menu while that is open.
     */
    private void openItem(int item) {
        if (settingsMenuOpen) {
            menuOpen = false;
            settingsMenuOpen = false;
            app.display.setCurrent(new SettingsCanvas(app, (byte) (item - 1)));
            return;
        }
        // The menu stays open and its icons are swapped for the four settings icons.
        if (item == 5) {
            settingsMenuOpen = true;
            optionsMenu.setItems(settingsIcons, 4);
            return;
        }
        // The menu is closed before another screen is shown, so it is closed on return.
        menuOpen = false;
        switch (item) {
            case 1:
                StartCanvas timesPage = new StartCanvas(app, digits, app.textView);
                timesPage.setup("" + dateChecker.getPersianYear(), (byte) selectedMonth, (byte) selectedDay, logoImage, menuIcons[0], (byte) 5);
                app.display.setCurrent(timesPage);
                break;
            case 2:
                // The notes list is made once and reused; the texts list below is made afresh each
                // time.
                if (eventList == null) {
                    eventList = new DayListCanvas(app, digits, app.textView);
                }
                eventList.setDate((byte) selectedMonth, (byte) selectedDay, logoImage, menuIcons[1], (byte) 5);
                app.display.setCurrent(eventList);
                break;
            case 3:
                ContentCanvas introduction = new ContentCanvas(app, app.textView);
                introduction.setContent(1, "mth.in", menuIcons[2], 1, (byte) 5);
                app.display.setCurrent(introduction);
                break;
            case 4:
                contentMenu = new PagedListCanvas(app, app.textView, digits);
                // LoadingThread fills the list from page 0 of the texts and makes it current when
                // done.
                new Thread(new LoadingThread(contentMenu)).start();
                break;
            case 6:
                app.exit();
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        app.pointerManager.onPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        app.pointerManager.onReleased(x, y);
        // Footer taps become the soft key codes, so touch takes the same paths as keys.
        switch (app.pointerManager.detectGesture()) {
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

    protected final void pointerDragged(int x, int y) {
        app.pointerManager.onDragged(x, y);
        // A swipe right becomes -4 and moves forward a day, a swipe down moves forward a week.
        switch (app.pointerManager.detectGesture()) {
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
     * Static accessors for DayChangeTask and FrameCycleTask.
     */
    static PersianCalendar getDateChecker(CalendarScreen screen) {
        return screen.dateChecker;
    }

    static int getCurrentDay(CalendarScreen screen) {
        return screen.currentDay;
    }

    static int setDate(CalendarScreen screen, int month) {
        screen.month = month;
        return month;
    }

    static int[] setDayInfo(CalendarScreen screen, int[] grid) {
        screen.dayInfo = grid;
        return grid;
    }

    static int setSelectedIndex(CalendarScreen screen, int index) {
        screen.selectedIndex = index;
        return index;
    }

    /**
     * Takes today's day from the calendar and works out the selected day, showing its month.
     */
    static void refreshDays(CalendarScreen screen) {
        // If getMonthDays gives 31 for months 1 to 6 and 30 after, month 11 day 28 with
        // selectedIndex 5 is day 339; 186 and then 150 are taken off, giving month 12 day 3.
        screen.currentDay = screen.dateChecker.getSelectedDay();
        int dayOfYear = ResourceLoader.getDayOfYear(screen.month, screen.currentDay) + screen.selectedIndex;
        int m = 1;
        while (dayOfYear > screen.dateChecker.getMonthDays(m)) {
            dayOfYear -= screen.dateChecker.getMonthDays(m);
            m++;
        }
        screen.selectedMonth = m;
        screen.selectedDay = dayOfYear;
        // The grid is rebuilt only when the selection crosses into another month.
        if (m != screen.displayedMonth) {
            screen.showMonth(m);
        }
    }

    /** The selected day's Hijri and Gregorian dates. */
    static void refreshEvents(CalendarScreen screen) {
        screen.hijriDate = screen.dateChecker.convertDate(screen.selectedMonth, screen.selectedDay, 2);
        screen.gregorianDate = screen.dateChecker.convertDate(screen.selectedMonth, screen.selectedDay, 0);
    }

    /** The selected day's five prayer times. */
    static void refreshTimes(CalendarScreen screen) {
        // Prayer times are keyed by the Persian day of the year.
        screen.times = StartCanvas.loadEntry(ResourceLoader.getDayOfYear(screen.selectedMonth, screen.selectedDay));
    }

    static boolean setNeedsRedraw(CalendarScreen screen, boolean redraw) {
        screen.needsRedraw = redraw;
        return redraw;
    }

    static Timer getDayTimer(CalendarScreen screen) {
        return screen.dayTimer;
    }

    static Timer setDayTimer(CalendarScreen screen, Timer timer) {
        screen.dayTimer = timer;
        return timer;
    }

    static Timer getUpdateTimer(CalendarScreen screen) {
        return screen.updateTimer;
    }

    static Timer setUpdateTimer(CalendarScreen screen, Timer timer) {
        screen.updateTimer = timer;
        return timer;
    }

    static int getFrameIndex(CalendarScreen screen) {
        return screen.frameIndex;
    }

    static int setFrameIndex(CalendarScreen screen, int index) {
        screen.frameIndex = index;
        return index;
    }

    static int getFrameCount(CalendarScreen screen) {
        return screen.frames.length;
    }

    static boolean setFrameChanged(CalendarScreen screen, boolean changed) {
        screen.frameChanged = changed;
        return changed;
    }
}
