/*
 * Tests for PersianCalendar, which is built from a 20-int array holding the Persian year, a Hijri
 * date, a Gregorian start date and thirteen Hijri month lengths. Several tests start the year on
 * the real current date, read in a fixed offset zone chosen by Settings.daylightSaving, so they
 * check behaviour relative to the clock. Each grid or stepping test calls isTodayInRange before
 * using the month methods.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import Belvono.Settings;

public class PersianCalendarTest {
    /**
     * Copied into slots 7 to 19. The Hijri conversions below depend on these lengths.
     */
    private static final int[] MONTHS = { 29, 29, 29, 30, 30, 29, 30, 30, 30, 29, 30, 29, 30 };

    private static PersianCalendar startingOn(int persianYear, int year, int month, int day) {
        // Slots 0 to 6 hold the Persian year, the Hijri year, month and day, and the Gregorian
        // year, month and day.
        int[] values = new int[20];
        int[] head = { persianYear, 1430, 3, 23, year, month, day };
        System.arraycopy(head, 0, values, 0, 7);
        System.arraycopy(MONTHS, 0, values, 7, 13);
        return new PersianCalendar(values);
    }

    private static Calendar today() {
        return Calendar.getInstance(java.util.TimeZone.getTimeZone(Settings.daylightSaving ? "GMT+4:30" : "GMT+3:30"));
    }

    private static PersianCalendar startingToday() {
        Calendar now = today();
        // The month gets 1 added because Calendar.MONTH is zero-based.
        return startingOn(1388, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void todayIsInRangeFromTheStartDayOnly() {
        PersianCalendar calendar = startingToday();
        assertTrue(calendar.isTodayInRange());
        // A year that starts today selects month 1, day 1.
        assertEquals(1, calendar.getSelectedDay());
        assertEquals(1, calendar.getMonthIndex());

        Calendar tomorrow = today();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(startingOn(1388, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)).isTodayInRange());
        // A start in 2009 puts today outside the year, just as a start tomorrow does.
        assertFalse(startingOn(1388, 2009, 3, 21).isTodayInRange());
    }

    @Test
    public void monthGridPlacesDaysOnTheirWeekdays() {
        PersianCalendar calendar = startingToday();
        calendar.isTodayInRange();
        int[] grid = calendar.buildMonthGrid();
        // 42 cells make six weeks of seven days.
        assertEquals(42, grid.length);
        int firstCell = 0;
        while (grid[firstCell] == 0) {
            firstCell++;
        }
        // Day 1 is today, so its column is today's weekday, counting Sunday as 0.
        assertEquals(today().get(Calendar.DAY_OF_WEEK) - 1, firstCell % 7);
        assertEquals(31, grid[firstCell + 30]);
        assertEquals(0, grid[firstCell + 31]);

        calendar.nextMonth();
        int[] next = calendar.buildMonthGrid();
        int nextFirst = 0;
        while (next[nextFirst] == 0) {
            nextFirst++;
        }
        // The next month starts in the column after day 31.
        assertEquals((firstCell + 31) % 7, nextFirst % 7);
    }

    @Test
    public void convertsToGregorianAndHijriAcrossTheirYearEnds() {
        PersianCalendar calendar = startingOn(1388, 2009, 3, 21);
        assertArrayEquals(new int[] { 2009, 3, 21 }, calendar.convertDate(1, 1, 0));
        // Day 287 of the year: six months of 31 days plus three of 30 is 276, plus 11. Counted
        // from 21 March 2009, that is 1 January 2010.
        assertArrayEquals(new int[] { 2010, 1, 1 }, calendar.convertDate(10, 11, 0));
        assertArrayEquals(new int[] { 1430, 3, 23 }, calendar.convertDate(1, 1, 2));
        // Seven days after 3/23 go past a 29-day month 3, which gives 4/1.
        assertArrayEquals(new int[] { 1430, 4, 1 }, calendar.convertDate(1, 8, 2));
        assertArrayEquals(new int[] { 1431, 4, 3 }, calendar.convertDate(12, 29, 2));
        // Kind 1 is not converted and returns zeros.
        assertArrayEquals(new int[] { 0, 0, 0 }, calendar.convertDate(1, 1, 1));

        Calendar now = today();
        // If today is before 21 March, the Persian year began in the previous Gregorian year.
        int year = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < 2 || now.get(Calendar.MONTH) == 2 && now.get(Calendar.DAY_OF_MONTH) < 21 ? 1 : 0);
        PersianCalendar leap = startingOn(1387, year, 3, 21);
        assertTrue(leap.isTodayInRange());
        // A start in 1387 gives month 12 thirty days, while 1388 gives 29, as checked further
        // down.
        assertEquals(30, leap.getMonthDays(12));
        assertArrayEquals(new int[] { year + 1, 1, 1 }, leap.convertDate(10, 11, 0));
    }

    @Test
    public void monthsStepOnlyInsideTheYear() {
        PersianCalendar calendar = startingToday();
        calendar.isTodayInRange();
        // No month comes before month 1.
        assertFalse(calendar.previousMonth());
        int steps = 0;
        while (calendar.nextMonth()) {
            steps++;
        }
        // From month 1, eleven steps reach month 12, and then nextMonth returns false.
        assertEquals(11, steps);
        assertEquals(12, calendar.getPersianMonth());
        assertEquals(29, calendar.getMonthDays(12));
        assertTrue(calendar.previousMonth());
        assertEquals(11, calendar.getPersianMonth());
    }
}
