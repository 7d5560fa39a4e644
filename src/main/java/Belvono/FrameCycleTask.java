package Belvono;

import java.util.TimerTask;

final class FrameCycleTask extends TimerTask {
	private final CalendarScreen screen;

	public final void run() {
		// The frame index cycles from 0 to count - 1 and then back to 0. For example, a count of 5
		// cycles 0, 1, 2, 3, 4.
		CalendarScreen.setFrameIndex(this.screen, CalendarScreen.getFrameIndex(this.screen) < CalendarScreen.getFrameCount(this.screen) - 1 ? CalendarScreen.getFrameIndex(this.screen) + 1 : 0);
		CalendarScreen.setFrameChanged(this.screen, true);
		this.screen.repaint();
		// serviceRepaints forces the frame to be painted before the next tick.
		this.screen.serviceRepaints();
	}

	public FrameCycleTask(CalendarScreen screen) {
		this.screen = screen;
	}
}
