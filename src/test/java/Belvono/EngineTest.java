/*
 * Checks the text engine on the running program: wrapping and widths in TextView and
 * ResourceLoader, justification, paging, scrolling and position restore after relayout, the title
 * font's wrapping, StoreHandler's failure results, and the scroll windows of DayListCanvas and
 * PagedListCanvas. Test text is built from the byte codes A, B, SPACE and BREAK, and view()
 * switches to the large font where each glyph and space is 10 px, so line starts can be worked out
 * by hand.
 */
package Belvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The text engine, the note store and the list windows, on the running program.
 */
public class EngineTest {
    /**
     * A and B are two glyph codes, SPACE a word gap and BREAK a forced line end; the wrap
     * expectations below rely on these roles.
     */
    private static final byte A = 4;
    private static final byte B = 7;
    private static final byte SPACE = -33;
    private static final byte BREAK = -32;

    /** The view at the large font, where every glyph and the space are 10 px wide. */
    private static TextView view(byte[] text, int width) throws Exception {
        // Reuses the program's single TextView, so each call reconfigures the object its screens
        // draw with.
        Phone.start();
        TextView view = Phone.app.textView;
        Settings.fontSizeIndex = 1;
        view.setFontSize((byte) 1);
        view.setWidth(width);
        // Three line heights make visibleLines 3, as the wrap test asserts.
        view.setHeight(3 * view.lineHeight);
        view.paged = false;
        // Tests read lineStarts and lineCount only after layout(), which each calls again after
        // changing text or width.
        view.setText(text, 0, text.length);
        view.layout();
        return view;
    }

    @Test
    public void textWrapsAtSpacesBreaksAndOverlongWords() throws Exception {
        // 45 px holds four glyphs: AAA and BBB together need 70 px, so lines start at 0 and 4
        // after the spaces; BBB A needs 50 so A starts at 8; BREAK at 9 starts a line at 10; the
        // six-B word is cut after four B, 40 px, at 14.
        TextView view = view(new byte[] { A, A, A, SPACE, B, B, B, SPACE, A, BREAK, B, B, B, B, B, B }, 45);
        assertEquals(5, view.lineCount);
        assertArrayEquals(new int[] { 0, 4, 8, 10, 14 }, new int[] { view.lineStarts[0], view.lineStarts[1], view.lineStarts[2], view.lineStarts[3], view.lineStarts[4] });
        assertEquals(3, view.visibleLines);
        // The range starts at offset 1, past the leading SPACE, so the single line's currentLine()
        // is 1.
        view.setText(new byte[] { SPACE, A, B }, 1, 3);
        view.layout();
        assertEquals(1, view.lineCount);
        assertEquals(1, view.currentLine());
        // A, 0xE9, B measures 20 px, the width of its two glyphs alone.
        assertEquals(20, Phone.app.resourceLoader.stringWidth(new byte[] { A, (byte) 0xE9, B }, 0, 3));
        assertEquals(2, Phone.app.resourceLoader.fitText(new byte[] { A, SPACE, B, B }, 1, 25));
    }

    /**
     * Reads only the top row and returns the x of the first pixel whose RGB is black, alpha masked
     * off, or -1 when there is none.
     */
    private static int firstInkX(Image image) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, image.getWidth(), 0, 1, image.getWidth(), 1);
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == 0) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void fullLinesAreJustifiedRightToLeftUnlessAlignedFlush() throws Exception {
        TextView view = view(new byte[] { A, A, SPACE, A, SPACE, B, B, B, B }, 60);
        Image font = view.fontImage;
        // The font image is swapped for an all-black one, so any glyph drawn leaves black in the
        // row firstInkX scans.
        view.fontImage = Image.createImage(font.getWidth(), font.getHeight());
        Graphics ink = view.fontImage.getGraphics();
        ink.setColor(0);
        ink.fillRect(0, 0, font.getWidth(), font.getHeight());
        view.color = 0xFFFFFF;
        view.setAlign((byte) 0);
        // The first line is AA A, 40 px in a 60 px view: justified, align 0, it stretches to touch
        // x 0; flush, align 1, it keeps its width against the right edge, leaving 60 − 40 = 20 px
        // before the first ink.
        view.render();
        assertEquals(0, firstInkX(view.getImage()));
        view.setAlign((byte) 1);
        view.render();
        assertEquals(20, firstInkX(view.getImage()));
        // The real font image goes back because the view is shared with the running program.
        view.fontImage = font;
    }

    @Test
    public void pagesScrollingAndPositionAcrossRelayout() throws Exception {
        byte[] text = { A, BREAK, A, BREAK, A, BREAK, A, BREAK, A, A, A, A, A, A, A };
        TextView view = view(text, 45);
        // Lines at 45 px start at 0, 2, 4, 6, 8 and 12: four single A lines, then the seven-A word
        // cut after four.
        assertEquals(6, view.lineCount);
        view.paged = true;
        // With 4 lines a page, nextPage moves topLine to 4 and from the last page wraps back to 0.
        view.setLineCount((byte) 4);
        view.nextPage();
        assertEquals(4, view.topLine);
        view.nextPage();
        assertEquals(0, view.topLine);

        view.layout();
        for (int i = 0; i < 5; i++) {
            // Forward scrolling stops at 6 − 4 = 2, the last top line that still fills the
            // four-line window; scrolling back stops at 0.
            view.scrollForward();
        }
        assertEquals(2, view.topLine);
        view.scrollBack();
        view.scrollBack();
        view.scrollBack();
        assertEquals(0, view.topLine);

        view.setWidth(25);
        view.layout();
        // At 25 px two glyphs fit, so lines start at 0, 2, 4, 6, 8, 10, 12 and 14.
        assertEquals(8, view.lineCount);
        Phone.app.resourceLoader.restorePosition(6);
        assertEquals(3, view.topLine);
        Phone.app.resourceLoader.restorePosition(11);
        assertEquals(4, view.topLine);
    }

    @Test
    public void titleFontCountsAdvancingMarksAndKeepsItsWrapsWhenWrappedAgain() throws Exception {
        Phone.start();
        PersianTextRenderer font = Phone.app.titrFont;
        byte[] text = { A, A, SPACE, A, (byte) 0xF1, SPACE, A };
        font.setText(text, 0, text.length);
        font.setLineLimit(3);
        font.setMaxWidth(56);
        // Three lines within 56 px and a limit of 3; justifyLines writes BREAK over the spaces
        // where it wraps, changing the caller's array, and a second pass over that text keeps the
        // same three lines.
        font.justifyLines();
        assertEquals(3, font.lineCount);
        assertEquals(8, ((int[][]) Phone.get(font, "lineMetrics"))[1][1]);
        font.justifyLines();
        assertEquals(3, font.lineCount);
        assertArrayEquals(new byte[] { A, A, BREAK, A, (byte) 0xF1, BREAK, A }, text);
    }

    @Test
    public void storeCallsFailCleanly() throws Exception {
        Phone.start();
        // A handler never opened answers with false or null and still reports a close as
        // successful.
        StoreHandler closed = new StoreHandler();
        assertFalse(closed.addRecord(new byte[] { 1 }));
        assertFalse(closed.updateRecord(1, new byte[] { 1 }));
        assertFalse(closed.deleteRecord(1));
        assertNull(closed.readRecord(1));
        assertNull(closed.listRecordIds());
        assertTrue(closed.closeRecord());

        StoreHandler store = new StoreHandler();
        // An opened empty store lists null, refuses a null record and the unknown id 99, and lists
        // one id after one add.
        assertTrue(store.openRecord((short) 300));
        assertNull(store.listRecordIds());
        assertFalse(store.addRecord(null));
        assertFalse(store.updateRecord(99, new byte[] { 1 }));
        assertFalse(store.deleteRecord(99));
        assertNull(store.readRecord(99));
        assertTrue(store.addRecord(new byte[] { 1 }));
        assertEquals(1, store.listRecordIds().length);
        store.closeRecord();

        // RecordStoreHelper's static calls give null, false and -1 for a null store.
        assertNull(RecordStoreHelper.openStore(null));
        assertFalse(RecordStoreHelper.closeStore(null));
        assertEquals(-1, RecordStoreHelper.addRecord(null, new byte[] { 1 }));
    }

    @Test
    public void dayListWindowFollowsTheSelection() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        // Seven three-byte notes, A, a distinct number and a 0 byte, are written straight to
        // today's store and the store closed before the list opens, so the list must read them
        // back itself.
        short day = ResourceLoader.getDayOfYear(calendar.getDate()[0], calendar.getDate()[1]);
        Phone.app.storeHandle.openRecord(day);
        for (byte i = 1; i <= 7; i++) {
            Phone.app.storeHandle.addRecord(new byte[] { A, i, 0 });
        }
        Phone.app.storeHandle.closeRecord();
        Phone.key(-5, -2, -5);
        DayListCanvas list = (DayListCanvas) Phone.waitFor(DayListCanvas.class);
        // More notes than visible rows, as asserted, so moving past the bottom scrolls: barIndex
        // stays on the last visible row while itemIndex and topItemIndex advance.
        int visible = ((Integer) Phone.get(list, "visibleRows")).intValue();
        assertTrue(visible < 7);
        Phone.key(-1);
        assertEquals(new Integer(1), Phone.get(list, "itemIndex"));
        for (int i = 1; i < visible; i++) {
            Phone.key(-2);
        }
        assertEquals(new Integer(visible), Phone.get(list, "barIndex"));
        Phone.key(-2, -2, -2);
        assertEquals(new Integer(visible), Phone.get(list, "barIndex"));
        assertEquals(new Integer(visible + 2), Phone.get(list, "itemIndex"));
        assertEquals(new Integer(3), Phone.get(list, "topItemIndex"));
        byte[][] rows = (byte[][]) Phone.get(list, "rows");
        assertArrayEquals(Phone.app.storeHandle.readRecord(((int[]) Phone.get(list, "itemIds"))[visible + 1]), rows[visible - 1]);
        // Moving up by the visible count brings the bar to row 1 with the window starting at item
        // 2.
        for (int i = 0; i < visible; i++) {
            Phone.key(-1);
        }
        assertEquals(new Integer(1), Phone.get(list, "barIndex"));
        assertEquals(new Integer(2), Phone.get(list, "topItemIndex"));
        // A redraw flag set by hand must be cleared once -7 and -6 have been handled; the last -6
        // leaves the list.
        DayListCanvas.setPendingRedraw(list, true);
        Phone.key(-7, -6);
        assertEquals(Boolean.FALSE, Phone.get(list, "redrawPending"));
        Phone.key(-6);
    }

    @Test
    public void pagedListWindowScrollsAndWrapsBothWays() throws Exception {
        CalendarScreen calendar = Phone.calendar();
        // An 8-row list built directly, rows A and their index, so the paging rules can be
        // counted: with 5 visible rows, five downs reach page 6 with the window from 2, three more
        // wrap to page 1, and up gives page 8 with the window from 4 and the bar on row 5.
        PagedListCanvas list = new PagedListCanvas(Phone.app, Phone.app.textView, new DigitFontRenderer(Phone.app));
        byte[][] rows = new byte[8][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[] { A, (byte) i };
        }
        list.setData(rows, "mth.tx", "/mth.au/", calendar.selectKeyIcon, (byte) 5);
        Phone.show(list);
        int visible = ((Short) Phone.get(list, "visibleRows")).intValue();
        assertTrue(visible < rows.length);
        for (int i = 0; i < visible; i++) {
            Phone.key(-2);
        }
        assertEquals(new Short((short) (visible + 1)), Phone.get(list, "currentPage"));
        assertEquals(new Short((short) 2), Phone.get(list, "firstVisible"));
        for (int i = visible; i < rows.length; i++) {
            Phone.key(-2);
        }
        assertEquals(new Short((short) 1), Phone.get(list, "currentPage"));
        assertEquals(new Short((short) 1), Phone.get(list, "firstVisible"));
        Phone.key(-1);
        assertEquals(new Short((short) 8), Phone.get(list, "currentPage"));
        assertEquals(new Short((short) (8 - visible + 1)), Phone.get(list, "firstVisible"));
        assertEquals(new Short((short) visible), Phone.get(list, "rowInPage"));
        Phone.key(-6);
    }
}
