package Belvono;

/**
 * Keeps a ScrollCanvas reference, but run does nothing.
 */
final class IdleTask implements Runnable {
	private final ScrollCanvas canvas;

	IdleTask(ScrollCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
	}
}
