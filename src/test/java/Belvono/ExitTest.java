/*
 * Checks that ExitScreen keeps the static Settings in a record store: exiting from the menu saves
 * them, and a new ExitScreen's loadSettings brings the saved values back over later changes. After
 * the store is deleted, the first load seeds it from the current values, which the next load
 * returns.
 */
package Belvono;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMenuSavesTheSettingsForTheNextStart() throws Exception {
        Phone.calendar();
        Settings.volumeLevel = 3;
        Settings.cityIndex = 1;
        Settings.dayData[40] = 1;
        // -5, -1, -5 exits and saves; the values are changed only afterwards, so the reload must
        // give back 3 and 1.
        Phone.key(-5, -1, -5);
        Settings.volumeLevel = 9;
        Settings.dayData[40] = 0;
        ExitScreen store = new ExitScreen(Phone.app);
        store.loadSettings();
        store.closeStore();
        assertEquals(3, Settings.volumeLevel);
        assertEquals(1, Settings.dayData[40]);
    }

    @Test
    public void settingsRoundTripAndAnEmptyStoreIsSeeded() throws Exception {
        Phone.start();
        RecordStore.deleteRecordStore("NafahatDB");
        Settings.alarmTimes = new byte[] { 5, 6, 7 };
        Settings.daylightSaving = false;
        ExitScreen first = new ExitScreen(Phone.app);
        first.loadSettings();
        first.closeStore();
        Settings.alarmTimes = new byte[] { 1 };
        Settings.daylightSaving = true;
        ExitScreen second = new ExitScreen(Phone.app);
        second.loadSettings();
        second.closeStore();
        assertEquals(3, Settings.alarmTimes.length);
        assertEquals(7, Settings.alarmTimes[2]);
        assertEquals(false, Settings.daylightSaving);
    }
}
