/*
 * A timer task that keeps a CalendarScreen on today's date. Each run asks the screen's date
 * checker whether today is in range; a new day rebuilds the month view, and an out-of-range day
 * stops the screen's timers and shows a new calendar page.
 */
package Belvono;

import java.util.TimerTask;

final class DayChangeTask extends TimerTask {

	private final CalendarScreen owner;

	public DayChangeTask(CalendarScreen owner) {
		this.owner = owner;

	}

	public final void run() {
		boolean changeDateFlag = CalendarScreen.getDateChecker(owner).isTodayInRange();
		if (changeDateFlag) {
			int newCurrDay = CalendarScreen.getDateChecker(owner).getSelectedDay();
			System.out.println("CURR DAY:" + newCurrDay + ":"
					+ CalendarScreen.getCurrentDay(owner));
			// The view is rebuilt only when the checker's day differs from the screen's current
			// day.
			if (newCurrDay != CalendarScreen.getCurrentDay(owner)) {
				CalendarScreen.setDate(owner, CalendarScreen.getDateChecker(owner)
						.getMonthIndex());
				System.out.println("CHANGED");
				owner.resetView();
				CalendarScreen.setDayInfo(owner, CalendarScreen
						.getDateChecker(owner).buildMonthGrid());

				CalendarScreen.setSelectedIndex(owner, 0);

				CalendarScreen.refreshDays(owner);

				CalendarScreen.refreshEvents(owner);
				CalendarScreen.refreshTimes(owner);

				CalendarScreen.setNeedsRedraw(owner, true);

				owner.repaint();
			}
		} else {
			// Both timers are cancelled and cleared before the display changes, so neither keeps
			// firing against this screen.
			CalendarScreen.getDayTimer(owner).cancel();
			CalendarScreen.setDayTimer(owner, null);

			// Update Timer
			CalendarScreen.getUpdateTimer(owner).cancel();
			CalendarScreen
					.setUpdateTimer(owner, null);

			CalendarPageCanvas calendarCanvas = new CalendarPageCanvas(
					owner.app, owner.app.textView);

			calendarCanvas.initialize();

			owner.app.display
					.setCurrent(calendarCanvas);

		}
	}

}
