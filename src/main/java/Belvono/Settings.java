/*
 * Static values shared across the app: keypad glyph tables, screen metrics, the selected city and
 * its name, alarm flags and times, per-day data, volume and colors. All but the two keypad tables
 * are non-final statics, so a write by any class is seen by every later reader.
 */
package Belvono;

import javax.microedition.lcdui.Image;

/**
 * Application-wide settings and static configuration values.
 */
public final class Settings {

    public static byte fontSizeIndex = 1;

    /**
     * The glyph codes of each digit key in keypad layout 0, one row per key, each ending with the
     * key's digit.
     */
    public static final byte[][] keypadCodes = {
        { -33, -85 },
        { -48, -50, -65, -43, -54, -51, -84 },
        { 35, 38, 4, 42, -29, -83 },
        { 0, -27, -25, 34, 116, 115, -82 },
        { 65, 67, 70, 74, -81 },
        { 10, 59, 12, 61, 63, -80 },
        { 7, 48, 52, 56, -79 },
        { 23, 26, 28, 30, -78 },
        { 93, 96, 100, 104, 108, 20, -77 },
        { 78, 82, 85, 89, -76 }
    };

    /** The same for keypad layout 1. */
    public static final byte[][] alternateKeypadCodes = {
        { -33, -85 },
        { -51, -54, -52, -43, -65, -48, -50, -84 },
        { 7, 48, 52, 56, -83 },
        { 0, -27, -25, 34, 35, 38, 4, 42, -82 },
        { 78, 82, 85, 89, -81 },
        { 65, 67, 70, 74, -80 },
        { 10, 59, 12, 61, 63, -79 },
        { 30, 116, 115, -31, -78 },
        { 20, 23, 26, -31, 28, -29, -77 },
        { 93, 96, 100, 104, 108, -76 }
    };

    /**
     * Names the keypad table in use; only layouts 0 and 1 have tables above.
     */
    public static byte keypadLayout = 0;

    /** Screen metrics. */
    public static int screenWidth;
    public static int screenHeight;

    public static int headerHeight;
    public static int baseFontSize = 25;
    public static int headerWidth;
    public static int footerHeight;
    public static int footerWidth;

    /**
     * AzanThread opens the resource /mth.ci/ followed by this number to read each day's alarm
     * times, so the value must name an existing city file or no alarm plays.
     */
    public static short cityIndex = 1;

    /** The glyph codes of city cityIndex's name. */
    public static byte[] locationName = { 30, 104, 26, 0, 85 };

    public static byte[] alarmTimes = { 34, 2, 1, 10, 0, 23 };

    public static boolean daylightSaving = true;
    /**
     * One flag per alarm; AzanThread tests indexes 0, 1 and 2 against day-record offsets 0, 6 and
     * 12.
     */
    public static boolean[] alarmEnabled = { true, true, true };

    public static byte[] dayData = new byte[366];
    public static byte volumeLevel = 10;

    /** Background image. */
    public static Image backgroundImage = null;

    /**
     * ScrollIndicator copies this into its thumb color when an indicator is constructed, so later
     * changes do not reach indicators that already exist.
     */
    public static int textColor = 0x106681;
    public static int spinnerRed = 5;
    public static int spinnerGreen = 44;
    public static int spinnerBlue = 57;
    public static int backgroundColor = 0x39839A;

    static {
        // Unused table
        byte[][] digitCodes = {
            {-34, -75, -32},
            {-51, -53, -42, -65, -74, -41, -59, -52, -37, -58, -57, -48, -47,
             -60, -50, -61, -56, -63, -55, -46, -45, -44, -64, -62},
            {-111, -110, -109, -73},
            {-108, -107, -106, -72},
            {-105, -104, -103, -71},
            {-102, -101, -100, -70},
            {-99, -98, -97, -69},
            {-96, -95, -94, -93, -68},
            {-92, -91, -90, -67},
            {-89, -88, -87, -86, -66}
        };
    }

}
