/*
 * Tests, run with no host, for pointer gestures, the scroll bar, the joining of letter forms and
 * the text search. Each test builds its object with fixed sizes, feeds it input and checks the
 * returned codes or changed bytes. The scroll bar test also reads private fields by name through
 * Phone.get. A gesture depends on the tracker's state from earlier calls, so the order of calls
 * inside a test matters.
 */
package Belvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the screens that need no host: gestures, the scroll bar, joining forms and the
 * text search.
 */
public class RulesTest {

    /**
     * Shared fixture: a 240 by 320 surface with a 4-pixel edge zone, a 40-pixel top band and a
     * 30-pixel bottom band. The tap and drag coordinates below are chosen against these numbers.
     */
    private static PointerTracker tracker() {
        PointerTracker tracker = new PointerTracker();
        tracker.setSize(240, 320);
        tracker.setEdgeZone(4);
        tracker.setTopBandHeight(40);
        tracker.setBottomBandHeight(30);
        tracker.setCenterRegion(60, 80);
        tracker.setThreshold(15, 320);
        return tracker;
    }

    /**
     * Press and release at the same point, so the tap has no movement; the code comes from where
     * it landed.
     */
    private static byte tap(PointerTracker tracker, int x, int y) {
        tracker.onPressed(x, y);
        tracker.onReleased(x, y);
        return tracker.detectGesture();
    }

    /**
     * Only one move is added per call, while the press point and earlier moves stay in the
     * tracker.
     */
    private static byte dragTo(PointerTracker tracker, int x, int y) {
        tracker.onDragged(x, y);
        return tracker.detectGesture();
    }

    @Test
    public void tapsAreClassifiedByBandAndRegion() {
        PointerTracker tracker = tracker();
        // y = 10 lies inside the 40-pixel top band.
        assertEquals(PointerTracker.GESTURE_TAP_TOP, tap(tracker, 100, 10));
        assertEquals(PointerTracker.GESTURE_TAP_BODY, tap(tracker, 100, 100));
        // x = 2 falls in the 4-pixel edge zone, and the edge wins over the body.
        assertEquals(PointerTracker.GESTURE_EDGE, tap(tracker, 2, 100));
        assertEquals(PointerTracker.GESTURE_TAP_BOTTOM_LEFT, tap(tracker, 20, 310));
        assertEquals(PointerTracker.GESTURE_TAP_BOTTOM_CENTER, tap(tracker, 120, 310));
        assertEquals(PointerTracker.GESTURE_TAP_BOTTOM_RIGHT, tap(tracker, 180, 310));
        // x = 70 is in the bottom band but in none of its left, centre or right parts, so it stays
        // a plain bottom tap.
        assertEquals(PointerTracker.GESTURE_TAP_BOTTOM, tap(tracker, 70, 310));
        // A point left of the surface gives no gesture.
        assertEquals(PointerTracker.GESTURE_NONE, tap(tracker, -1, 100));
        // With a width of zero, no point classifies.
        tracker.setSize(0, 320);
        assertEquals(PointerTracker.GESTURE_NONE, tap(tracker, 100, 100));
    }

    @Test
    public void dragsBecomeSwipesBySlopePastTheThreshold() {
        PointerTracker tracker = tracker();
        tracker.onPressed(100, 100);
        // A move of 20 across and 10 down from the press is not enough for a swipe yet.
        assertEquals(PointerTracker.GESTURE_NONE, dragTo(tracker, 120, 110));
        assertEquals(PointerTracker.GESTURE_SWIPE_RIGHT, dragTo(tracker, 150, 110));
        // The expected codes follow the move from the previous drag point: 50 left here, then 50
        // down, 50 up, and an even 40 by 40 for the diagonal.
        assertEquals(PointerTracker.GESTURE_SWIPE_LEFT, dragTo(tracker, 100, 120));
        assertEquals(PointerTracker.GESTURE_SWIPE_DOWN, dragTo(tracker, 100, 170));
        assertEquals(PointerTracker.GESTURE_SWIPE_UP, dragTo(tracker, 110, 120));
        assertEquals(PointerTracker.GESTURE_SWIPE_DIAGONAL, dragTo(tracker, 150, 160));
        // Once a diagonal has been reported, a further drag in the same press gives nothing.
        assertEquals(PointerTracker.GESTURE_NONE, dragTo(tracker, 200, 220));
        tracker.onReleased(200, 220);
        tracker.onPressed(100, 100);
        assertEquals(PointerTracker.GESTURE_SWIPE_DIAGONAL, dragTo(tracker, 140, 140));
        // Pressing in the bottom band and moving only 10 by 7 keeps the tap classification and
        // does not become a swipe.
        tracker.onPressed(100, 305);
        assertEquals(PointerTracker.GESTURE_TAP_BOTTOM_CENTER, dragTo(tracker, 110, 312));
    }

    @Test
    public void scrollIndicatorStepsStopAtBothEnds() throws Exception {
        ScrollIndicator bar = new ScrollIndicator();
        bar.setTrack(0, 40);
        bar.setPageSize(4, 250);
        bar.setLayout(20, 10, 20);
        // The bar starts at the top, so it cannot step up.
        assertFalse(bar.scrollUp());
        for (int i = 0; i < 10; i++) {
            assertTrue(bar.scrollDown());
        }
        assertFalse(bar.scrollDown());
        // After the last step, the thumb ends exactly at 250.
        assertEquals(250, ((Integer) Phone.get(bar, "thumbY")).intValue() + ((Integer) Phone.get(bar, "thumbLength")).intValue());
        assertTrue(bar.scrollTo(15));
        // Index 15 is beyond the reach of ten 20-pixel steps, so the position is held at -200, the
        // same limit the steps reached.
        assertEquals(-200, ((Integer) Phone.get(bar, "scrollPosition")).intValue());
        assertTrue(bar.scrollUp());
        assertEquals(-180, ((Integer) Phone.get(bar, "scrollPosition")).intValue());
        assertTrue(bar.scrollTo(0));
        assertEquals(0, ((Integer) Phone.get(bar, "thumbY")).intValue());
        assertFalse(bar.scrollTo(-1));
        bar.setLayout(5, 10, 20);
        // With the first layout value set to 5, even index 1 is refused.
        assertFalse(bar.scrollTo(1));
    }

    @Test
    public void reshaperJoinsNeighboursAndStopsAtNonJoiningCodes() {
        // Three joinable codes before a 0, with length 3. Each code takes its first, middle or
        // last form, and the 0 is not changed.
        byte[] word = { 4, 4, 4, 0 };
        new TextReshaper().reshape(word, 3);
        assertArrayEquals(new byte[] { 5, 6, 41, 0 }, word);
        // A lone code between zeros has no neighbour to join with and stays as it is.
        byte[] broken = { 0, 4, 0 };
        new TextReshaper().reshape(broken, 2);
        assertArrayEquals(new byte[] { 0, 4, 0 }, broken);
        // -33 between the two codes breaks the join, so neither one changes.
        byte[] spaced = { 4, -33, 4, 0 };
        new TextReshaper().reshape(spaced, 3);
        assertArrayEquals(new byte[] { 4, -33, 4, 0 }, spaced);
        // With a length of 1, only one code is looked at, so nothing joins.
        byte[] single = { 4, 4 };
        new TextReshaper().reshape(single, 1);
        assertArrayEquals(new byte[] { 4, 4 }, single);
    }

    @Test
    public void searcherFoldsFormsSkipsMarksAndResumesAfterAHit() {
        // Fields are set directly. Each call to indexOfPattern resumes after the last hit, which
        // is kept in lastMatch.
        TextSearcher searcher = new TextSearcher();
        searcher.text = new byte[] { 10, 5, -20, 35, 12, 4, 35 };
        searcher.pattern = new byte[] { 4, 36 };
        searcher.searchEnd = searcher.text.length;
        searcher.windowSize = 2;
        // The hit at 1 spans 5, -20 and 35: the mark -20 is skipped and the forms fold to the
        // pattern's letters.
        assertEquals(1, searcher.indexOfPattern());
        assertEquals(5, searcher.indexOfPattern());
        assertEquals(-1, searcher.indexOfPattern());
        searcher.lastMatch = 0;
        // Resetting lastMatch and cutting searchEnd to 6 leaves out the hit at 5, whose second
        // letter is at index 6.
        searcher.searchEnd = 6;
        assertEquals(1, searcher.indexOfPattern());
        assertEquals(-1, searcher.indexOfPattern());
        searcher.text = new byte[] { 4, -20, 4 };
        searcher.pattern = new byte[] { 4, 4 };
        searcher.lastMatch = 0;
        searcher.searchEnd = 2;
        // The second 4 sits at index 2, which is at searchEnd, so there is no match.
        assertEquals(-1, searcher.indexOfPattern());
        searcher.pattern = new byte[0];
        // An empty pattern finds nothing.
        assertEquals(-1, searcher.indexOfPattern());
    }
}
