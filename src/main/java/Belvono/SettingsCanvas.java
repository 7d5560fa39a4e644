/*
 * Serves as one of four settings pages chosen by mode: three alarm checkboxes (0), a
 * daylight-saving toggle (1), a choice of two keypad layouts (2), or a volume level from 0 to 10
 * (3). The first paint loads the page's images, copies the current value from Settings into local
 * fields and caches a composed background. Arrow and select keys change those fields and repaint;
 * the back key writes them to Settings and returns to the calendar. Pointer gestures are turned
 * into the same key codes.
 */
package Belvono;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsCanvas extends Canvas {
	/* ================= Core / display ================= */
	private Nafahat app;

	/* ================= Layout / state ================= */
	private static byte[] rowOffsets = {-1, -4, 5, -10};
	/**
	 * Copied from rowOffsets[mode] on first paint, so mode must be 0 to 3.
	 */
	private byte rowOffset;
	/**
	 * Selects the page and never changes after construction.
	 */
	private byte mode;

	/* ================= Icons / images ================= */
	private Image headerImage = null;
	private Image footerImage = null;
	private Image topImage = null;
	private Image background = null;
	private Image leftIcon = null;
	private Image rightIcon = null;
	private Image firstItemImage = null;
	private Image secondItemImage = null;
	private Image thirdItemImage = null;
	private Image optionImageA = null;
	private Image optionImageB = null;
	private Image radioImage = null;
	private Image volumeImage = null;

	/* ================= Visual state ================= */
	private boolean firstPaint = true;
	// Toggle checkboxes, flag toggle, option selection, volume adjust
	private boolean[] checked;
	private boolean flagChecked;
	private boolean optionChecked;
	/**
	 * Kept from 0 to 10; -3 and -4 stay within 1 to 10, and only -2 reaches 0.
	 */
	private byte volumeLevel;

	/* ================= Navigation ================= */
	private byte cursor = 1;
	/**
	 * Mode 3 leaves this at 0, but the cursor never moves on that page.
	 */
	private byte maxCursor;
	private byte singleMax = 1;
	private byte threeMax = 3;
	private byte twoMax = 2;

	/**
	 * Images and values are loaded on first paint, when the calendar's bar images are read.
	 */
	public SettingsCanvas(Nafahat app, byte mode) {
		this.app = app;
		setFullScreenMode(true);
		this.mode = mode;
	}

	public final void paint(Graphics g) {
		if (firstPaint) {
			// Reuse assets from calendar
			this.footerImage = this.app.calendar.footerImage;
			this.topImage = this.app.calendar.headerImage;
			this.leftIcon = this.app.calendar.backKeyImage;
			this.rightIcon = this.app.calendar.selectKeyIcon;

			// Header title comes from row mode + 1 of the five-row icon sheet
			Image headerSheet = this.app.resourceLoader.loadImage("/content/mth.sm");
			// The sheet holds five equal rows and the title is row mode + 1: a 100 pixel sheet
			// gives 20 pixel rows, so mode 2 cuts y 60 to 80.
			int headerRowH = headerSheet.getHeight() / 5;
			this.headerImage = Image.createImage(headerSheet, 0, headerRowH * (mode + 1), headerSheet.getWidth(), headerRowH, 0);

			// Header horizontal offset per mode
			this.rowOffset = rowOffsets[mode];

			// Mode-specific content
			switch (mode) {
				case 0 :
					this.firstItemImage = this.app.resourceLoader.loadImage("/content/mth.mo");
					this.secondItemImage = this.app.resourceLoader.loadImage("/content/mth.oo");
					this.thirdItemImage = this.app.resourceLoader.loadImage("/content/mth.ni");
					// This is the Settings array itself, not a copy, so checkbox toggles appear
					// there before the back key saves.
					this.checked = Settings.alarmEnabled; // initial states
					this.maxCursor = threeMax;
					break;
				case 1 :
					this.radioImage = this.app.resourceLoader.loadImage("/content/mth.rt");
					this.flagChecked = Settings.daylightSaving;
					this.maxCursor = singleMax;
					break;
				case 2 :
					this.optionImageA = this.app.resourceLoader.loadImage("/content/mth.nk");
					this.optionImageB = this.app.resourceLoader.loadImage("/content/mth.sk");
					// Option A is checked when the stored layout is 0.
					this.optionChecked = Settings.keypadLayout == 0;
					this.maxCursor = twoMax;
					break;
				case 3 :
					this.volumeImage = this.app.resourceLoader.loadImage("/content/mth.vi");
					this.volumeLevel = Settings.volumeLevel;
					break;
			}

			// Compose full background
			this.background = Image.createImage(Settings.screenWidth, Settings.screenHeight);
			Graphics g2 = this.background.getGraphics();
			g2.setColor(0xADDFF6);
			g2.fillRect(0, 0, this.background.getWidth(), this.background.getHeight());
			g2.drawImage(Settings.backgroundImage, 0, 0, 0);

			this.firstPaint = false;
		}

		// Draw cached background and bars
		g.drawImage(this.background, 0, 0, 0);
		g.drawImage(this.topImage, 0, 0, 0);
		g.drawImage(this.footerImage, 0, Settings.screenHeight - this.footerImage.getHeight(), 0);

		// Right-aligned header (mode-specific horizontal offset)
		g.drawImage(this.headerImage, Settings.screenWidth - (this.headerImage.getWidth() + this.rowOffset), 5, 0);

		// Footer icon hints
		g.drawImage(this.leftIcon, 5, Settings.screenHeight - (this.footerImage.getHeight() - this.leftIcon.getHeight() / 2), 0);
		// Mode 3 has no select action, so it shows no right hint.
		if (mode != 3) {
			g.drawImage(this.rightIcon,
					Settings.screenWidth - (this.rightIcon.getWidth() + 5),
					Settings.screenHeight - (this.footerImage.getHeight() - this.leftIcon.getHeight() / 2),
					0);
		}

		// Content per mode
		switch (mode) {
			case 0 :
				// 3 checkbox items
				int offset = Settings.headerHeight + 15;
				// selector highlight
				g.setColor(0x106681);
				g.setStrokeStyle(Graphics.DOTTED);
				// Rows are 30 px tall from headerHeight + 5, so cursor 2 highlights y =
				// headerHeight + 35 to 65.
				g.drawRect(5, Settings.headerHeight + 5 + (cursor - 1) * 30, Settings.screenWidth - 10, 30);

				// item #1
				g.drawImage(this.firstItemImage, Settings.screenWidth - (this.firstItemImage.getWidth() + 25), offset, 0);
				drawCheckbox(g, Settings.screenWidth - 15, offset, this.checked[0]);
				// item #2
				offset += 30;
				g.drawImage(this.secondItemImage, Settings.screenWidth - (this.secondItemImage.getWidth() + 25), offset, 0);
				drawCheckbox(g, Settings.screenWidth - 15, offset, this.checked[1]);
				// item #3
				offset += 30;
				g.drawImage(this.thirdItemImage, Settings.screenWidth - (this.thirdItemImage.getWidth() + 25), offset, 0);
				drawCheckbox(g, Settings.screenWidth - 15, offset, this.checked[2]);
				break;

			case 1 :
				// single flag toggle
				offset = Settings.headerHeight + 15;
				g.setColor(0x106681);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect(5, Settings.headerHeight + 5 + (cursor - 1) * 30, Settings.screenWidth - 10, 30);

				g.drawImage(this.radioImage, Settings.screenWidth - (this.radioImage.getWidth() + 25), offset, 0);
				drawCheckbox(g, Settings.screenWidth - 15, offset, this.flagChecked);
				break;

			case 2 :
				// two radio options
				offset = Settings.headerHeight + 15;
				g.setColor(0x106681);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect(5, Settings.headerHeight + 5 + (cursor - 1) * 30, Settings.screenWidth - 10, 30);

				g.drawImage(this.optionImageA, Settings.screenWidth - (this.optionImageA.getWidth() + 25), offset, 0);
				drawRadio(g, Settings.screenWidth - 15, offset, this.optionChecked);
				offset += 30;
				g.drawImage(this.optionImageB, Settings.screenWidth - (this.optionImageB.getWidth() + 25), offset, 0);
				drawRadio(g, Settings.screenWidth - 15, offset, !this.optionChecked);
				break;

			case 3 :
				// 10 vertical bars + volume icon
				int centerX = (Settings.screenWidth - 100) / 2;
				int baseY = (Settings.screenHeight - 60) / 2;

				g.setStrokeStyle(Graphics.SOLID);
				for (byte i = 0; i < 10; i++) {
					g.setColor(i < this.volumeLevel ? 0x3299B9 : 0xffffff);
					g.fillRect(centerX + i * 10, baseY - i * 3, 5, 10 + i * 6);
					g.setColor(0x106681);
					g.drawRect(centerX + i * 10, baseY - i * 3, 5, 10 + i * 6);
				}
				g.drawImage(this.volumeImage,
						(Settings.screenWidth - this.volumeImage.getWidth()) / 2,
						Settings.screenHeight - (Settings.footerHeight + this.volumeImage.getHeight() + 15),
						0);
				break;
		}
	}

	/**
	 * -4 raises the level up to 10, -3 lowers it but not below 1, and -2 mutes to 0; from 0, -3
	 * returns to 1.
	 */
	private void adjustVolume(int keyCode) {
		switch (keyCode) {
			case -4 :
				volumeLevel = volumeLevel < 10 ? (byte)(volumeLevel + 1) : 10;
				break;
			case -3 :
				volumeLevel = volumeLevel > 1 ? (byte)(volumeLevel - 1) : 1;
				break;
			case -2 :
				volumeLevel = 0;
				break;
		}
	}

	/**
	 * The fill is drawn first so the outline stays on top of it.
	 */
	private static void drawCheckbox(Graphics g, int x, int y, boolean filled) {
		if (filled) {
			g.setColor(0x3299B9);
			g.fillRect(x, y, 7, 7);
		}
		g.setColor(0x106681);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRect(x, y, 7, 7);
	}

	private static void drawRadio(Graphics g, int x, int y, boolean filled) {
		if (filled) {
			g.setColor(0x3299B9);
			g.fillArc(x, y, 7, 7, 0, 360);
		}
		g.setColor(0x106681);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawArc(x, y, 7, 7, 0, 360);
	}

	/**
	 * -1 and -2 move the cursor with wraparound (up from row 1 goes to maxCursor, down from
	 * maxCursor to row 1); in mode 3, -2 mutes instead. -5 and -7 toggle the row under the cursor
	 * and -6 saves and leaves.
	 */
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			// Up
			case -1 :
				if (mode != 3) {
					cursor = cursor > 1 ? (byte)(cursor - 1) : maxCursor;
				}
				repaint();
				break;

			// Down
			case -2 :
				if (mode != 3) {
					cursor = cursor < maxCursor ? (byte)(cursor + 1) : 1;
				} else {
					adjustVolume(keyCode);
				}
				repaint();
				break;

			// Select / right soft key: toggle current item
			case -5 :
			case -7 :
				switch (mode) {
					case 0 :
						// Rows are 1-based and the array 0-based.
						checked[cursor - 1] = !checked[cursor - 1];
						break;
					case 2 :
						// Row 1 picks option A and row 2 option B, so one option is always set.
						optionChecked = cursor == 1;
						break;
					case 1 :
						flagChecked = !flagChecked;
						break;
				}
				repaint();
				break;

			// Save & back (-6)
			case -6 :
				// Only this key writes the local values back to Settings.
				switch (mode) {
					case 0 :
						Settings.alarmEnabled = this.checked;
						break;
					case 1 :
						Settings.daylightSaving = this.flagChecked;
						break;
					case 2 :
						// Option A is saved as keypadLayout 0 and option B as 1, the reverse of how
						// it is read on first paint.
						Settings.keypadLayout = optionChecked ? (byte)0 : (byte)1;
						break;
					case 3 :
						Settings.volumeLevel = this.volumeLevel;
						break;
				}
				// Back to calendar
				this.app.display.setCurrent(this.app.calendar);
				break;

			// Volume nudges (mode 3)
			case -4 :
			case -3 :
				// These codes do nothing outside the volume page.
				if (mode == 3) {
					adjustVolume(keyCode);
					repaint();
				}
				break;
		}
	}

	protected final void pointerPressed(int x, int y) {
		app.pointerManager.onPressed(x, y);
	}

	/**
	 * Release gestures 31, 32 and 33 act as keys -6, -5 and -7, so a gesture can save and leave.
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

	/**
	 * Drag gestures become arrow codes: 21 as -2, 23 as -1, 22 as -4 and 24 as -3.
	 */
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

	protected final void keyReleased(int keyCode) {
	}

	/**
	 * Empty, so holding a key acts only once.
	 */
	protected final void keyRepeated(int keyCode) {
	}
}
