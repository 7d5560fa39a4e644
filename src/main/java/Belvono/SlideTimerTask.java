/*
 * Each tick advances a start index through frames, stores the fitText result for the screen width
 * in value, and repaints the day list.
 */
package Belvono;

import java.util.TimerTask;

final class SlideTimerTask extends TimerTask {
    short index;
    short value;
    byte[] frames;
    private final DayListCanvas panel;

    public final void run() {
        DayListCanvas.setPendingRedraw(panel, true);
        index++;

        // Wraps at length minus one, so the last byte is never used as a start.
        if (index >= frames.length - 1) {
            index = 0;
        }

        value = (short) DayListCanvas.getApp(panel).resourceLoader.fitText(frames, index, Settings.screenWidth);
        panel.repaint();

        // After a wrap the timer thread sleeps one second, which holds back the following ticks.
        if (index == 0) {
            try {
            	Thread.sleep(1000L);
            } catch (Exception exception) {
            }

            return;
        }
    }

    public SlideTimerTask(DayListCanvas p) {
        panel = p;
        index = 0;
        value = 1;
        frames = null;
    }
}
