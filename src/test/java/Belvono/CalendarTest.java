/*
 * Drives the calendar screen through Phone's key and pointer events and checks the state it keeps
 * in private fields, read by reflection: day and week moves, the day-change task, the prayer-times
 * page, notes kept per day, the note editor, the introduction, texts and settings pages, the azan
 * thread and touch gestures. Each test opens through Phone.calendar(), which calls resetView and
 * refreshDays before showing the calendar, and the first test checks that the selection then
 * matches getDate(). Several tests change static Settings fields and put them back at their end,
 * so all tests share one running program and its state.
 */
package Belvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import unnamed.PersianCalendar;

/**
 * The calendar and the screens its menu opens, driven through keys and pointer events.
 */
public class CalendarTest {

    /**
     * Turns the private selectedMonth and selectedDay into one day-of-year number with
     * ResourceLoader.getDayOfYear, so moves across month ends compare as plain integer
     * differences.
     */
    private static int selectedDayOfYear(CalendarScreen calendar) throws Exception {
        return ResourceLoader.getDayOfYear(((Integer) Phone.get(calendar, "selectedMonth")).intValue(),
                ((Integer) Phone.get(calendar, "selectedDay")).intValue());
    }

    /** The Java weekday column (Sunday 0) of the selected day's Gregorian date. */
    private static int weekdayColumn(int[] gregorian) {
        // GMT has no daylight-saving shift, so the time of day kept from getInstance cannot push
        // the date set below onto another day.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Calendar months count from 0 while gregorianDate holds a 1-based month, hence the minus
        // one.
        date.set(gregorian[0], gregorian[1] - 1, gregorian[2]);
        // DAY_OF_WEEK runs from SUNDAY 1 to SATURDAY 7, so subtracting one gives columns 0 to 6.
        return date.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Moves of one day and one week must change the day-of-year by 1 and 7 even across month ends,
     * and afterwards the displayed month, weekday grid, Hijri date, prayer-time bytes and date
     * text must all follow the new selection.
     */
    @Test
    public void monthMovesByDayAndWeekAcrossMonthsAndShowsTheSelectedDay() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        PersianCalendar dates = CalendarScreen.getDateChecker(calendar);
        int today = selectedDayOfYear(calendar);
        // MONTH in java.util.Calendar is 0-based while gregorianDate holds a 1-based month, hence
        // the +1 in the expected array.
        assertEquals(ResourceLoader.getDayOfYear(calendar.getDate()[0], calendar.getDate()[1]), today);
        Calendar now = Calendar.getInstance(ResourceLoader.getTimeZone());
        assertArrayEquals(new int[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH) },
                (int[]) Phone.get(calendar, "gregorianDate"));

        // Key -4 moves one day forward; two presses of -3 then land one day before today.
        Phone.key(-4);
        assertEquals(today + 1, selectedDayOfYear(calendar));
        Phone.key(-3, -3);
        assertEquals(today - 1, selectedDayOfYear(calendar));
        // Six presses of -2 and one of -1 move by weeks: 6 × 7 − 7 = 35 days, so from today − 1
        // the selection ends at today + 34, a span longer than any month.
        Phone.key(-2, -2, -2, -2, -2, -2);
        dates.isTodayInRange();
        Phone.key(-1);
        int selected = selectedDayOfYear(calendar);
        assertEquals(today - 1 + 35, selected);

        // After the week moves the displayed month must have followed the selection into its new
        // month.
        int month = ((Integer) Phone.get(calendar, "selectedMonth")).intValue();
        int day = ((Integer) Phone.get(calendar, "selectedDay")).intValue();
        assertEquals(month, ((Integer) Phone.get(calendar, "displayedMonth")).intValue());
        int[] grid = (int[]) Phone.get(calendar, "dayInfo");
        int[] gregorian = (int[]) Phone.get(calendar, "gregorianDate");
        // Every cell whose value equals the selected day must sit in that date's Gregorian weekday
        // column; cell % 7 is the column in a seven-wide grid, e.g. cell 14 gives column 0,
        // Sunday.
        for (int cell = 0; cell < grid.length; cell++) {
            if (grid[cell] == day) {
                assertEquals(weekdayColumn(gregorian), cell % 7);
            }
        }
        // The Hijri date, prayer-time bytes and date text are each recomputed from the selection
        // and compared with the copies the screen stored.
        assertArrayEquals(dates.convertDate(month, day, 2), (int[]) Phone.get(calendar, "hijriDate"));
        assertArrayEquals(StartCanvas.loadEntry((short) selected), (byte[]) Phone.get(calendar, "times"));
        // Date text is year/month/day with month and day each passed through ResourceLoader.pad to
        // two places.
        assertEquals(dates.getPersianYear() + "/" + ResourceLoader.pad(month, 2) + "/" + ResourceLoader.pad(day, 2), calendar.getDateText());
    }

    /**
     * Moves the selection off today and overwrites currentDay with 0, then one DayChangeTask run
     * must bring back today's value, reset selectedIndex to 0 and put the selection back on today.
     */
    @Test
    public void dayChangeRefreshesToTheNewDay() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        int today = CalendarScreen.getCurrentDay(calendar);
        Phone.key(-2);
        Phone.set(calendar, "currentDay", new Integer(0));
        new DayChangeTask(calendar).run();
        assertEquals(today, CalendarScreen.getCurrentDay(calendar));
        assertEquals(new Integer(0), Phone.get(calendar, "selectedIndex"));
        assertEquals(ResourceLoader.getDayOfYear(calendar.getDate()[0], today), selectedDayOfYear(calendar));
    }

    /**
     * Two presses of -5 open the prayer-times page, whose title must be the calendar's date text
     * and whose times the entry for the selected day. Key 42, Canvas.KEY_STAR, then pages the
     * text: topLine becomes visibleLines when the text is longer than one page, else 0; with 5
     * visible lines of 12 it is 5, with 5 of 4 it is 0.
     */
    @Test
    public void prayerTimesPageShowsTheSelectedDayInPages() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        String date = calendar.getDateText();
        Phone.key(-5, -5);
        StartCanvas page = (StartCanvas) Phone.waitFor(StartCanvas.class);
        assertEquals(date, Phone.get(page, "pageTitle"));
        assertArrayEquals(StartCanvas.loadEntry((short) selectedDayOfYear(calendar)), (byte[]) Phone.get(page, "timeData"));
        TextView view = Phone.app.textView;
        assertTrue(view.paged);
        int perPage = view.visibleLines;
        Phone.key(42);
        assertEquals(perPage < view.lineCount ? perPage : 0, view.topLine);
        // The test passes only once -6 has brought the calendar back.
        Phone.key(-6);
        Phone.waitFor(CalendarScreen.class);
    }

    /**
     * From the calendar, -5, -2, -5 reaches the selected day's note list; returns once a
     * DayListCanvas is current.
     */
    private static DayListCanvas openNotes() throws Exception {
        Phone.key(-5, -2, -5);
        return (DayListCanvas) Phone.waitFor(DayListCanvas.class);
    }

    /**
     * Adds one note from the list: two -5 presses open the editor, one digit key types a letter,
     * the pause lets it commit, and -5 saves and returns to the list.
     */
    private static void typeNote(int key) throws Exception {
        Phone.key(-5, -5);
        Phone.waitFor(EventEditCanvas.class);
        Phone.key(key);
        // 1.3 s outlasts the editor's commit pause, as the editor test shows when the candidate
        // map hides after the same wait.
        Thread.sleep(1300);
        Phone.key(-5);
        Phone.waitFor(DayListCanvas.class);
    }

    /**
     * Adds a note, edits it, cancels a delete, deletes it, then adds another and checks that notes
     * stay with their day and that dayData marks the noted day.
     */
    @Test
    public void notesAreAddedEditedDeletedAfterConfirmationAndKeptPerDay() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        // Three -4 presses put the selection three days ahead, apart from today, whose store
        // dayListWindowFollowsTheSelection fills with its own notes.
        Phone.key(-4, -4, -4);
        int day = selectedDayOfYear(calendar);
        DayListCanvas list = openNotes();
        typeNote(50);
        assertEquals(new Integer(1), Phone.get(list, "itemCount"));
        // One typed letter gives a two-byte record; after the edit the same first record holds
        // three bytes while itemCount stays 1, so editing replaces the note instead of adding one.
        assertEquals(2, Phone.app.storeHandle.readRecord(Phone.app.storeHandle.listRecordIds()[0]).length);

        Phone.key(-5, -2, -5);
        Phone.waitFor(EventEditCanvas.class);
        Phone.key(51);
        Thread.sleep(1300);
        Phone.key(-5);
        Phone.waitFor(DayListCanvas.class);
        assertEquals(new Integer(1), Phone.get(list, "itemCount"));
        assertEquals(3, Phone.app.storeHandle.readRecord(Phone.app.storeHandle.listRecordIds()[0]).length);

        // One row lower the same path asks for confirmation first, with detailMode true; -6
        // cancels and the note is kept.
        Phone.key(-5, -2, -2, -5);
        assertEquals(Boolean.TRUE, Phone.get(list, "detailMode"));
        Phone.key(-6);
        assertEquals(new Integer(1), Phone.get(list, "itemCount"));
        // Repeating the path and confirming with a further -5 removes the note.
        Phone.key(-5, -2, -2, -5, -5);
        assertEquals(new Integer(0), Phone.get(list, "itemCount"));

        typeNote(52);
        Phone.key(-6);
        Phone.waitFor(CalendarScreen.class);
        // dayData is indexed from 0 while day-of-year starts at 1, hence day - 1.
        assertEquals(1, Settings.dayData[day - 1]);
        // The day after the noted one must list nothing; -3 then goes back to the noted day, which
        // lists one.
        Phone.key(-4);
        openNotes();
        assertEquals(new Integer(0), Phone.get(list, "itemCount"));
        Phone.key(-6);
        Phone.key(-3);
        openNotes();
        assertEquals(new Integer(1), Phone.get(list, "itemCount"));
        Phone.key(-6);
    }

    /**
     * For both keypad layouts, checks the end of each digit's candidate table, then types in the
     * editor: 2 twice cycles to its second candidate with the map shown, 3 starts a new letter,
     * the pause commits, -8 deletes one letter, and 4 with -5 saves.
     */
    @Test
    public void noteEditorCyclesCandidatesCommitsAfterThePauseDeletesAndSaves() throws Exception {
        Phone.calendar();
        // Two -2 presses move the selection 14 days ahead, a day no other test here writes notes
        // to.
        Phone.key(-2, -2);
        for (byte layout = 0; layout < 2; layout++) {
            Settings.keypadLayout = layout;
            byte[][] codes = layout == 0 ? Settings.keypadCodes : Settings.alternateKeypadCodes;
            for (int key = 0; key < 10; key++) {
                // Each digit's table ends with -85 + digit: -85 for 0 up to -76 for 9.
                assertEquals(-85 + key, codes[key][codes[key].length - 1]);
            }
            openNotes();
            Phone.key(-5, -5);
            EventEditCanvas editor = (EventEditCanvas) Phone.waitFor(EventEditCanvas.class);
            // Two presses of 2 inside the pause select its second candidate, index 1, and keep the
            // map shown.
            Phone.key(50, 50);
            assertTrue(EventEditCanvas.isMapVisible(editor));
            assertEquals(new Integer(1), Phone.get(editor, "selectedIndex"));
            // A different key commits the pending letter at once, so the caret moves to 1 while
            // 3's first candidate stays pending.
            Phone.key(51);
            assertEquals(1, EventEditCanvas.getCaretPosition(editor));
            // After the pause the map hides and the buffer holds both letters.
            Thread.sleep(1300);
            assertFalse(EventEditCanvas.isMapVisible(editor));
            assertEquals("" + (char) codes[2][1] + (char) codes[3][0], Phone.get(editor, "textBuffer").toString());
            // -8 removes the last letter and leaves the caret at 1.
            Phone.key(-8);
            assertEquals(1, EventEditCanvas.getCaretPosition(editor));
            // -5 follows 4 without a pause, so the save takes the pending letter too, and the
            // editor's buffer is null afterwards.
            Phone.key(52, -5);
            Phone.waitFor(DayListCanvas.class);
            assertEquals(null, Phone.get(editor, "textBuffer"));
            int[] ids = Phone.app.storeHandle.listRecordIds();
            // Each layout adds one record to the same day, so the count is layout + 1.
            assertEquals(layout + 1, ids.length);
            // Expected bytes: 2's second candidate, 4's first and a 0 byte, put through
            // TextReshaper.reshape before the comparison.
            byte[] typed = { codes[2][1], codes[4][0], 0 };
            new TextReshaper().reshape(typed, 2);
            boolean saved = false;
            // Any record of the day may match, since the record from the earlier layout is still
            // there.
            for (int i = 0; i < ids.length; i++) {
                saved |= java.util.Arrays.equals(typed, Phone.app.storeHandle.readRecord(ids[i]));
            }
            assertTrue(saved);
            Phone.key(-6);
        }
        Settings.keypadLayout = 0;
    }

    /**
     * Opens the introduction, longer than one screen, and checks line scrolling, landscape, the
     * font-size toggle keeping the reading place, and the sound toggle.
     */
    @Test
    public void introductionPageScrollsRotatesResizesAndTogglesItsSound() throws Exception {
        Phone.calendar();
        Phone.key(-5, -2, -2, -5);
        ContentCanvas page = (ContentCanvas) Phone.waitFor(ContentCanvas.class);
        TextView view = Phone.app.textView;
        assertTrue(view.lineCount > view.visibleLines);
        Phone.key(-2);
        assertEquals(1, view.topLine);
        Phone.key(-1);
        assertEquals(0, view.topLine);
        // After -7 turns the page to landscape, -3 moves one line down.
        Phone.key(-7);
        assertEquals(Boolean.TRUE, Phone.get(page, "landscape"));
        Phone.key(-3);
        assertEquals(1, view.topLine);
        byte size = Settings.fontSizeIndex;
        int offset = view.currentLine();
        // currentLine() is the text offset of the top line; after 42 toggles fontSizeIndex between
        // 0 and 1 the old offset must fall inside the new top line.
        Phone.key(42);
        assertEquals(1 - size, Settings.fontSizeIndex);
        assertTrue(view.currentLine() <= offset && offset < view.lineStarts[view.topLine + 1]);
        Phone.key(-5);
        // soundPlaying is expected true exactly when the sound player holds a player, so the check
        // holds whether or not the host could create one.
        assertEquals(Boolean.valueOf(Phone.app.soundPlayer.player != null), Phone.get(page, "soundPlaying"));
        Phone.key(-5);
        assertEquals(Boolean.FALSE, Phone.get(page, "soundPlaying"));
        assertEquals(null, Phone.app.soundPlayer.player);
        // A second 42 restores the font size before -6 returns to the calendar.
        Phone.key(42, -6);
        Phone.waitFor(CalendarScreen.class);
    }

    /**
     * The texts list starts idle with 3 pages and row 1; up from page 1 wraps to 3, down from 3
     * wraps to 1, and one more down reaches 2 and sets a scroll task.
     */
    @Test
    public void textsListWrapsItsSelectionAndOpensTheItemPage() throws Exception {
        Phone.calendar();
        Phone.key(-5, -2, -2, -2, -5);
        PagedListCanvas list = (PagedListCanvas) Phone.waitFor(PagedListCanvas.class);
        assertFalse(PagedListCanvas.isRunning(list));
        assertEquals(new Short((short) 3), Phone.get(list, "pageCount"));
        assertEquals(new Short((short) 1), Phone.get(list, "rowInPage"));
        Phone.key(-1);
        assertEquals(new Short((short) 3), Phone.get(list, "currentPage"));
        Phone.key(-2);
        assertEquals(new Short((short) 1), Phone.get(list, "currentPage"));
        Phone.key(-2);
        assertEquals(new Short((short) 2), Phone.get(list, "currentPage"));
        assertNotNull(Phone.get(list, "scrollTask"));

        // -7 opens page 2 in an AudioCanvas, whose bytes must equal page 2 of mth.tx and whose
        // folder is /mth.au/ with the page number added; 49, Canvas.KEY_NUM1, selects track 1.
        Phone.key(-7);
        AudioCanvas item = (AudioCanvas) Phone.waitFor(AudioCanvas.class);
        assertArrayEquals(Phone.app.resourceLoader.loadPageData(2, "mth.tx"), (byte[]) Phone.get(item, "contentBytes"));
        assertEquals("/mth.au/2", Phone.get(item, "folderPath"));
        Phone.key(49);
        assertEquals(new Integer(1), Phone.get(item, "currentTrack"));
        Phone.key(-6);
        Phone.waitFor(PagedListCanvas.class);
        Phone.key(-6);
        Phone.waitFor(CalendarScreen.class);
    }

    /**
     * Opens four settings pages in turn from the menu, one more -2 each time, changes one value
     * with -2 on page 2 and -4 on the others, and leaves with -5 and -6.
     */
    @Test
    public void settingsPagesWriteBackTheirValues() throws Exception {
        Phone.calendar();
        boolean alarm = Settings.alarmEnabled[0];
        boolean night = Settings.daylightSaving;
        byte volume = Settings.volumeLevel;
        for (int page = 0; page < 4; page++) {
            Phone.key(-5, -1, -1, -5);
            for (int i = 0; i < page; i++) {
                Phone.key(-2);
            }
            Phone.key(-5);
            Phone.waitFor(SettingsCanvas.class);
            Phone.key(page == 2 ? -2 : -4, -5, -6);
            Phone.waitFor(CalendarScreen.class);
        }
        assertEquals(!alarm, Settings.alarmEnabled[0]);
        assertEquals(!night, Settings.daylightSaving);
        assertEquals(1, Settings.keypadLayout);
        // Volume rises by one and stops at 10: 4 becomes 5, 10 stays 10.
        assertEquals(volume < 10 ? volume + 1 : 10, Settings.volumeLevel);
        // The old values are put back for later tests; keypadLayout goes back to 0 rather than to
        // a saved copy.
        Settings.alarmEnabled[0] = alarm;
        Settings.daylightSaving = night;
        Settings.keypadLayout = 0;
        Settings.volumeLevel = volume;
    }

    @Test
    public void azanThreadReadsTodaysTimes() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        AzanThread azan = new AzanThread(Phone.app);
        // loadTodayTimes, reached by reflection, must hold the same bytes StartCanvas.loadEntry
        // gives for today's day-of-year.
        Phone.call(azan, "loadTodayTimes");
        byte[] today = calendar.getDate();
        assertArrayEquals(StartCanvas.loadEntry(ResourceLoader.getDayOfYear(today[0], today[1])), (byte[]) Phone.get(azan, "azanTimes"));

        short city = Settings.cityIndex;
        // With cityIndex 99 the started thread is expected in TIMED_WAITING after half a second.
        Settings.cityIndex = 99;
        AzanThread withoutTimes = new AzanThread(Phone.app);
        withoutTimes.start();
        Thread.sleep(500);
        // The city index is restored before the assertion, so it is put back even when the
        // assertion fails.
        Settings.cityIndex = city;
        assertEquals(Thread.State.TIMED_WAITING, withoutTimes.getState());
        // running is cleared before interrupt, so when interrupt breaks the timed wait the thread
        // already sees the flag false.
        Phone.set(withoutTimes, "running", Boolean.FALSE);
        withoutTimes.interrupt();
    }

    /**
     * A 70 px downward drag at mid-width, y 80 to 150, moves the selection one week on; a tap at
     * the bottom right opens the menu and one at the bottom left closes it.
     */
    @Test
    public void touchGesturesBecomeKeys() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        int today = selectedDayOfYear(calendar);
        int middle = Settings.screenWidth / 2;
        Phone.drag(middle, 80, middle, 150);
        assertEquals(today + 7, selectedDayOfYear(calendar));
        Phone.tap(Settings.screenWidth - 5, Settings.screenHeight - 5);
        assertEquals(Boolean.TRUE, Phone.get(calendar, "menuOpen"));
        Phone.tap(5, Settings.screenHeight - 5);
        assertEquals(Boolean.FALSE, Phone.get(calendar, "menuOpen"));
    }
}
