/*
 * Turns raw pointer coordinates into gesture codes. Callers report points through onPressed,
 * onDragged and onReleased and then call detectGesture; the setters define the bands, regions and
 * drag threshold first. The y coordinate splits the screen into a top band, a body and a bottom
 * band, and x splits bottom-band taps into left, centre and right. Body drags become swipes once
 * they pass the threshold, and each swipe moves the start point to the current point, so one long
 * drag can report several swipes.
 */
package Belvono;

public final class PointerTracker {
    public static final byte GESTURE_NONE = 0;
    public static final byte GESTURE_TAP_TOP = 10;
    public static final byte GESTURE_TAP_BODY = 20;
    public static final byte GESTURE_SWIPE_DOWN = 21;
    public static final byte GESTURE_SWIPE_RIGHT = 22;
    public static final byte GESTURE_SWIPE_UP = 23;
    public static final byte GESTURE_SWIPE_LEFT = 24;
    public static final byte GESTURE_SWIPE_DIAGONAL = 25;
    public static final byte GESTURE_EDGE = 26;
    public static final byte GESTURE_TAP_BOTTOM = 30;
    public static final byte GESTURE_TAP_BOTTOM_LEFT = 31;
    public static final byte GESTURE_TAP_BOTTOM_CENTER = 32;
    public static final byte GESTURE_TAP_BOTTOM_RIGHT = 33;
    private static final byte ZONE_TOP_BAND = 1;
    private static final byte ZONE_BODY = 2;
    private static final byte ZONE_BOTTOM_BAND = 3;
    private static final byte REGION_NONE = 0;
    private static final byte REGION_LEFT = 1;
    private static final byte REGION_CENTER = 2;
    private static final byte REGION_RIGHT = 3;
    /**
     * Stored for negative coordinates and at start; detectGesture returns GESTURE_NONE while any
     * point holds it.
     */
    private static final int COORD_INVALID = -1;
    /**
     * Used when deltaX is 0, so a purely vertical move always falls into the up/down branch.
     */
    private static final int SLOPE_UNSET = Integer.MAX_VALUE;
    /**
     * Slopes are |dy/dx| times 100. Below 58 the drag is horizontal, from 58 to 171 it is
     * diagonal, and from 172 it is vertical.
     */
    private static final int FLICK_SLOPE_SHALLOW_LIMIT = 58;
    private static final int FLICK_SLOPE_MID_LIMIT = 172;
    /**
     * Percent of the usable width that a drag must exceed; see setThreshold.
     */
    private static final int DRAG_DIST_SCALE = 15;
    private int topBandHeight = 0;
    private int bottomBandHeight = 0;
    private int cornerSize = 0;
    private int centerSize = 0;
    private int edgeZone = 0;
    private int downX = -1;
    private int downY = -1;
    private int lastX = -1;
    private int lastY = -1;
    private boolean dragged = false;
    private int width = 0;
    private int height = 0;
    private boolean longPressed = false;
    private int threshold = 0;
    private boolean swiped = false;

    /**
     * For example, with height 320, topBandHeight 30 and bottomBandHeight 40, y below 30 is the top
     * band, y above 280 is the bottom band, and anything else is the body.
     */
    private byte classifyBand(int y) {
        if (y < this.topBandHeight) {
            return ZONE_TOP_BAND;
        }
        if (y > this.height - this.bottomBandHeight) {
            return ZONE_BOTTOM_BAND;
        }
        return ZONE_BODY;
    }

    /**
     * Both coordinates must fall in the same region. For example, with width 240, corner 60 and
     * centre 80: left is 0..60, right is 180..240 and centre is 80..160. Right is checked first,
     * so it wins if regions overlap; with both sizes 0 the result is always REGION_NONE.
     */
    private byte classifyRegion(int a, int b) {
        if ((this.cornerSize > 0) || (this.centerSize > 0)) {
            int corner = this.cornerSize;
            int half = this.centerSize / 2;
            int leftBound  = (this.width / 2) - half;
            int rightBound = leftBound + this.centerSize;
            int edge = this.width - this.cornerSize;
            if ((a >= edge) && (b >= edge)) {
                return REGION_RIGHT;
            }
            if ((a <= corner) && (b <= corner)) {
                return REGION_LEFT;
            }
            if ((a >= leftBound) && (a <= rightBound)
                && (b >= leftBound) && (b <= rightBound)) {
                return REGION_CENTER;
            }
        }
        return REGION_NONE;
    }

    private boolean inEdgeZone(int x) {
        if (x < this.edgeZone) return true;
        return false;
    }

    public final void onPressed(int x, int y) {
        this.downX = (x >= 0) ? x : COORD_INVALID;
        this.downY = (y >= 0) ? y : COORD_INVALID;
    }

    /**
     * Clearing swiped here lets the next drag report a diagonal swipe again.
     */
    public final void onReleased(int x, int y) {
        this.lastX = (x >= 0) ? x : COORD_INVALID;
        this.lastY = (y >= 0) ? y : COORD_INVALID;
        this.swiped = false;
    }

    public final void onDragged(int x, int y) {
        this.lastX = (x >= 0) ? x : COORD_INVALID;
        this.lastY = (y >= 0) ? y : COORD_INVALID;
    }

    /**
     * Equal start and end points count as a tap. A tap is classified by band, and by x for the
     * edge zone or a bottom region; a top-band tap ignores x.
     */
    public final byte detectGesture() {
        int zoneA;
        int zoneB;
        int distSq;
        int slope;
        if ((this.downX != COORD_INVALID)
            && (this.downY != COORD_INVALID)
            && (this.lastX != COORD_INVALID)
            && (this.lastY != COORD_INVALID)
            && (this.width != 0)
            && (this.height != 0)) {

            if ((this.downX == this.lastX) && (this.downY == this.lastY)) {
                switch (classifyBand(this.lastY)) {

                    case ZONE_TOP_BAND: return GESTURE_TAP_TOP;

                    case ZONE_BODY:
                        if (inEdgeZone(this.lastX)) return GESTURE_EDGE;
                        return GESTURE_TAP_BODY;

                    case ZONE_BOTTOM_BAND:
                        switch (classifyRegion(this.lastX, this.lastX)) {
                            case REGION_LEFT:   return GESTURE_TAP_BOTTOM_LEFT;
                            case REGION_CENTER: return GESTURE_TAP_BOTTOM_CENTER;
                            case REGION_RIGHT:  return GESTURE_TAP_BOTTOM_RIGHT;
                            default:            return GESTURE_TAP_BOTTOM;
                        }

                    default: break;
                }
            } else {
                int downPxX = this.downX;
                int downPxY = this.downY;
                int lastPxX = this.lastX;
                int lastPxY = this.lastY;
                zoneA = classifyBand(this.downY);
                zoneB = classifyBand(this.lastY);

                if ((zoneA == ZONE_BODY) && (zoneB == ZONE_BODY)) {
                    if (inEdgeZone(downPxX)) return GESTURE_EDGE;
                    int deltaX = lastPxX - downPxX;
                    int deltaY = lastPxY - downPxY;
                    distSq = deltaX * deltaX + deltaY * deltaY;
                    // After a diagonal swipe, swiped blocks further swipes until release. The
                    // start point moves to the current point, so the next swipe is measured from
                    // here.
                    if ((distSq > this.threshold * this.threshold) && (!this.swiped)) {
                        this.downX = this.lastX;
                        this.downY = this.lastY;

                        // absolute slope scaled by 100
                        if (deltaX != 0) {
                            // Integer arithmetic: dx 50, dy 20 gives 40, a right swipe; dx 10, dy
                            // -30 gives 300, an up swipe.
                            slope = 100 * deltaY / deltaX;
                            if (slope < 0) slope = -slope;
                        } else {
                            slope = SLOPE_UNSET;
                        }

                        if (slope < FLICK_SLOPE_SHALLOW_LIMIT) {
                            if (lastPxX > downPxX) return GESTURE_SWIPE_RIGHT;
                            else                   return GESTURE_SWIPE_LEFT;
                        } else if (slope < FLICK_SLOPE_MID_LIMIT) {
                            this.swiped = true;
                            return GESTURE_SWIPE_DIAGONAL;
                        } else {
                            if (lastPxY > downPxY) return GESTURE_SWIPE_DOWN;
                            else                   return GESTURE_SWIPE_UP;
                        }
                    }
                } else if ((zoneA == ZONE_BOTTOM_BAND) && (zoneB == ZONE_BOTTOM_BAND)) {
                    // A drag that stays in the bottom band is classified by its start and end x,
                    // so a small slide inside one region still counts as that region's tap.
                    switch (classifyRegion(this.downX, this.lastX)) {
                        case REGION_LEFT:   return GESTURE_TAP_BOTTOM_LEFT;
                        case REGION_CENTER: return GESTURE_TAP_BOTTOM_CENTER;
                        case REGION_RIGHT:  return GESTURE_TAP_BOTTOM_RIGHT;
                        default:            return GESTURE_TAP_BOTTOM;
                    }
                }
            }
        }
        return GESTURE_NONE;
    }

    public final void setTopBandHeight(int value) {
        this.topBandHeight = (value > 0) ? value : 0;
    }

    public final void setBottomBandHeight(int value) {
        this.bottomBandHeight = (value > 0) ? value : 0;
    }

    public final void setCenterRegion(int corner, int center) {
        this.cornerSize = (corner > 0) ? corner : 0;
        this.centerSize = (center > 0) ? center : 0;
    }

    public final void setEdgeZone(int value) {
        this.edgeZone = (value > 0) ? value : 0;
    }

    /**
     * The threshold depends on both band heights, so set them first. For example, 240 px with no
     * bands gives 36, so a drag must move more than 36 px (distance squared above 1296).
     */
    public final void setThreshold(int value, int screenW) {
        if (screenW <= 0) return;
        this.threshold = (screenW - this.bottomBandHeight - this.topBandHeight) * DRAG_DIST_SCALE / 100;
    }

    /**
     * A non-positive size is stored as 0, which makes detectGesture return GESTURE_NONE.
     */
    public final void setSize(int w, int h) {
        this.width  = (w > 0) ? w : 0;
        this.height = (h > 0) ? h : 0;
    }
}
