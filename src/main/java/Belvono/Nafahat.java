/*
 * Entry point of the MIDlet: startApp takes the Display, creates the resource loader and the text
 * renderer, builds a one-slide splash and shows it. The other public fields (scroll bar, pointer
 * tracker, sound player, calendar, text view and others) are the shared objects that canvases
 * reach through this instance. exit saves settings and closes the store through an ExitScreen
 * before ending the MIDlet.
 */
package Belvono;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Nafahat extends MIDlet {

    /* ================= Display ================= */
    Display display;

    /* ================= Font sizes ================= */
    public int FontSize = 1;

    /* ================= Managers / Resources ================= */
    public ResourceLoader resourceLoader;
    public ScrollIndicator scrollBar;
    public StoreHandler storeHandle;
    public PointerTracker pointerManager;
    public SoundPlayer soundPlayer;

    /* ================= Threads / Tasks (fields) ================= */
     public AzanThread azanThread;


    /* ================= UI Canvases ================= */
    public SlideCanvas splash;
    public CalendarScreen calendar;

    /* ================= Text/Font ================= */
    public TextView textView;
    public PersianTextRenderer titrFont;

    /* ================= Loading UI ================= */
    public SpinnerView spinner;
    

    /* ================= Date/calendar constants ================= */
    public final byte LNUM = 3;
    
    /**
     * Three rows, matching LNUM, each made of two zeros followed by twelve entries of 29 or 30.
     */
    public byte[][] LYEARS = {
    	    {0, 0, 29, 30, 29, 29, 29, 30, 30, 29, 30, 30, 30, 29},
    	    {0, 0, 30, 29, 30, 29, 29, 29, 30, 30, 29, 30, 30, 29},
    	    {0, 0, 30, 30, 29, 29, 29, 29, 30, 29, 30, 29, 30, 29}
    	};

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * The platform calls this on each start or resume, and each call builds a new loader, renderer
     * and splash.
     */
    protected void startApp() {
        /* ===== Display ===== */
    	display = Display.getDisplay(this);

        /* ===== Core managers / services ===== */
        // Resource manager
        resourceLoader = new ResourceLoader(this);

        // Font renderer
        titrFont = new PersianTextRenderer(this);

        /* ===== Build splash slides ===== */
        String[] splashAssets = {"mth.sp"};
        // Asset, effect and color arrays line up by index, one entry per slide.
        int[] splashEffects = {SlideCanvas.MODE_NONE};
        int[] splashColors = {0x3C3C3C};

        // Splash drawings
        splash = new SlideCanvas(this, splashAssets, 10, 60, splashEffects);
        splash.setBackColors(splashColors);

        /* ===== Start with splash screen ===== */
        display.setCurrent(splash);
    }
    
    /**
     * Settings are saved and the store closed first, because destroyApp calls notifyDestroyed and
     * ends the MIDlet.
     */
    public void exit() {
        ExitScreen exitScreen = new ExitScreen(this);
        exitScreen.saveSettings();
        exitScreen.closeStore();

        // Destroy midlet and notify platform
        destroyApp(true);
    }

   
}
