/*
 * While the owner reports running, steps its angle by 6 each 30 ms, resetting to 0 at 360, and
 * repaints the owner on every run.
 */
package Belvono;

import java.util.TimerTask;

final class SpinnerTask extends TimerTask {

    private final PagedListCanvas owner;

    public final void run() {
        if (PagedListCanvas.isRunning(owner)) {
            if (PagedListCanvas.getAngle(owner) >= 360) {
                PagedListCanvas.setAngle(owner, (short) 0);
            } else {
                PagedListCanvas.addAngle(owner, 6);
            }
            // A fresh task is scheduled because a TimerTask cannot be scheduled twice.
            PagedListCanvas.getTimer(owner).schedule(new SpinnerTask(owner), 30L);
        } else {
            PagedListCanvas.setRunning(owner, false);
        }

        owner.repaint();
        owner.serviceRepaints();
    }

    public SpinnerTask(PagedListCanvas owner) {
        this.owner = owner;
    }
    
}
