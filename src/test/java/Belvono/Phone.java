/*
 * start() boots the MIDlet once per JVM, passes the splash with one -5 and records the screen
 * after it; every test shares that one instance and its static state. Each key, tap and drag waits
 * in settle() until the event thread has caught up, so the assertions that follow see the handled
 * state. get, set and call reach private members by reflection.
 */
package Belvono;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in-process under MicroEmulator's headless host and drives it as a user
 * would: keys and pointer events go through the host's event queue to the current screen.
 */
final class Phone {
    /**
     * Set once by start() and never cleared, so later calls reuse the running program.
     */
    static Nafahat app;
    /** The screen that followed the splash. */
    static Displayable afterSplash;
    /**
     * The edition settings are applied only once; later calendar() calls just reset the view and
     * redraw.
     */
    private static boolean calendarReady;

    /**
     * synchronized so two callers cannot both find app null and boot twice.
     */
    static synchronized Nafahat start() throws Exception {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "Belvono.Nafahat" });
            // Polls up to 100 × 100 ms for the MIDlet; the assignment in the condition keeps it as
            // soon as it exists.
            for (int i = 0; i < 100 && (app = (Nafahat) MIDletBridge.getCurrentMIDlet()) == null; i++) {
                Thread.sleep(100);
            }
            waitFor(SlideCanvas.class);
            key(-5);
            afterSplash = waitFor(CalendarPageCanvas.class);
        }
        return app;
    }

    /** The calendar behind the yearly check: handed an edition whose year holds today. */
    static CalendarScreen calendar() throws Exception {
        start();
        if (!calendarReady) {
            // If applySettings returns false the assertion stops here and calendarReady stays
            // false.
            assertTrue(app.calendar.applySettings(todaySettings()));
            calendarReady = true;
        }
        app.calendar.resetView();
        CalendarScreen.refreshDays(app.calendar);
        show(app.calendar);
        return app.calendar;
    }

    static int[] todaySettings() {
        Calendar today = Calendar.getInstance(ResourceLoader.getTimeZone());
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        // Before 21 March the year in effect began the previous March: on 10 February 2025 year
        // becomes 2024 and the first element 1403.
        if (month < 3 || month == 3 && today.get(Calendar.DAY_OF_MONTH) < 21) {
            year--;
        }
        return new int[] { year - 621, 1430, 3, 23, year, 3, 21, 29, 29, 29, 30, 30, 29, 30, 30, 30, 29, 30, 29, 30 };
    }

    static Displayable current() {
        return app.display.getCurrent();
    }

    static void show(Displayable screen) throws Exception {
        app.display.setCurrent(screen);
        waitFor(screen.getClass());
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Only a press is sent per code, each settled before the next, so a later key reaches the
     * screen the earlier one opened.
     */
    static void key(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            access().keyPressed(codes[i]);
            settle();
        }
    }

    static void tap(int x, int y) throws Exception {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        settle();
    }

    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        access().pointerPressed(x1, y1);
        access().pointerDragged(x2, y2);
        access().pointerReleased(x2, y2);
        settle();
    }

    /** Waits until the host has handled every event posted so far and painted. */
    static void settle() throws Exception {
        // The lock is held while posting, so the notify cannot come before the wait; a serial call
        // runs after events already queued, and the 5 s limit keeps a stuck queue from hanging the
        // test.
        final Object done = new Object();
        synchronized (done) {
            app.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        // Flushes painting left by the handled events, so fields set while painting are current.
        access().serviceRepaints();
    }

    static Displayable waitFor(Class type) throws Exception {
        // Polls up to 10 s, then the assertion names the expected type and the screen actually
        // shown.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        assertTrue("expected " + type.getName() + ", showing " + current(), type.isInstance(current()));
        settle();
        return current();
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass is not found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
