/*
 * While the list canvas is playing, each tick advances a wrapping frame index, recomputes level
 * through nextLevel at the canvas speed and repaints.
 */
package Belvono;

import java.util.TimerTask;

public final class FrameTimerTask extends TimerTask {
    short level;
    byte[] frames;
    short index;
    private final PagedListCanvas panel;

    public final void run() {
        if (!PagedListCanvas.isPlaying(panel))
            return;

        PagedListCanvas.setFrameReady(panel, true);
        index++;

        // frames starts null, so the owner must assign it before a playing tick reaches this
        // check.
        if (index >= frames.length) {
            index = 0;
        }
        
        level = PagedListCanvas.nextLevel(panel, frames, index, frames.length, PagedListCanvas.getSpeed(panel));
        panel.repaint();
    }

    public FrameTimerTask(PagedListCanvas p) {
        panel = p;
        index = 0;
        level = 1;
        frames = null;
    }
}
