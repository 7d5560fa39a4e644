/*
 * Shows a scrolling list of encoded text rows, one of which is selected and can be opened in an
 * AudioCanvas. setData supplies the rows and computes the list geometry; until it has run, paint
 * shows a loading spinner and starts a LoadingThread and a timer task. Rows in the visible window
 * are rendered once into cached images by loadVisiblePages, while the selected row is rendered
 * fresh in drawList. When the selected row is too wide, a FrameTimerTask repeatedly asks paint to
 * redraw only that row. currentPage is the 1-based selected row, firstVisible is the first row in
 * the window and rowInPage is the selection's place within the window, and key handling keeps the
 * three in step.
 */
package Belvono;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedListCanvas extends Canvas {
	private Nafahat midlet;
	private TextView decoder;
	private AudioCanvas itemScreen;
	private short rowHeight = 35;
	/**
	 * One encoded byte array per list row; the "pages" in this class's names are these rows.
	 */
	private byte[][] pages = null;
	private short originX = 10;
	private short originY = 10;
	private short areaTop;
	private short areaLeft;
	private short areaWidth;
	private short areaHeight;
	private boolean navEnabled = true;
	private boolean loading = false;
	private boolean needsBackground = true;
	private boolean needsFooter = true;
	/**
	 * Stays true until setData finishes, and while it is true paint shows only the loading screen.
	 */
	private boolean setupPending = true;
	/**
	 * Set whenever the visible window moves, so the next paint re-renders the cached row images.
	 */
	private boolean needsReload = true;
	boolean dirty = false;
	private short scrollOffset = 0;
	private int backgroundColor = 11395062;
	private int textColor = 8632516;
	private int lineColor = 1074817;
	private Timer timer;
	private FrameTimerTask scrollTask;
	private short scrollDelay = 200;
	private boolean scrollPending = false;
	private Image footerBar;
	private Image rightIcon;
	private Image leftButton;
	private Image topBanner;
	private Image rightBadge;
	/**
	 * 1-based index of the selected row in pages, also shown as the first number of the footer
	 * counter.
	 */
	private short currentPage = 1;
	private short itemWidth = 100;
	private short visibleRows = 4;
	private short pageCount = 0;
	/**
	 * 1-based position of the selected row inside the visible window, used to place its scrolling
	 * image.
	 */
	private short rowInPage = 1;
	private short firstVisible = 1;
	private Image[] pageImages;
	private String titleText;
	private String labelPrefix;
	private byte rightMargin;
	private DigitFontRenderer textRenderer;

	public PagedListCanvas(Nafahat midlet, TextView decoder, DigitFontRenderer textRenderer) {
		this.midlet = midlet;
		this.decoder = decoder;
		this.textRenderer = textRenderer;
		this.timer = new Timer();
		this.setFullScreenMode(true);
	}

	/**
	 * java.util.TimerTask objects cannot be scheduled again once cancelled, so the field is
	 * cleared and drawList always creates a new task afterwards.
	 */
	private void stopScroll() {
		if (this.scrollTask != null) {
			this.scrollTask.cancel();
			this.scrollTask = null;
		}
	}

	public final void paint(Graphics graphics) {
		if (this.setupPending) {
			// The first paint starts the loader and the timer task, and every later paint before
			// setData draws the spinner.
			if (this.loading) {
				graphics.setColor(this.backgroundColor);
				graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
				graphics.setColor(this.textColor);
				graphics.drawString("Loading ...", (Settings.screenWidth - Font.getDefaultFont().stringWidth("Loading ...")) / 2, (Settings.screenHeight - 50) / 2 - 30, 0);
				int angle = 0;
				int green = 255;
				int blue = 255;

				// Spinner made of fading arc segments, rotated by scrollOffset
				while(angle < 220) {
					graphics.setColor(255, green, blue);
					graphics.fillArc((Settings.screenWidth - 50) / 2, (Settings.screenHeight - 50) / 2, 50, 50, this.scrollOffset + angle, 6);
					angle += 6;
					green -= 3;
					blue -= 6;
				}

				graphics.setColor(this.backgroundColor);
				// A 25 pixel disc in the background colour hollows the 50 pixel arcs into a ring.
				graphics.fillArc((Settings.screenWidth - 25) / 2, (Settings.screenHeight - 25) / 2, 25, 25, 0, 360);
				return;
			}

			graphics.setColor(this.backgroundColor);
			graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
			new Thread(new LoadingThread(this)).start();
			this.loading = true;
			this.timer.schedule(new SpinnerTask(this), 10L);
			return;
		}

		if (this.needsReload) {
			this.loadVisiblePages();
		}

		// A full redraw clears the whole screen first, so the list and then the chrome are drawn
		// over a blank background.
		if (this.needsFooter) {
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
		}

		if (this.needsBackground) {
			this.drawList(graphics);
			this.needsBackground = !this.needsBackground;
		}

		// Timer-driven update: only the selected row is redrawn, using the task's full row text,
		// its start index and its length, without touching the other rows or the footer.
		if (this.scrollPending) {
			this.scrollPending = false;
			this.configureDecoder(this.itemWidth, this.rowHeight, this.textColor);
			this.decoder.setText(this.scrollTask.frames, this.scrollTask.index, this.scrollTask.level);
			this.decoder.render();
			// The row's y position is rowHeight times its index in the window plus originY, so
			// rowInPage 3 with 35 pixel rows sits 70 pixels below originY.
			graphics.drawImage(this.decoder.getImage(), this.originX, this.rowHeight * (this.rowInPage - 1) + this.originY, 0);
			this.scrollPending = false;
		}

		if (this.needsFooter) {
			graphics.drawImage(this.topBanner, 0, 0, 0);
			graphics.drawImage(this.rightBadge, Settings.headerWidth - this.rightBadge.getWidth() - this.rightMargin, 5, 0);
			graphics.drawImage(this.footerBar, 0, Settings.screenHeight - Settings.footerHeight, 0);
			int iconY = Settings.screenHeight - Settings.footerHeight;
			iconY += (Settings.footerHeight - this.leftButton.getHeight()) / 2;
			graphics.drawImage(this.leftButton, 0, iconY, 0);
			graphics.drawImage(this.rightIcon, this.footerBar.getWidth() - this.rightIcon.getWidth(), iconY, 0);
			String counter;
			// The counter shows the selected row over the total, for example "3/10", centred
			// horizontally in the footer.
			int counterWidth = DigitFontRenderer.textWidth(counter = new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString());
			int counterX = (Settings.screenWidth - counterWidth) / 2;
			int counterY = Settings.screenHeight - 11;
			// Centres text 11 pixels high in the footer: with a 320 pixel screen and a 31 pixel
			// footer it starts at 309 minus 10, which is 299.
			counterY -= (Settings.footerHeight - 11) / 2;
			this.textRenderer.drawText(graphics, counter, counterX, counterY, (byte)1, (byte)2);
			this.needsFooter = !this.needsFooter;
		}

	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == -6) {
			this.stopScroll();
			this.pages = null;
			this.midlet.display.setCurrent(this.midlet.calendar);
		} else if (keyCode == -7) {
			this.openItemScreen();
		} else {
			int action;
			// Number keys get an action that matches no case, which keeps getGameAction from
			// turning them into directions.
			if (keyCode >= 48 && keyCode <= 57) {
				action = -100;
			} else {
				action = this.getGameAction(keyCode);
			}

			switch(action) {
			// Canvas.UP: at the top of the window the window scrolls up one row; on the first row
			// the selection wraps to the last row.
			case 1:
				if (this.pageCount <= 0) {
					return;
				}

				this.needsBackground = true;
				this.needsFooter = true;
				if (this.currentPage == this.firstVisible) {
					if (this.currentPage != 1) {
						this.currentPage--;
						this.firstVisible--;
					} else {
						// Wrapping places the last row at the bottom of the window: 10 rows and 4
						// visible rows give firstVisible 7, showing rows 7 to 10.
						this.currentPage = this.pageCount;
						this.firstVisible = (short)(this.pageCount - this.visibleRows + 1);
						this.rowInPage = this.visibleRows;
					}

					this.needsReload = true;
				} else {
					this.currentPage--;
					this.rowInPage--;
				}

				this.repaint();
				return;
			// Canvas.DOWN: at the bottom of the window the window scrolls down one row; on the
			// last row everything returns to the first row.
			case 6:
				if (this.pageCount <= 0) {
					return;
				}

				this.needsBackground = true;
				this.needsFooter = true;
				if (this.rowInPage >= this.visibleRows) {
					if (this.currentPage != this.pageCount) {
						this.currentPage++;
						this.firstVisible++;
					} else {
						this.currentPage = 1;
						this.firstVisible = 1;
						this.rowInPage = 1;
					}

					this.needsReload = true;
				} else {
					this.currentPage++;
					this.rowInPage++;
				}

				this.repaint();
				return;
			// Canvas.FIRE opens the selected row, just as key -7 does.
			case 8:
				this.openItemScreen();
				break;
			default:
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		this.midlet.pointerManager.onPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		this.midlet.pointerManager.onReleased(x, y);
		switch(this.midlet.pointerManager.detectGesture()) {
		case 31:
			this.keyPressed(-6);
			return;
		case 32:
			this.keyPressed(-5);
			return;
		case 33:
			this.keyPressed(-7);
		default:
		}
	}

	protected final void pointerDragged(int x, int y) {
		this.midlet.pointerManager.onDragged(x, y);
		switch(this.midlet.pointerManager.detectGesture()) {
		case 21:
			this.keyPressed(-2);
			return;
		case 22:
			this.keyPressed(-4);
			return;
		case 23:
			this.keyPressed(-1);
			return;
		case 24:
			this.keyPressed(-3);
			return;
		default:
		}
	}

	/**
	 * Stops the scrolling task first, so it does not keep running for this canvas while the new
	 * screen is shown; the label is labelPrefix followed by the row number.
	 */
	private void openItemScreen() {
		this.stopScroll();
		this.itemScreen = new AudioCanvas(this.midlet, this.midlet.textView);
		this.itemScreen.open(this.titleText, this.currentPage, new StringBuffer().append(this.labelPrefix).append(this.currentPage).toString(), this.rightBadge, this.rightMargin);
		this.midlet.display.setCurrent(this.itemScreen);
	}

	protected final void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	/**
	 * Redraws the framed list area and the rows of the current window; cached images serve the
	 * unselected rows, and only the selected row is rendered again.
	 */
	private void drawList(Graphics graphics) {
		this.stopScroll();
		graphics.setColor(this.backgroundColor);
		graphics.fillRect(this.areaLeft, this.areaTop, this.areaWidth, this.areaHeight);
		graphics.setColor(this.lineColor);
		graphics.drawRoundRect(this.areaLeft, this.areaTop, this.areaWidth, this.areaHeight, 2, 2);

		for(int row = this.firstVisible - 1; row < this.pages.length && row < this.visibleRows + (this.firstVisible - 1); ++row) {
			byte[] text;
			Image image;
			if (row == this.currentPage - 1) {
				short fitLength;
				// A selected row that does not fit shows its longest fitting prefix, and a scroll
				// task starts after 500 ms and then runs every scrollDelay ms.
				if ((fitLength = this.findFitLength(this.pages[row], 0, this.pages[row].length, this.itemWidth)) != this.pages[row].length) {
					text = new byte[fitLength];
					System.arraycopy(this.pages[row], 0, text, 0, fitLength);
					// The selected row is wider than the list: scroll it with a timer task
					this.stopScroll();
					if (this.scrollTask == null) {
						this.scrollTask = new FrameTimerTask(this);
					}

					this.scrollTask.frames = this.pages[row];
					this.scrollTask.index = 0;
					this.scrollTask.level = fitLength;
					this.timer.schedule(this.scrollTask, 500L, this.scrollDelay);
				} else {
					text = new byte[fitLength];
					System.arraycopy(this.pages[row], 0, text, 0, fitLength);
				}

				// The selected row is drawn in textColor, 3 pixels narrower than itemWidth,
				// matching the width used for the cached rows.
				this.configureDecoder((short)(this.itemWidth - 3), this.rowHeight, this.textColor);
				this.decoder.setText(text, 0, text.length);
				this.decoder.render();
				image = this.decoder.getImage();
			} else {
				// Cached images are indexed from the top of the window, so row firstVisible - 1
				// uses slot 0.
				image = this.pageImages[row - this.firstVisible + 1];
			}

			graphics.drawImage(image, this.originX, this.rowHeight * (row - (this.firstVisible - 1)) + this.originY, 0);
		}

	}

	// Returns the longest prefix length of the text whose width fits in maxWidth
	private short findFitLength(byte[] text, int start, int end, int maxWidth) {
		// Grows the prefix one byte at a time until it stops fitting: if 4 bytes fit and 5 do not,
		// the loop ends at 5 and returns 4. If even 1 byte is too wide, it returns start.
		if (this.midlet.resourceLoader.stringWidth(text, start, end) > maxWidth) {
			int length;
			for(length = start + 1; length < end && this.midlet.resourceLoader.stringWidth(text, start, length) <= maxWidth; ++length) {
			}

			return (short)(length - 1);
		} else {
			return (short)end;
		}
	}

	/**
	 * Sets up the decoder for a single line of the given width and height; lineHeight is stored as
	 * a byte, so it must stay below 128.
	 */
	private void configureDecoder(short width, short lineHeight, int color) {
		this.decoder.setWidth(width);
		this.decoder.lineHeight = (byte)lineHeight;
		this.decoder.setHeight(lineHeight);
		this.decoder.color = color;
		this.decoder.setLineCount((byte)1);
	}

	/**
	 * Puts the decoder back at the origin and into unpaged mode before rendering rows; pages must
	 * already be set by setData, because loadVisiblePages reads it.
	 */
	protected final void showNotify() {
		this.decoder.setPosition(0, 0);
		this.decoder.paged = false;
		this.loadVisiblePages();
	}

	protected final void hideNotify() {
	}

	public final void resetState() {
		this.needsBackground = true;
		this.needsFooter = true;
	}

	/**
	 * Must be called before the canvas is shown: it stores the rows, fits the window to the screen
	 * and resets the selection to the first row.
	 */
	public final void setData(byte[][] pages, String titleText, String labelPrefix, Image rightBadge, byte rightMargin) {
		this.titleText = titleText;
		this.labelPrefix = labelPrefix;
		this.rightBadge = rightBadge;
		this.rightMargin = rightMargin;
		this.pages = pages;
		this.pageCount = (short)this.pages.length;

		try {
			try {
				this.topBanner = this.midlet.calendar.headerImage;
				this.footerBar = this.midlet.calendar.footerImage;
				this.leftButton = this.midlet.calendar.backKeyImage;
				this.rightIcon = this.midlet.calendar.selectKeyIcon;
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.decoder.lineHeight = (byte)this.rowHeight;
			this.itemWidth = (short)(Settings.screenWidth - 25);
			this.areaLeft = 2;
			this.areaTop = (short)(Settings.headerHeight + 1);
			this.areaWidth = (short)(Settings.screenWidth - 5);
			this.areaHeight = (short)(Settings.screenHeight - this.areaTop - Settings.footerHeight - 2);
			// Visible rows are the number of whole rows that fit, capped at the row count: a 245
			// pixel area holds 7 rows of 35 pixels, but 3 rows give a window of 3.
			short fittingRows = (short)(this.areaHeight / this.rowHeight);
			if (fittingRows > this.pages.length) {
				this.visibleRows = (short)this.pages.length;
			} else {
				this.visibleRows = fittingRows;
			}

			this.originX = 5;
			this.originY = this.areaTop;
			this.itemWidth = (short)(Settings.screenWidth - 10);
			this.decoder.setWidth(Settings.screenWidth);
			this.decoder.setLineCount((byte)1);
			this.decoder.setPosition(0, 0);
			this.rowInPage = 1;
			this.firstVisible = 1;
			this.currentPage = 1;
			this.needsBackground = true;
			this.needsFooter = true;
			this.setupPending = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Renders the visible rows into cached images
	private void loadVisiblePages() {
		// Clamps the window so that it ends on the last row and selects its bottom position; with
		// 10 rows, 4 visible and firstVisible 8, it becomes 7 with rowInPage 4.
		this.pageCount = (short)this.pages.length;
		this.pageImages = null;
		int slot = 0;
		this.pageImages = new Image[this.visibleRows];
		if (this.visibleRows + this.firstVisible - 1 > this.pageCount) {
			this.firstVisible = (short)(this.pageCount - this.visibleRows + 1);
			this.rowInPage = this.visibleRows;
		}

		this.decoder.paged = false;

		for(int row = this.firstVisible - 1; row < this.firstVisible - 1 + this.visibleRows; ++row) {
			short fitLength;
			byte[] text = new byte[fitLength = this.findFitLength(this.pages[row], 0, this.pages[row].length, this.itemWidth)];
			System.arraycopy(this.pages[row], 0, text, 0, fitLength);
			// Cached rows are rendered with backgroundColor where the selected row uses textColor.
			this.configureDecoder((short)(this.itemWidth - 3), this.rowHeight, this.backgroundColor);
			this.decoder.setText(text, 0, text.length);
			this.decoder.render();
			this.pageImages[slot] = this.decoder.getImage();
			++slot;
		}

		this.needsReload = false;
	}

	/**
	 * Static accessors for the timer tasks and the loader, which reach this canvas's state.
	 */
	static boolean isPlaying(PagedListCanvas canvas) {
		return canvas.navEnabled;
	}

	static boolean setFrameReady(PagedListCanvas canvas, boolean ready) {
		canvas.scrollPending = ready;
		return ready;
	}

	static short nextLevel(PagedListCanvas canvas, byte[] text, int start, int end, int maxWidth) {
		return canvas.findFitLength(text, start, end, maxWidth);
	}

	static short getSpeed(PagedListCanvas canvas) {
		return canvas.itemWidth;
	}

	static boolean isRunning(PagedListCanvas canvas) {
		return canvas.loading;
	}

	static boolean setRunning(PagedListCanvas canvas, boolean running) {
		canvas.loading = running;
		return running;
	}

	static short getAngle(PagedListCanvas canvas) {
		return canvas.scrollOffset;
	}

	static short setAngle(PagedListCanvas canvas, short angle) {
		canvas.scrollOffset = angle;
		return angle;
	}

	static short addAngle(PagedListCanvas canvas, int step) {
		return canvas.scrollOffset += step;
	}

	static Timer getTimer(PagedListCanvas canvas) {
		return canvas.timer;
	}

	static boolean setDirty(PagedListCanvas canvas, boolean dirty) {
		canvas.dirty = dirty;
		return dirty;
	}

	static Nafahat getApp(PagedListCanvas canvas) {
		return canvas.midlet;
	}
}
