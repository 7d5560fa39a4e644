/*
 * Each timer tick flips the canvas highlight flag, requests a cursor draw and repaints, so
 * repeated scheduling makes the map blink.
 */
package Belvono;

import java.util.TimerTask;

final class BlinkMapTask extends TimerTask {
    private final EventEditCanvas map;

    public final void run() {
        EventEditCanvas.setHighlighted(map, !EventEditCanvas.isHighlighted(map));
        EventEditCanvas.requestCursorDraw(map, true);
        map.repaint();
    }

    public BlinkMapTask(EventEditCanvas c) {
        map = c;
    }
}
