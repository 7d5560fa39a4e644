/*
 * Places today's date, read at a fixed GMT offset, on a day of a Persian year that starts at a
 * reference Gregorian date, and builds a 42-cell month grid from it. isTodayInRange has to succeed
 * first. It sets persianMonth, the day and the weekday of day 1, which buildMonthGrid, nextMonth
 * and previousMonth then use and shift. convertDate turns a Persian month and day into a Gregorian
 * date, or into a date counted through customMonthDays. Leap-year month lengths are written into
 * the shared tables and stay there for later calls.
 */
package unnamed;

import Belvono.Settings;

import java.util.Calendar;
import java.util.TimeZone;

public final class PersianCalendar {
    /**
     * convertDate with dir 2 walks these month lengths, starting from the month that holds
     * islamicDay.
     */
    private byte[] customMonthDays;
    private byte[] persianMonthDays;
    private byte[] gregorianMonthDays;
    /**
     * The Gregorian reference date, which isTodayInRange treats as day 1 of the Persian year.
     */
    private int gregorianYear;
    private int gregorianMonth;
    private int gregorianDay;
    private int persianYear;
    private int year;
    private int month;
    private int weekday;
    private int dayOfMonth;
    private int dayOfYear;
    private int persianMonth;
    private int persianDay;
    private int selectedDay;
    private int startWeekday;
    private int[] calendarGrid;
    private int islamicYear;
    private int islamicMonth;
    private int islamicDay;
    private int yearResult;
    private int monthResult;
    private int dayResult;
    private int gregorianYearResult;
    private int gregorianMonthResult;
    private int gregorianDayResult;
    /**
     * Today's Persian month. It keeps its value while persianMonth moves.
     */
    private int monthIndex;
    private TimeZone timeZone;

    public PersianCalendar(int[] yearsAry) {
        // Offset depends on the daylightSaving setting: 4:30 hours when set, 3:30 hours otherwise.
        timeZone = Settings.daylightSaving ? TimeZone.getTimeZone("GMT+4:30") : TimeZone.getTimeZone("GMT+3:30");
        gregorianYear = 2009;
        gregorianMonth = 3;
        gregorianDay = 21;
        persianYear = 1388;
        islamicYear = 1430;
        islamicMonth = 3;
        islamicDay = 23;
        // yearsAry holds the Persian year in [0], the islamic year, month and day in [1..3], the
        // Gregorian ones in [4..6], then 13 month lengths, so it needs at least 20 entries.
        persianYear = yearsAry[0];
        islamicYear = yearsAry[1];
        islamicMonth = yearsAry[2];
        islamicDay = yearsAry[3];
        gregorianYear = yearsAry[4];
        gregorianMonth = yearsAry[5];
        gregorianDay = yearsAry[6];
        customMonthDays = new byte[13];
        int indx = 0;
        while (indx < customMonthDays.length) {
            customMonthDays[indx] = (byte) yearsAry[indx + 7];
            indx++;
        }
        gregorianMonthDays = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        persianMonthDays = new byte[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
    }

    public final boolean isTodayInRange() {
        // current date in the configured time zone
        month = Calendar.getInstance(timeZone).get(Calendar.MONTH) + 1;
        year = Calendar.getInstance(timeZone).get(Calendar.YEAR);
        dayOfMonth = Calendar.getInstance(timeZone).get(Calendar.DAY_OF_MONTH);
        weekday = Calendar.getInstance(timeZone).get(Calendar.DAY_OF_WEEK);
        // A year counts as leap when its distance from 2008 is divisible by 4.
        boolean gregorianLeapYear = (gregorianYear - 2008) % 4 == 0;
        if (gregorianLeapYear)
            gregorianMonthDays[1] = 29;
        // dayOfYear counts days from the reference date, starting at 1. Example with a 21 March
        // reference and today 1 May: 31 - 21 + 1 = 11, plus 1, plus April's 30 from the loop,
        // gives 42.
        if (gregorianYear == year && (month > gregorianMonth || month == gregorianMonth && dayOfMonth >= gregorianDay)) {
            if (month == gregorianMonth) {
                dayOfYear = dayOfMonth - gregorianDay + 1;
            } else {
                dayOfYear = gregorianMonthDays[gregorianMonth - 1] - gregorianDay + 1;
                dayOfYear = dayOfMonth + dayOfYear;
            }
            int mn = gregorianMonth;
            while (mn < month - 1) {
                dayOfYear += gregorianMonthDays[mn];
                mn++;
            }
        } else if (gregorianYear == year - 1) {
            // For the next Gregorian year, the rest of the reference month, a fixed 275 and each
            // whole month before today's are added to today's day.
            dayOfYear = gregorianMonthDays[gregorianMonth - 1] - gregorianDay + 1;
            dayOfYear = dayOfMonth + dayOfYear;
            dayOfYear += 275;
            int mn = 1;
            while (mn < month) {
                dayOfYear += gregorianMonthDays[mn - 1];
                mn++;
            }
            // The table holds the reference year's February; this year's may be a day longer or
            // shorter.
            if (month > 2)
                dayOfYear += ((year - 2008) % 4 == 0 ? 29 : 28) - gregorianMonthDays[1];
        } else {
            return false;
        }
        boolean persianLeapYear = (persianYear - 1387) % 4 == 0;
        // A leap year's Esfand has 30 days, which makes the year 366 days long.
        if (persianLeapYear)
            persianMonthDays[11] = 30;
        int sum = 0;
        int idx = 0;
        // sum is 365, or 366 once the last month is 30. A later day falls outside this Persian
        // year.
        while (idx < persianMonthDays.length) {
            sum += persianMonthDays[idx];
            idx++;
        }
        if (dayOfYear <= sum) {
            int totalDays = dayOfYear;
            int c = 0;
            // Example: dayOfYear 42 loses month 1's 31 days and leaves day 11 of month 2.
            while (totalDays > persianMonthDays[c]) {
                totalDays -= persianMonthDays[c];
                c++;
            }
            persianDay = totalDays;
            selectedDay = persianDay;
            monthIndex = persianMonth = c + 1;
            // Java's % can give a negative result, and the next steps keep the value in 1..7.
            // Example: day 1 on weekday 7 gives -6, then 14, then 7, so day 1 lands in the last
            // column.
            startWeekday = (persianDay - weekday) % 7;
            startWeekday = 7 - startWeekday + 1;
            if (startWeekday > 7) {
                startWeekday -= 7;
            }
            return true;
        }
        return false;
    }

    public final int[] buildMonthGrid() {
        calendarGrid = null;
        // Six weeks of seven cells. The highest index used is 6 + 30 = 36, and cells outside the
        // month stay 0.
        calendarGrid = new int[42];
        int idx = 0;
        while (idx < persianMonthDays[persianMonth - 1]) {
            calendarGrid[idx + startWeekday - 1] = idx + 1;
            idx++;
        }
        return calendarGrid;
    }

    public final int getMonthIndex() {
        return monthIndex;
    }

    public final int getSelectedDay() {
        return selectedDay;
    }

    public final int getPersianMonth() {
        return persianMonth;
    }

    public final int getPersianYear() {
        return persianYear;
    }

    public final int getMonthDays(int mon) {
        return persianMonthDays[mon - 1];
    }

    public final int[] convertDate(int month1, int day1, int dir) {
        try {
            int year;
            int month;
            int day;
            int[] result = new int[3];
            // This becomes the day of the Persian year, counted from 1.
            int totalDays = day1;
            int i = 0;
            while (i < month1 - 1) {
                totalDays += persianMonthDays[i];
                i++;
            }
            if (dir == 0) {
                // Counts from 1 January. With a 21 March reference, Persian 1/1 gives 80, which
                // the walk reduces by 31 and 28 to 21 March.
                totalDays += gregorianDay + gregorianMonthDays[0] + gregorianMonthDays[1] - 1;
                year = gregorianYear;
                int idx = 0;
                while (totalDays > gregorianMonthDays[idx]) {
                    totalDays -= gregorianMonthDays[idx];
                    // Past December (idx 11) the count starts the next year at January and uses
                    // that year's February.
                    if (idx % 11 != 0 || idx == 0) {
                        idx++;
                    } else {
                        year = gregorianYear;
                        year++;
                        boolean leapYear = (year - 2008) % 4 == 0;
                        if (leapYear)
                            gregorianMonthDays[1] = 29;
                        idx = 0;
                    }
                }
                // Puts back the reference year's February after a rollover changed it.
                if (year != gregorianYear) {
                    boolean referenceLeapYear = (gregorianYear - 2008) % 4 == 0;
                    if (referenceLeapYear) {
                        gregorianMonthDays[1] = 29;
                    } else {
                        gregorianMonthDays[1] = 28;
                    }
                }
                month = idx + 1;
                day = totalDays;
                gregorianYearResult = year;
                gregorianMonthResult = month;
                gregorianDayResult = day;
                result[0] = gregorianYearResult;
                result[1] = gregorianMonthResult;
                result[2] = gregorianDayResult;
            } else if (dir == 2) {
                year = islamicYear;
                month = islamicMonth;
                day = islamicDay;
                // idx is first the day reached inside the starting month. Example: with a 29-day
                // first entry, day 23 and Persian 1/10, idx is 32. The 7 days left in that month
                // are removed, leaving 3, which gives month + 1, day 3 if the next entry is 30.
                int idx = day + totalDays - 1;
                if (idx > customMonthDays[0]) {
                    totalDays -= customMonthDays[0] - day + 1;
                    idx = 1;
                    while (idx < 13 && totalDays > customMonthDays[idx]) {
                        totalDays -= customMonthDays[idx];
                        idx++;
                    }
                    if ((month += idx) > 12) {
                        year++;
                    }
                    // 12 % 12 = 0 is mapped back to 12.
                    month = 0 == (month %= 12) ? 12 : month;
                    day = totalDays;
                } else {
                    day += totalDays - 1;
                }
                yearResult = year;
                monthResult = month;
                dayResult = day;
                result[0] = yearResult;
                result[1] = monthResult;
                result[2] = dayResult;
            }
            // Any other dir gives {0, 0, 0}. An exception is printed and yields null.
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public final boolean nextMonth() {
        if (persianMonth == 12)
            return false;
        // The month's length mod 7 shifts the weekday. Example: a 31-day month moves 7 to 10,
        // which wraps to 3. Adding at most 3 to 1..7 stays within 1..7 after the wrap.
        weekday += persianMonthDays[persianMonth - 1] % 7;
        if (weekday > 7) {
            weekday %= 7;
        }
        startWeekday += persianMonthDays[persianMonth - 1] % 7;
        if (startWeekday > 7) {
            startWeekday %= 7;
        }
        persianMonth++;
        return true;
    }

    public final boolean previousMonth() {
        if (persianMonth == 1)
            return false;
        // The month is decremented first, so the shift uses the length of the month being entered.
        persianMonth--;
        weekday -= persianMonthDays[persianMonth - 1] % 7;
        if (weekday <= 0) {
            weekday += 7;
        }
        startWeekday -= persianMonthDays[persianMonth - 1] % 7;
        if (startWeekday <= 0) {
            startWeekday += 7;
        }
        return true;
    }
}
