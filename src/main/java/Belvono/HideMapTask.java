package Belvono;

import java.util.TimerTask;

/**
 * Timer task that hides the map, then inserts the pending key at the caret and clears the
 * selection.
 */
final class HideMapTask extends TimerTask {
    private final EventEditCanvas map;

    public final void run() {
        EventEditCanvas.clearMapVisible(map, false);
        System.out.println(new StringBuffer().append("HIDE MAP:").append(EventEditCanvas.isMapVisible(map)).toString());
        // Runs after clearMapVisible so the key lands in the text once the map is gone.
        EventEditCanvas.insertCharAt(map, EventEditCanvas.getPendingKey(map), EventEditCanvas.getCaretPosition(map));
        EventEditCanvas.resetSelectedIndex(map, 0);
    }

    public HideMapTask(EventEditCanvas c) {
        map = c;
    }
}
