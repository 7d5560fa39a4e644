package Belvono;

/**
 * Reads the texts list's rows, hands them to the list and shows it. The rows are page 0 of the
 * texts, one glyph-coded title per row, rows split at 0xE0; row n opens page n of the same texts
 * and plays the tracks /mth.au/n0.amr to /mth.au/n9.amr.
 */
final class LoadingThread implements Runnable {
    private final PagedListCanvas canvas;

    LoadingThread(PagedListCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        Nafahat app = PagedListCanvas.getApp(canvas);
        byte[] data = app.resourceLoader.loadPageData(0, "mth.tx");
        int count = 1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0xE0) count++;
        }
        byte[][] rows = new byte[count][];
        int row = 0;
        int from = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == (byte) 0xE0) {
                rows[row] = new byte[i - from];
                System.arraycopy(data, from, rows[row++], 0, i - from);
                from = i + 1;
            }
        }
        canvas.setData(rows, "mth.tx", "/mth.au/", app.resourceLoader.loadImage("/content/mth.ti"), (byte) 5);
        PagedListCanvas.setRunning(canvas, false);
        app.display.setCurrent(canvas);
    }
}
