/*
 * Shows one day's record as a full-screen page: setup reads five time triples for the given month
 * and day from a bundled data file, turns them into labelled lines of encoded text, and hands that
 * text to the shared TextView in paged mode. initScreen draws the current page of that text into
 * an off-screen image, and paint layers that image under the header, badge, title and footer.
 * setup must run before the canvas is shown, because paint reads the images and title it sets.
 * Leaving with key -6 makes hideNotify drop those images, so setup is needed again before the next
 * showing.
 */
package Belvono;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartCanvas extends Canvas {
	private Nafahat midlet;
	private DigitFontRenderer textRenderer;
	private Image screenImage;
	/**
	 * Fifteen bytes of the selected day's record, read by setup as five hour, minute and second
	 * triples.
	 */
	private byte[] timeData;
	private int backgroundColor = 11395062;
	private TextView decoder;
	private String segment1;
	private String segment2;
	private String segment3;
	private String segment4;
	private String segment5;
	private String timeText;
	private byte day;
	private byte month;
	private byte rightMargin;
	private String pageTitle;
	private Image backgroundImage;
	private Image footerImage;
	private Image iconImage;
	private Image headerImage;
	private Image badgeImage;
	/**
	 * Set only by key -6 so that hideNotify releases images when the user goes back to the
	 * calendar, not when another screen merely covers this one.
	 */
	private boolean returning = false;

	public StartCanvas(Nafahat midlet, DigitFontRenderer textRenderer, TextView decoder) {
		this.midlet = midlet;
		this.textRenderer = textRenderer;
		this.decoder = decoder;
		this.setFullScreenMode(true);
	}

	/**
	 * Rebuilds the off-screen page: fill colour, then the shared background image, then the
	 * decoder's current page drawn onto this image's Graphics at x 2, just below the header band.
	 */
	private void initScreen() {
		this.screenImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
		Graphics graphics;
		(graphics = this.screenImage.getGraphics()).setColor(this.backgroundColor);
		graphics.fillRect(0, 0, this.screenImage.getWidth(), this.screenImage.getHeight());
		graphics.drawImage(Settings.backgroundImage, 0, 0, 0);
		this.decoder.setPosition(2, Settings.headerHeight);
		this.decoder.graphics = graphics;
		this.decoder.draw();
	}

	// Reads the 15-byte record of the given day from the data file
	static byte[] loadEntry(short index) {
		try {
			InputStream in;
			// A missing resource yields null here, and any exception is printed and also turns
			// into null.
			if ((in = StartCanvas.class.getResourceAsStream(new StringBuffer().append("/mth.ci/").append(Settings.cityIndex).toString())) == null) {
				return null;
			} else {
				// Records are 15 bytes long, so day index 3 skips 30 bytes and reads the third
				// record.
				DataInputStream data = new DataInputStream(in);
				data.readFully(new byte[(short)(index - 1) * 5 * 3]);
				byte[] entry = new byte[15];
				data.readFully(entry);
				data.close();
				return entry;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Maps digits, '/' and ':' to glyph codes in reverse order; other characters become -31
	private static byte[] encodeDigits(String text) {
		String chars = "0123456789/:";
		byte[] codes = new byte[]{-85, -84, -83, -82, -81, -80, -79, -78, -77, -76, -50, -48};
		// Two extra slots hold the same two closing bytes that buildPayload puts after the
		// location, so "5:7" gives the codes for '7', ':' and '5', then -33 and -32.
		byte[] result = new byte[text.length() + 2];
		int remaining = text.length();
		int pos = 0;

		// Walks the string from its last character to its first, so the output is reversed.
		while(remaining > 0) {
			byte code = -31;
			int found;
			if ((found = chars.indexOf(text.charAt(remaining - 1))) != -1) {
				code = codes[found];
			}

			result[pos] = code;
			--remaining;
			++pos;
		}

		result[result.length - 2] = -33;
		result[result.length - 1] = -32;
		return result;
	}

	// Builds the encoded text: the location line followed by one labelled line per time value
	private void buildPayload() {
		// Each row is a fixed prefix for one line of the page: row 1 goes before the location, and
		// rows 2 to 7 go before the five segments and timeText in that order.
		byte[][] headers = new byte[][]{
				{0, 21, 13, 26, 61, -48},
				{0, 18, 97, -48, -33, -33},
				{0, 59, 0, 23, -33, 72, 37, 53, -33, -33, -48, -33, -33},
				{80, 110, 27, 85, -33, 34, 18, 6, 1, 35, -48, -33, -33},
				{0, 59, 0, 23, -33, 84, 114, 13, -33, -33, -48, -33, -33},
				{91, 13, 26, 35, -33, 34, 18, 6, 1, 35, -48, -33, -33},
				{0, 59, 0, 23, -33, 21, 92, 13, 35, -33, -48, -33, -33},
				{24, 33, 22, 113, -33, 68, 36, -33, -33, -48, -33, -33}
		};
		byte[] location = Settings.locationName;
		// The two extra bytes hold the closing pair that every other part receives from
		// encodeDigits.
		byte[] locationPart = new byte[headers[1].length + location.length + 2];
		System.arraycopy(headers[1], 0, locationPart, 0, headers[1].length);
		System.arraycopy(location, 0, locationPart, headers[1].length, location.length);
		locationPart[locationPart.length - 2] = -33;
		locationPart[locationPart.length - 1] = -32;

		byte[] digits1 = encodeDigits(this.segment1);
		byte[] part1 = new byte[headers[2].length + digits1.length];
		System.arraycopy(headers[2], 0, part1, 0, headers[2].length);
		System.arraycopy(digits1, 0, part1, headers[2].length, digits1.length);

		byte[] digits2 = encodeDigits(this.segment2);
		byte[] part2 = new byte[headers[3].length + digits2.length];
		System.arraycopy(headers[3], 0, part2, 0, headers[3].length);
		System.arraycopy(digits2, 0, part2, headers[3].length, digits2.length);

		byte[] digits3 = encodeDigits(this.segment3);
		byte[] part3 = new byte[headers[4].length + digits3.length];
		System.arraycopy(headers[4], 0, part3, 0, headers[4].length);
		System.arraycopy(digits3, 0, part3, headers[4].length, digits3.length);

		byte[] digits4 = encodeDigits(this.segment4);
		byte[] part4 = new byte[headers[5].length + digits4.length];
		System.arraycopy(headers[5], 0, part4, 0, headers[5].length);
		System.arraycopy(digits4, 0, part4, headers[5].length, digits4.length);

		byte[] digits5 = encodeDigits(this.segment5);
		byte[] part5 = new byte[headers[6].length + digits5.length];
		System.arraycopy(headers[6], 0, part5, 0, headers[6].length);
		System.arraycopy(digits5, 0, part5, headers[6].length, digits5.length);

		byte[] digits6 = encodeDigits(this.timeText);
		byte[] part6 = new byte[headers[7].length + digits6.length];
		System.arraycopy(headers[7], 0, part6, 0, headers[7].length);
		System.arraycopy(digits6, 0, part6, headers[7].length, digits6.length);

		// The parts are joined in a fixed order: location, the five record triples, then the
		// shifted time.
		byte[] payload = new byte[locationPart.length + part1.length + part2.length + part3.length + part4.length + part5.length + part6.length];
		System.arraycopy(locationPart, 0, payload, 0, locationPart.length);
		System.arraycopy(part1, 0, payload, locationPart.length, part1.length);
		System.arraycopy(part2, 0, payload, locationPart.length + part1.length, part2.length);
		System.arraycopy(part3, 0, payload, locationPart.length + part1.length + part2.length, part3.length);
		System.arraycopy(part4, 0, payload, locationPart.length + part1.length + part2.length + part3.length, part4.length);
		System.arraycopy(part5, 0, payload, locationPart.length + part1.length + part2.length + part3.length + part4.length, part5.length);
		System.arraycopy(part6, 0, payload, locationPart.length + part1.length + part2.length + part3.length + part4.length + part5.length, part6.length);
		// The text area is the space between header and footer, so a 320 pixel screen with a 40
		// pixel header, a 30 pixel footer and 20 pixel lines gives 250 pixels and 12 lines per
		// page.
		int textHeight = Settings.screenHeight - Settings.headerHeight - Settings.footerHeight;
		this.decoder.setWidth(Settings.screenWidth - 5);
		this.decoder.setHeight(textHeight);
		this.decoder.setLineCount((byte)(textHeight / this.decoder.lineHeight));
		this.decoder.color = 14200446;
		this.decoder.setText(payload, 0, payload.length);
		// Paged mode lets keyPressed step through the text with nextPage; layout must follow
		// setText so that pages exist before initScreen draws.
		this.decoder.paged = true;
		this.decoder.layout();
	}

	protected final void paint(Graphics graphics) {
		graphics.drawImage(this.screenImage, 0, 0, 0);
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.drawImage(this.headerImage, 5, 0, 0);
		// Right-aligns the badge within the header width, with rightMargin pixels left at its
		// right.
		int badgeX = Settings.headerWidth - this.badgeImage.getWidth() - this.rightMargin;
		int y = 5;
		graphics.drawImage(this.badgeImage, badgeX, y, 0);
		this.textRenderer.drawText(graphics, this.pageTitle, 0, 15, (byte)1, (byte)2);
		y = Settings.screenHeight - Settings.footerHeight;
		graphics.drawImage(this.footerImage, 0, y, 0);
		y = Settings.screenHeight - Settings.footerHeight;
		// Centres the icon vertically in the footer: a 30 pixel footer and a 20 pixel icon put it
		// 5 pixels below the footer's top.
		y = y + ((Settings.footerHeight - this.iconImage.getHeight()) / 2);
		graphics.drawImage(this.iconImage, 0, y, 0);
	}

	protected final void keyPressed(int keyCode) {
		// Flags the exit before switching screens, because the switch is what triggers hideNotify.
		if (keyCode == -6) {
			this.returning = true;
			this.midlet.display.setCurrent(this.midlet.calendar);
		} else {
			if (keyCode == -7) {
				return;
			}
			// Advances the decoder one page, then rebuilds the off-screen image, since paint only
			// copies screenImage and never draws text itself.
			if (keyCode == 42 || keyCode == -5) {
				this.decoder.nextPage();
				this.initScreen();
				this.repaint();
			}
		}

	}

	protected final void pointerPressed(int x, int y) {
		this.midlet.pointerManager.onPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		this.midlet.pointerManager.onReleased(x, y);
		// The pointer manager turns a tap into an action code, and each code is replayed as a key
		// press so that touch and keys share one path.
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
		// Drag actions become the negative key codes -2, -4, -1 and -3, which this screen's
		// keyPressed ignores.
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

	protected final void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	/**
	 * Footer, title-bar and left-key images are taken from the calendar each time the screen
	 * appears, so they follow whatever the calendar currently holds.
	 */
	protected final void showNotify() {
		this.footerImage = this.midlet.calendar.footerImage;
		this.backgroundImage = this.midlet.calendar.headerImage;
		this.iconImage = this.midlet.calendar.backKeyImage;
	}

	protected final void hideNotify() {
		// Images are released and sound is stopped only on the exit path marked by keyPressed; the
		// flag is then cleared for the next visit.
		if (this.returning) {
			this.screenImage = null;
			this.iconImage = null;
			this.headerImage = null;
			this.badgeImage = null;
			this.footerImage = null;
			this.backgroundImage = null;
			this.midlet.soundPlayer.stop();
			this.returning = false;
		}
	}

	/**
	 * Must be called before each showing: it sets every image paint needs except those showNotify
	 * supplies, loads the record, builds the text and draws the first page.
	 */
	public final void setup(String title, byte month, byte day, Image headerImage, Image badgeImage, byte rightMargin) {
		this.badgeImage = badgeImage;
		this.month = month;
		this.day = day;
		this.headerImage = headerImage;
		this.rightMargin = rightMargin;
		// The title is the given text followed by the month and the day, each passed through
		// ResourceLoader.pad with width 2, separated by slashes.
		this.pageTitle = new StringBuffer().append(title).append("/").append(ResourceLoader.pad(this.month, 2)).append("/").append(ResourceLoader.pad(this.day, 2)).toString();
		// The record is found by the day-of-year number ResourceLoader computes for this month and day.
		this.timeData = loadEntry(ResourceLoader.getDayOfYear(this.month, this.day));
		// Bytes are appended as plain decimal numbers with no padding, so bytes 5, 7 and 9 give
		// "5:7:9".
		this.segment1 = new StringBuffer().append("").append(this.timeData[0]).append(":").append(this.timeData[1]).append(":").append(this.timeData[2]).toString();
		this.segment2 = new StringBuffer().append("").append(this.timeData[3]).append(":").append(this.timeData[4]).append(":").append(this.timeData[5]).toString();
		this.segment3 = new StringBuffer().append("").append(this.timeData[6]).append(":").append(this.timeData[7]).append(":").append(this.timeData[8]).toString();
		this.segment4 = new StringBuffer().append("").append(this.timeData[9]).append(":").append(this.timeData[10]).append(":").append(this.timeData[11]).toString();
		this.segment5 = new StringBuffer().append("").append(this.timeData[12]).append(":").append(this.timeData[13]).append(":").append(this.timeData[14]).toString();
		// timeText is the third entry moved forward by 11 hours and 15 minutes
		byte second = this.timeData[8];
		int minute = this.timeData[7] + 15;
		int hour = this.timeData[6] + 11;
		// Carries one hour when the minutes overflow: 5:50:10 becomes 16:65:10, then 17:5:10.
		if (minute >= 60) {
			++hour;
			minute -= 60;
		}

		this.timeText = new StringBuffer().append("").append(hour).append(":").append(minute).append(":").append(second).toString();
		// buildPayload must come first, because initScreen draws whatever page the decoder has
		// laid out.
		this.buildPayload();
		this.initScreen();
	}
}
