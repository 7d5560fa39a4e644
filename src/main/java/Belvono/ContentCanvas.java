/*
 * Shows one page of text through a TextView on a full-screen canvas, with header and footer
 * artwork, an optional audio toggle and a switch between portrait and landscape. setContent has to
 * run before the canvas is shown. It takes the shared images from midlet.calendar, reads the page
 * bytes, sizes the text area, loads the text, sets up the shared scroll bar in midlet.scrollBar and
 * renders the back buffer. After that, paint only copies the back buffer and draws the header and
 * footer over it. Pointer gestures are turned into the same key codes that keyPressed handles, so
 * touch and keys take one path.
 */
package Belvono;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Registers itself as a listener on the audio player so that the end of playback can reset the
 * sound icon.
 */
public final class ContentCanvas extends Canvas implements PlayerListener{
	
	private Nafahat midlet;
	private TextView pageView;
	
	/**
	 * Only the value 1 changes behaviour in this class: it draws the two marker images, shows the
	 * sound icon and enables the sound toggle.
	 */
	private int mode;
	
	private Image backgroundImage;
	private Image headerImage;
	private Image footerImage;
	private Image footerBarImage;
	private Image cornerImage;
	private Image rightImage;
	
	private Image soundOffIcon;
	private Image soundOnIcon;
	
	private Image markerLeftImage;
	private Image markerRightImage;
	
	/**
	 * Chooses between the two footer icons; it is flipped by the toggle key and again when the
	 * player reports end of media.
	 */
	private boolean soundPlaying = false;
	
	/**
	 * Holds the page fully drawn. renderBuffer rebuilds it after every change, and paint draws it
	 * without a null check, so it must exist before the first paint.
	 */
	private Image backBuffer;
	
	private int backColor = 0x00ADDFF6;
	
	private String fileName = "";
	
	private byte[] pageData;
	private byte marginRight;
	private short marker = 0;					
	private int lastCode = 0;
	/**
	 * Flipped by key -7. In landscape the page is drawn on a buffer with swapped sides, which is
	 * then turned a quarter turn.
	 */
	private boolean landscape = false;

	/**
	 * Height between the top margin and the footer, set in setContent; computeLayout uses it as
	 * the text width in landscape and the text height in portrait.
	 */
	private int contentHeight;
	
	
	/**
	 * scrollLimit is passed to the TextView as its width and viewHeight as its height; the two
	 * swap roles when landscape changes.
	 */
	private int scrollLimit , viewHeight;
	
	
	/**
	 * In portrait the track starts just below the top margin and ends at the footer. The visible
	 * line count is viewHeight / lineHeight, e.g. 250 / 20 gives 12 lines (integer division).
	 */
	private void layoutScrollBar() {
		midlet.scrollBar.stopDrag();
		midlet.scrollBar.setTrack(0, (Settings.headerHeight + 1));
		midlet.scrollBar.setPageSize(4, (Settings.screenHeight - Settings.footerHeight - Settings.headerHeight - 1));
		midlet.scrollBar.setLayout(pageView.lineCount, (viewHeight / pageView.lineHeight ), pageView.lineHeight);
	}
	

	/**
	 * In landscape the track starts at 0 and is as long as the rotated view height, which is the
	 * screen width.
	 */
	private void layoutScrollBarRotated() {
		midlet.scrollBar.stopDrag();
		midlet.scrollBar.setTrack(0, 0);
		midlet.scrollBar.setPageSize(4, viewHeight);
		midlet.scrollBar.setLayout(pageView.lineCount, (viewHeight / pageView.lineHeight ), pageView.lineHeight);
	}
	

	/**
	 * Worked example on a 240x320 screen with topMargin 40 and footerHeight 30, so contentHeight
	 * is 250: portrait gives text 236 wide and 250 tall, landscape gives 276 wide and 240 tall.
	 */
	private void computeLayout() {
		if (landscape) {
			scrollLimit = contentHeight + Settings.footerHeight - 4;
			viewHeight = Settings.screenWidth;
		} else {
			scrollLimit = Settings.screenWidth - 4;
			viewHeight = contentHeight;
		}
		pageView.setHeight(viewHeight);
		pageView.setWidth(scrollLimit);
		// Drops the old buffer because its size no longer matches; renderBuffer must run before
		// the next paint.
		backBuffer = null;
		
		if (landscape) {
			// The background is turned 270 degrees here and the whole buffer is turned 90 degrees
			// at the end of renderBuffer, so the background comes out upright.
			backgroundImage = ResourceLoader.transform(Settings.backgroundImage,Sprite.TRANS_ROT270);
		} else {
			backgroundImage = Settings.backgroundImage;
		}
	}
	
	/**
	 * Hands the whole page array to the view and forces a redraw. pageData must already be loaded
	 * and the view size already set.
	 */
	private void loadPageContent() {
		pageView.setText(pageData, 0, pageData.length);
		pageView.needsLayout = true;
		pageView.layout();
	}
	
	private void renderBuffer() {
		backBuffer = null;
		// in landscape the page is drawn unrotated and turned afterwards
		if (landscape) 
			backBuffer = Image.createImage(Settings.screenHeight,Settings.screenWidth);
		else backBuffer = Image.createImage(Settings.screenWidth,Settings.screenHeight);
		Graphics graphics;
		(graphics = backBuffer.getGraphics()).setColor(backColor);
		graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		graphics.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
		int offset ;
		if (landscape) {
			// Centres the visible lines vertically: (viewHeight - visibleLines*lineHeight - 12) / 2.
			// For example, with 250 px and 10 lines of 20 px the offset is 19; in portrait the
			// header height is added.
			offset = ((viewHeight - (pageView.visibleLines * pageView.lineHeight)) - (12)) / 2;
			pageView.setPosition(4, offset);
		} else {
			int pos = headerImage.getHeight();
			offset = (((viewHeight - (pageView.visibleLines * pageView.lineHeight)) - (12)) / 2) + pos;
			pageView.setPosition(4, offset);
		}
		int pos1;
		// Markers sit in opposite corners, placed in buffer coordinates, so the landscape
		// positions are measured on the swapped sides.
		if (mode == 1) {
			if (landscape) {
				pos1 = Settings.screenHeight - markerLeftImage.getWidth() - Settings.footerHeight - 10;
				graphics.drawImage(markerLeftImage, pos1, 10, Graphics.TOP|Graphics.LEFT);
				pos1 = Settings.screenWidth - markerRightImage.getHeight() -10;
				graphics.drawImage(markerRightImage, 10, pos1, Graphics.TOP|Graphics.LEFT);
			} else {
				pos1 = Settings.headerHeight;
				offset = Settings.screenWidth - markerLeftImage.getWidth() -10;
				graphics.drawImage(markerLeftImage, offset, pos1,Graphics.TOP|Graphics.LEFT);
				pos1 = (Settings.screenHeight - Settings.footerHeight) - markerRightImage.getHeight();
				graphics.drawImage(markerRightImage, 10, pos1, Graphics.TOP|Graphics.LEFT);
			}
		}
		// The scroll bar is drawn into the buffer. The view then gets the buffer's Graphics before
		// its draw call, so what that call paints lands in the buffer as well.
		midlet.scrollBar.paint(graphics);
		pageView.graphics = graphics;
		pageView.draw();
		if (landscape) {
			// Rotation comes last so that everything drawn above turns together.
			backBuffer = ResourceLoader.transform(backBuffer,Sprite.TRANS_ROT90);
		}
	}
	
	/**
	 * An empty or missing page is replaced by a two-byte array, so pageData is never null or empty
	 * when setText runs.
	 */
	private void readPageData()	{
		byte[] fallback = new byte[] {-33,-33};
		pageData = midlet.resourceLoader.loadPageData(pageIndex, fileName);
		if (pageData == null || pageData.length == 0)
			pageData = fallback;
		
	}
		 
	public ContentCanvas(Nafahat midlet,TextView pageView) {
		this.midlet = midlet;
		this.pageView = pageView;
		setFullScreenMode(true);
		
	}

	/**
	 * The header and the corner image appear only in portrait. The corner image is placed
	 * marginRight pixels in from rightEdge, 5 px from the top.
	 */
	protected final void paint(Graphics graphics) {
		graphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
		if (!landscape)	{
			graphics.drawImage(headerImage, 0,0,Graphics.TOP|Graphics.LEFT);
			if (cornerImage != null) {
				graphics.drawImage(cornerImage, (Settings.headerWidth - cornerImage.getWidth()) - marginRight, 5, Graphics.TOP|Graphics.LEFT);
			}
		}
		graphics.drawImage(footerImage, 0,(Settings.screenHeight - Settings.footerHeight),Graphics.TOP|Graphics.LEFT);
		// Centres the footer bar in the footer; for example, a 30 px footer and a 20 px bar give
		// pos 5, so the bar starts 5 px below the footer top.
		int pos = (Settings.footerHeight - footerBarImage.getHeight()) / 2;
		int footerY = (Settings.screenHeight - Settings.footerHeight) + pos;
		graphics.drawImage(footerBarImage, 0, footerY, Graphics.TOP|Graphics.LEFT);
		Image details;
		if (!soundPlaying)	
			 details =  soundOffIcon;
		else 
			details = soundOnIcon;
		// The sound icon is centred in contentWidth and appears only in mode 1; rightImage is
		// right-aligned on the same row.
		pos = (Settings.footerWidth - details.getWidth()) / 2;
		if (mode == 1) graphics.drawImage(details, pos, footerY, Graphics.TOP|Graphics.LEFT);
		pos = Settings.footerWidth - rightImage.getWidth();
		graphics.drawImage(rightImage, pos, footerY, Graphics.TOP|Graphics.LEFT);
	}
	
	
	protected final void keyPressed(int keyCode) {
		// Releases the image references, stops audio and hands the display to midlet.calendar.
		// setContent must reload the images before this canvas is painted again.
		if (keyCode == -6) {
			backBuffer = null;
			footerBarImage = null;
			cornerImage = null;
			footerImage = null;
			headerImage = null;
			markerRightImage = null;
			markerLeftImage = null;
			midlet.soundPlayer.stop();
			if (mode == 0)
				midlet.display.setCurrent(midlet.calendar);
			else if (mode == 1)
				midlet.display.setCurrent(midlet.calendar);
			else if (mode == 3) {
				midlet.display.setCurrent(midlet.calendar);
			} else midlet.display.setCurrent(midlet.calendar);
		} else if (keyCode == -7) {
			// The scroll offset is read before the relayout and reload, and then passed to
			// resourceLoader.restorePosition.
			int offset = pageView.currentLine();
			landscape = !landscape;
			computeLayout();
			readPageData();
			loadPageContent();
			if (landscape)
				layoutScrollBarRotated();
			else layoutScrollBar();
			midlet.resourceLoader.restorePosition(offset);
			midlet.scrollBar.scrollTo(pageView.topLine);
			renderBuffer();
			repaint();
		} else if (keyCode == -5) {
			if (mode == 1) {
				// The flag flips first. If loading the file fails it is flipped back, so the icon
				// still shows sound off.
				soundPlaying = !soundPlaying;
				if (soundPlaying) {
					midlet.soundPlayer.stop();
					if (midlet.soundPlayer.load("/other/Moarefi.mp3","audio/mpeg")) {
						// The listener is added to each newly loaded player so that playerUpdate
						// sees its end of media.
						midlet.soundPlayer.player.addPlayerListener(this);
						midlet.soundPlayer.play();
					}
					else soundPlaying = !soundPlaying;
	
				} else {
					midlet.soundPlayer.stop();
				}
				repaint();
			}
		} else if (keyCode == -2) {
			// Keys -2 and -1 page only in portrait, and -3 and -4 only in landscape, so each pair
			// follows the rotated axes.
			if (!landscape)
				previousPage();
		} else if (keyCode == -1) {
			if (!landscape)
				nextPage();
		} else if (keyCode == -3) {
			if (landscape)
				previousPage();
		} else if (keyCode == -4) {
			if (landscape)
				nextPage();
		} else if (keyCode == Canvas.KEY_STAR) {
			// Same reload sequence as the rotation key, but without changing orientation;
			// pageView.switchFontSize runs first.
			int offset = pageView.currentLine();
			pageView.switchFontSize();
			readPageData();
			loadPageContent();
			if (landscape)
				layoutScrollBarRotated();
			else 
				layoutScrollBar();
			midlet.resourceLoader.restorePosition(offset);
			midlet.scrollBar.scrollTo(pageView.topLine);
			renderBuffer();
			repaint();
		}
	}
	
	protected final void pointerPressed(int x, int y)	{
		midlet.pointerManager.onPressed(x, y);
	}
	
	 
	/**
	 * A tap in the left, centre or right of the bottom band is passed on as keys -6, -5 or -7.
	 */
	protected final void pointerReleased(int x, int y) {
		midlet.pointerManager.onReleased(x, y);
		byte direction = midlet.pointerManager.detectGesture();
		switch (direction) {
		case PointerTracker.GESTURE_TAP_BOTTOM_LEFT:
			keyPressed(-6);
			break;
			
		case PointerTracker.GESTURE_TAP_BOTTOM_CENTER:
			keyPressed(-5);
			break;
			
		case PointerTracker.GESTURE_TAP_BOTTOM_RIGHT:
			keyPressed(-7);
			break;
			
		default:
			break;
		}
	}
	 
	/**
	 * Each swipe becomes a paging key. keyPressed decides whether that key acts in the current
	 * orientation.
	 */
	protected final void pointerDragged(int x, int y) {
		midlet.pointerManager.onDragged(x, y);
		byte direction = midlet.pointerManager.detectGesture();
		switch (direction) {
		case PointerTracker.GESTURE_SWIPE_DOWN:
			keyPressed(-2);
			break;
			
		case PointerTracker.GESTURE_SWIPE_RIGHT:
			keyPressed(-4);
			break;
			
		case PointerTracker.GESTURE_SWIPE_UP:
			keyPressed(-1);
			break;
			
		case PointerTracker.GESTURE_SWIPE_LEFT:
			keyPressed(-3);
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * A held key repeats the full press action, including rotation and the sound toggle.
	 */
	protected final void keyRepeated(int kcode){
		keyPressed(kcode);
	}
	
	protected final void showNotify() {
	}
	
	protected final void hideNotify() {
	}
	
	/**
	 * Passed to resourceLoader.loadPageData along with fileName to pick the page.
	 */
	private int pageIndex;
	
	
	/**
	 * Order matters: the data must be read before the text is loaded, the layout must be computed
	 * before the view is sized, the text must be loaded before the scroll bar can use lineCount,
	 * and the buffer is rendered last. The scroll bar offset is reset to 0 for the new page.
	 */
	public final void setContent(int mode,String pageName,Image cornerImage,int pageIndex,byte marginRight) {
		fileName = pageName;
		this.cornerImage = cornerImage;
		this.mode = mode;
		this.pageIndex = pageIndex;
		this.marginRight = marginRight;
		soundOffIcon = midlet.resourceLoader.loadImage("/content/mth.vo");
		soundOnIcon = midlet.resourceLoader.loadImage("/content/mth.mu");
		if (this.mode == 1) {
			markerLeftImage = midlet.resourceLoader.loadImage("/mth.ln");
			markerRightImage = midlet.resourceLoader.loadImage("/mth.lm");
		}
		midlet.scrollBar.scrollTo(0);
		footerImage = midlet.calendar.footerImage;
		headerImage = midlet.calendar.headerImage;
		footerBarImage = midlet.calendar.backKeyImage;
		rightImage = midlet.calendar.rotateKeyImage;
		backgroundImage = Settings.backgroundImage;
		contentHeight = Settings.screenHeight - Settings.headerHeight - Settings.footerHeight;
		readPageData();
		computeLayout();
		loadPageContent();
		layoutScrollBar();
		renderBuffer();
	}
	
	/**
	 * Flips the flag instead of clearing it; after a normal start and finish, true becomes false
	 * and the off icon is repainted.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.compareTo("endOfMedia") == 0) {
			soundPlaying = !soundPlaying;
			repaint();
		}
		
	}
	
	
	/**
	 * The shared scroll bar steps with the view, and then the buffer is rebuilt so that the new
	 * lines and the moved bar are drawn.
	 */
	private void nextPage() {
		pageView.scrollBack();
		midlet.scrollBar.scrollUp();
		renderBuffer();
		repaint();
	}
	
	
	private void previousPage() {
		pageView.scrollForward();
		midlet.scrollBar.scrollDown();
		renderBuffer();
		repaint();
	}
	
}
