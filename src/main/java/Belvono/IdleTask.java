package Belvono;

/**
 * Keeps a PagedListCanvas reference, but run does nothing.
 */
final class IdleTask implements Runnable {
	private final PagedListCanvas canvas;

	IdleTask(PagedListCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
	}
}
