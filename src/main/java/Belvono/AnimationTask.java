/*
 * While the canvas is running, each tick marks it dirty, moves index one byte along text and wraps
 * to 0 at the end, sets step from nextLevel at the canvas speed, and repaints.
 */
package Belvono;

import java.util.TimerTask;

public final class AnimationTask extends TimerTask {
	short index;
	short step;
	byte[] text;
	private final PagedListCanvas canvas;

	public final void run() {
		if (!PagedListCanvas.isRunning(canvas)) {
			return;
		}
		PagedListCanvas.setDirty(canvas, true);
		++index;
		if (index >= text.length) {
			index = 0;
		}
		step = PagedListCanvas.nextLevel(canvas, text, index, text.length, PagedListCanvas.getSpeed(canvas));

		canvas.repaint();
	}

	public AnimationTask(PagedListCanvas canvas) {
		this.canvas = canvas;
		index = 0;
		step = 1;
		text = null;
	}
}
