/*
 * Shows a page of text from the resource loader in a full-screen TextView between header and
 * footer images, while digit keys 0 to 9 play numbered AMR tracks from a folder. open must run
 * before the canvas is shown: it loads the bytes, sizes the view, formats the text, fits the
 * shared scroll bar and builds the frame. Every later change (scrolling, rotating the layout,
 * switching font size) redraws the offscreen frameBuffer through buildFrame, and paint only copies
 * that buffer and lays the bars and key icons over it. The text view, scroll bar, sound player and
 * pointer tracker are shared objects reached through the app.
 */
package Belvono;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioCanvas extends Canvas implements PlayerListener {
	/* ================= Core / wiring ================= */
	private Nafahat app;
	private TextView textView;
	private int resourceId;

	/* ================= Layout and paints ================= */
	private Image headerImage;
	private Image footerImage;
	private Image backKeyImage;
	private Image rotateKeyImage;
	private Image decoration;

	/**
	 * Offscreen composite of background, scroll bar and text; paint copies it as is, so any change
	 * to the text or scroll position must call buildFrame before repaint.
	 */
	private Image frameBuffer;
	/**
	 * Background drawn into frameBuffer: the plain background upright, or a copy turned by
	 * TRANS_ROT270 in split layout.
	 */
	private Image contentImage;

	/* ================= Text/content ================= */
	private byte[] contentBytes;

	/* ================= Scroll state ================= */
	private short scrollStep;
	private int counter;
	/**
	 * Height left between header and footer; upright it becomes the text height, and in split
	 * layout, plus the footer height, the text width.
	 */
	private int topY;
	private int scrollEnd;
	/**
	 * Height handed to the text view; divided by the line height it gives the lines per page for
	 * the scroll bar.
	 */
	private int scrollLimit;

	/* ================= Misc flags/meta ================= */
	private boolean splitLayout;
	private String fileName, folderPath;
	/**
	 * Set only by the back key, so hideNotify releases the images only when leaving this screen.
	 */
	private boolean exiting;
	/**
	 * Starts at -1 so the first digit pressed always starts a new track.
	 */
	private int currentTrack;
	/**
	 * A second press of the same digit flips this, and playerUpdate flips it at end of media.
	 */
	private boolean playing;
	private int bgColor;
	private byte iconOffset;

	public AudioCanvas(Nafahat app, TextView view) {
		this.playing = false;
		this.bgColor = 0xADDFF6;
		this.scrollStep = 0;
		this.counter = 0;
		this.splitLayout = false;
		this.fileName = "";
		this.folderPath = "";
		this.exiting = false;
		this.currentTrack = -1;
		this.app = app;
		this.textView = view;
		setFullScreenMode(true);
	}

	/**
	 * Track starts one pixel below the header and spans the height between header and footer;
	 * lines per page is scrollLimit / lineHeight, e.g. 250 / 20 = 12.
	 */
	private void updateTopScrollBar() {
		// Scroll bar placed between header and footer
		this.app.scrollBar.stopDrag();
		this.app.scrollBar.setTrack(0, Settings.headerHeight + 1);
		this.app.scrollBar.setPageSize(4, Settings.screenHeight - (Settings.footerHeight + Settings.headerHeight) - 1);
		this.app.scrollBar.setLayout(textView.lineCount, scrollLimit / textView.lineHeight, textView.lineHeight);
	}

	/**
	 * In split layout the track sits at the origin and its page size is scrollLimit, which there
	 * equals the screen width.
	 */
	private void updateBottomScrollBar() {
		this.app.scrollBar.stopDrag();
		this.app.scrollBar.setTrack(0, 0);
		this.app.scrollBar.setPageSize(4, scrollLimit);
		this.app.scrollBar.setLayout(textView.lineCount, scrollLimit / textView.lineHeight, textView.lineHeight);
	}

	/**
	 * Swaps the text box axes for the split layout, whose frame is drawn sideways. With a 240 by
	 * 320 screen, header 40 and footer 30, topY is 250: upright gives width 236 and height 250,
	 * split gives width 276 and height 240.
	 */
	private void layoutContent() {
		if (splitLayout) {
			this.scrollEnd = topY + Settings.footerHeight - 4;
			this.scrollLimit = Settings.screenWidth;
		} else {
			this.scrollEnd = Settings.screenWidth - 4;
			this.scrollLimit = topY;
		}

		this.textView.setHeight(scrollLimit);
		this.textView.setWidth(scrollEnd);

		// Its size depends on the layout, so buildFrame creates a new one.
		this.frameBuffer = null;
		if (splitLayout) {
			// The split layout draws on a background turned three quarters, and buildFrame later
			// turns the whole frame a quarter turn.
			this.contentImage = ResourceLoader.transform(Settings.backgroundImage, Sprite.TRANS_ROT270);
		} else {
			this.contentImage = Settings.backgroundImage;
		}
	}
	
	/**
	 * needsLayout is forced so layout reformats even when the view already holds the same text, as
	 * after a rotation or font change.
	 */
	private void loadContentToView() {
	    this.textView.setText(contentBytes, 0, contentBytes.length);
	    textView.needsLayout = true;
	    this.textView.layout(); // format lines
	}

	/**
	 * In split layout the buffer is built height by width so that the final TRANS_ROT90 turn
	 * yields a screen-sized image.
	 */
	private void buildFrame() {
	    if (splitLayout) {
	        frameBuffer = Image.createImage(Settings.screenHeight, Settings.screenWidth);
	    } else {
	        frameBuffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);
	    }

	    Graphics g = frameBuffer.getGraphics();
	    g.setColor(bgColor);
	    g.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
	    g.drawImage(contentImage, 0, 0, 0);

	    if (splitLayout) {
	        // Centers the visible lines inside scrollLimit, less 12 pixels: scrollLimit 240 with
	        // 11 lines of 20 gives (240 - 220 - 12) / 2 = 4.
	        int marginTop = (scrollLimit - textView.visibleLines * textView.lineHeight - 12) / 2;
	        textView.setPosition(4, marginTop);
	    } else {
	        int top = headerImage.getHeight();
	        int marginTop = ((scrollLimit - textView.visibleLines * textView.lineHeight - 12) / 2) + top;
	        textView.setPosition(4, marginTop);
	    }

	    this.app.scrollBar.paint(g);
	    // The view draws through this field, so it must be set before draw.
	    textView.graphics = g;
	    this.textView.draw();

	    if (splitLayout) {
	        frameBuffer = ResourceLoader.transform(frameBuffer, Sprite.TRANS_ROT90);
	    }
	}

	    /**
	     * Falls back to a fixed two-byte array when the loader returns null or nothing, so setText
	     * always gets bytes to show.
	     */
	    private void loadContentBytes() {
        byte[] error = {(byte)0xDF, (byte)0xDF};
        contentBytes = app.resourceLoader.loadPageData(resourceId, fileName);
        if (contentBytes == null || contentBytes.length == 0)
            contentBytes = error;
    }
	
	
	/**
	 * Header and decoration are drawn only upright; in split layout only the footer and key icons
	 * go over the rotated frame.
	 */
	protected final void paint(Graphics g) {
		g.drawImage(this.frameBuffer, 0, 0, 0);
		if (!this.splitLayout) {
			g.drawImage(this.headerImage, 0, 0, 0);
			g.drawImage(this.decoration, Settings.headerWidth - this.decoration.getWidth() - this.iconOffset, 5, 0);
		}

		// Footer bar and key icons
		g.drawImage(this.footerImage, 0, Settings.screenHeight - Settings.footerHeight, 0);
		// Centers the key icons in the footer: footer 30 and icon 20 on a 320 screen give y = 5 +
		// 290 = 295.
		int y = (Settings.footerHeight - this.backKeyImage.getHeight()) / 2 + Settings.screenHeight - Settings.footerHeight;
		g.drawImage(this.backKeyImage, 0, y, 0);
		int x = Settings.footerWidth - this.rotateKeyImage.getWidth();
		g.drawImage(this.rotateKeyImage, x, y, 0);
	}

	/**
	 * -1 and -2 scroll only upright and -3 and -4 only in split layout, where the text is turned a
	 * quarter. 42 is the star key and 48 to 57 the digit keys.
	 */
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -6 :
				this.exiting = true;
				this.app.soundPlayer.stop();
				this.app.calendar.contentMenu.resetState();
				this.app.display.setCurrent(this.app.calendar.contentMenu);
				break;
			case -7 :
				// The line is saved before relayout; layoutContent must size the view before
				// loadContentToView formats it, then restorePosition and scrollTo return the view
				// and scroll bar to that line.
				int lastPos = this.textView.currentLine();
				this.splitLayout = !this.splitLayout;
				this.layoutContent();
				this.loadContentBytes();
				this.loadContentToView();
				if (this.splitLayout) {
					this.updateBottomScrollBar();
				} else {
					this.updateTopScrollBar();
				}
				this.app.resourceLoader.restorePosition(lastPos);
				this.app.scrollBar.scrollTo(this.textView.topLine);
				this.buildFrame();
				this.repaint();
				break;
			case -5 :
				break;
			case -2 :
				if (!this.splitLayout) {
					this.pageUp();
				}
				break;
			case -1 :
				if (!this.splitLayout) {
					this.pageDown();
				}
				break;
			case -3 :
				if (this.splitLayout) {
					this.pageUp();
				}
				break;
			case -4 :
				if (this.splitLayout) {
					this.pageDown();
				}
				break;
			case 42 :
				// Same steps as rotation without layoutContent, since the box size does not
				// change.
				int anchor = this.textView.currentLine();
				this.textView.switchFontSize();
				this.loadContentBytes();
				this.loadContentToView();
				if (this.splitLayout) {
					this.updateBottomScrollBar();
				} else {
					this.updateTopScrollBar();
				}

				this.app.resourceLoader.restorePosition(anchor);
				this.app.scrollBar.scrollTo(this.textView.topLine);
				this.buildFrame();
				this.repaint();
				break;
			default :
				// Each digit maps to its own file, e.g. folderPath "/a/" and digit 3 give
				// "/a/3.amr".
				if (keyCode >= 48 && keyCode <= 57) {
					int digit = keyCode - 48;

					if (this.currentTrack != digit) {
						// start new track
						this.playing = true;
						this.currentTrack = digit;
						this.app.soundPlayer.stop();

						String trackPath = this.folderPath + "" + digit + ".amr";
						if (this.app.soundPlayer.load(trackPath, "audio/amr")) {
							// The listener is attached to the player after each successful load so
							// playerUpdate hears its end of media.
							this.app.soundPlayer.player.addPlayerListener(this);
							this.app.soundPlayer.play();
						} else {
							this.playing = false;
						}
					} else {
						// toggle current track
						this.playing = !this.playing;
						// Turning the same track back on reloads it and plays from the beginning.
						if (this.playing) {
							this.app.soundPlayer.stop();
							String trackPath = this.folderPath + "" + digit + ".amr";
							if (this.app.soundPlayer.load(trackPath, "audio/amr")) {
								this.app.soundPlayer.player.addPlayerListener(this);
								this.app.soundPlayer.play();
							} else {
								this.playing = !this.playing; // revert on failure
							}
						} else {
							this.app.soundPlayer.stop(); // stop
						}
					}
				}
				break;
		}
	}

	protected final void pointerPressed(int x, int y) {
		app.pointerManager.onPressed(x, y);
	}

	/**
	 * Release gestures 31, 32 and 33 act as keys -6, -5 and -7.
	 */
	protected final void pointerReleased(int x, int y) {
		app.pointerManager.onReleased(x, y);
		switch (app.pointerManager.detectGesture()) {
			case 31 :
				keyPressed(-6);
				break;
			case 32 :
				keyPressed(-5);
				break;
			case 33 :
				keyPressed(-7);
				break;
		}
	}

	protected final void pointerDragged(int x, int y) {
		app.pointerManager.onDragged(x, y);
		switch (app.pointerManager.detectGesture()) {
			case 21 :
				keyPressed(-2);
				break;
			case 23 :
				keyPressed(-1);
				break;
			case 22 :
				keyPressed(-4);
				break;
			case 24 :
				keyPressed(-3);
				break;
		}
	}

	protected final void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	/**
	 * Paired with the scroll bar so both move together; the frame is rebuilt because paint only
	 * copies it.
	 */
	private void pageDown() {
		this.textView.scrollBack();
		this.app.scrollBar.scrollUp();
		this.buildFrame();
		this.repaint();
	}

	private void pageUp() {
		this.textView.scrollForward();
		this.app.scrollBar.scrollDown();
		this.buildFrame();
		this.repaint();
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
		if (this.exiting) {
			this.frameBuffer = null;
			this.backKeyImage = null;
			this.footerImage = null;
			this.headerImage = null;
			this.exiting = false;
		}
	}

	/**
	 * Order matters: bytes load, layoutContent sizes the view from topY, loadContentToView formats
	 * at that size, the scroll bar is fitted to the resulting line count, and buildFrame draws it.
	 */
	public final void open(String book, int res, String basePath, Image deco, byte iconOffset) {
		this.fileName = book;
		this.resourceId = res;
		this.folderPath = basePath;
		this.decoration = deco;
		this.iconOffset = iconOffset;

		app.resourceLoader.loadImage("/content/mth.vo");
		app.resourceLoader.loadImage("/content/mth.mu");

		this.app.scrollBar.scrollTo(0);
		this.footerImage = this.app.calendar.footerImage;
		this.headerImage = this.app.calendar.headerImage;
		this.backKeyImage = this.app.calendar.backKeyImage;
		this.rotateKeyImage = this.app.calendar.rotateKeyImage;

		this.contentImage = Settings.backgroundImage;
		this.topY = Settings.screenHeight - Settings.headerHeight - Settings.footerHeight;

		loadContentBytes();
		layoutContent();
		loadContentToView();
		updateTopScrollBar();
		buildFrame();
	}


	/**
	 * After a full play this turns playing false, so the next press of the same digit starts the
	 * track again.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (event.compareTo("endOfMedia") == 0) {
			this.playing = !this.playing;
		}
	}
}
