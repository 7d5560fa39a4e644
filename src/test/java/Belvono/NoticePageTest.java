/*
 * Checks the notice page that follows the splash: its text is laid out and the spinner's arc is
 * wider than the /mth.od image. The second test scrolls it, rotates it, toggles the font size and
 * leaves with -6, then reloads the settings to show the new size was saved.
 */
package Belvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoticePageTest {

    @Test
    public void startShowsTheNoticePageOutsideTheEdition() throws Exception {
        Phone.start();
        assertTrue(Phone.afterSplash instanceof CalendarPageCanvas);
        assertTrue(Phone.app.textView.lineCount > 0);
        assertTrue(((Integer) Phone.get(Phone.app.spinner, "arcDiameter")).intValue() > Phone.app.resourceLoader.loadImage("/mth.od").getWidth());
    }

    @Test
    public void noticePageScrollsRotatesResizesAndExitsSavingSettings() throws Exception {
        Phone.start();
        Phone.show(Phone.afterSplash);
        TextView view = Phone.app.textView;
        int portraitLines = view.lineCount;
        assertTrue(portraitLines > view.visibleLines);
        Phone.key(-2);
        assertEquals(1, view.topLine);
        Phone.key(-1);
        assertEquals(0, view.topLine);

        Phone.key(-2, -2);
        int offset = view.currentLine();
        Phone.key(-7);
        assertEquals(Boolean.TRUE, Phone.get(Phone.afterSplash, "landscape"));
        // In landscape the visible lines are screenWidth / lineHeight, capped at lineCount; a 240
        // px width and 20 px lines give 12.
        assertEquals(Math.min(view.lineCount, Settings.screenWidth / view.lineHeight), view.visibleLines);
        assertTrue(view.currentLine() <= offset);

        byte size = Settings.fontSizeIndex;
        Phone.key(42);
        assertEquals(1 - size, Settings.fontSizeIndex);

        Phone.key(-6);
        // Writing the old size back means only the saved value can make the reload return 1 -
        // size.
        Settings.fontSizeIndex = size;
        ExitScreen store = new ExitScreen(Phone.app);
        store.loadSettings();
        store.closeStore();
        assertEquals(1 - size, Settings.fontSizeIndex);
    }
}
