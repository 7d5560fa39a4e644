package Belvono;

import javax.microedition.lcdui.Graphics;

public final class ScrollIndicator {
    // Layout properties
    private boolean layoutDirty = true; // Flag to recompute layout

    private int trackX = 0;         // X position of the track
    private int thumbOffsetY = 20;  // Y offset for thumb
    private int thumbWidth = 4;     // Width of the thumb

    private int viewportHeight = 100; // Height of the displayable area
    private int extent = 0;           // Unused

    private int thumbColor = Settings.textColor; // Color of thumb

    private int scrollPosition = 0;  // Current scroll offset
    private int minScroll;           // Max scroll in negative direction

    private int maxSteps;            // Number of scrollable steps

    private int totalLength;         // Total content height
    private int visibleLength;       // Visible content height
    private int thumbY;              // Distance from track top to thumb
    private int thumbLength;         // Length of thumb

    private int itemCount = 20;      // Total number of items
    private int visibleCount = 10;   // Number of visible items
    private int divisor = 1;         // Scaling factor
    private int stepSize = 0;        // Pixels moved per step
    private int itemSize = 20;       // Height of one item

    private boolean dragging = false; // Track drag interaction

    /**
     * Calculate layout parameters based on item size and count.
     */
    private void computeLayout() {
        // With maxSteps 0 or less the content fits, and no other field is worked out.
        maxSteps = itemCount - visibleCount;

        if (maxSteps > 0) { // Only compute if scrollable
            minScroll = -(itemSize * maxSteps);
            totalLength = itemSize * itemCount;

            visibleLength = itemSize * visibleCount;

            // Scale content to fit viewport
            divisor = divideRounded(totalLength, viewportHeight);

            int frac = divideRounded((totalLength - viewportHeight * divisor), divisor);

            int reduction = 0;
            if (frac != 0) {
                // Shrink the thumb by part of the rounding error
                int scrollable = Math.abs(visibleLength / frac);
                // The floor of 3 keeps the next division defined and the shrink small.
                if (scrollable < 3) scrollable = 3;
                reduction = (frac - frac / scrollable) / divisor;
            }

            thumbLength = divideRounded(visibleLength, divisor) - reduction;

            if (thumbLength <= 0) {
                thumbLength = 1; // Ensure visible
            }

            if (divisor <= 2) {
                // No scaling needed
                stepSize = (viewportHeight - thumbLength) / maxSteps;
            } else {
                // Scaled step size
                int visibleKnobs = divideRounded((viewportHeight * divisor) - totalLength, divisor << 1);
                if (visibleKnobs != 0) {
                    stepSize = (divideRounded(maxSteps, visibleKnobs) * itemSize);
                } else {
                    stepSize = 0;
                }
            }
        }

        layoutDirty = false;
    }

    /**
     * Draw the thumb on screen.
     */
    public final void paint(Graphics g) {
        if (layoutDirty) computeLayout();

        if (maxSteps <= 0) return; // Nothing to paint if not scrollable

        g.setColor(thumbColor);
        g.fillRect(trackX, thumbY + thumbOffsetY, thumbWidth, thumbLength);
    }

    /**
     * Reset drag state (when drag is released).
     */
    public final void stopDrag() {
        dragging = false;
    }

    /**
     * Set position of the scroll track.
     */
    public final void setTrack(int x, int offsetY) {
        trackX = x;
        thumbOffsetY = offsetY;
    }

    /**
     * Set layout for scroll indicator based on item info.
     */
    public final boolean setLayout(int totalItems, int visibleItems, int itemHeight) {
        itemCount = totalItems;
        visibleCount = visibleItems;
        itemSize = itemHeight;

        computeLayout();
        updateOffset();

        return true;
    }

    /**
     * Set viewport height; thumb width is fixed.
     */
    public final boolean setPageSize(int thumbW, int viewHeight) {
        thumbWidth = 4;
        viewportHeight = viewHeight;

        computeLayout();
        updateOffset();
        return true;
    }

    /**
     * Scroll up one item.
     */
    public final boolean scrollUp() {
        // Scroll positions are 0 or negative, moving down to minScroll.
        if (scrollPosition == 0) return false; // Already at top

        if (scrollPosition + itemSize < 0) {
            scrollPosition += itemSize;
            updateOffset();
        } else {
            scrollPosition = 0;
            // At the edge the thumb is pinned straight away rather than worked out again.
            thumbY = 0;
        }
        return true;
    }

    /**
     * Scroll down one item.
     */
    public final boolean scrollDown() {
        if (scrollPosition == minScroll) return false; // Already at bottom

        if (scrollPosition - itemSize > minScroll) {
            scrollPosition -= itemSize;
            updateOffset();
        } else {
            scrollPosition = minScroll;
            thumbY = viewportHeight - thumbLength;
        }
        return true;
    }

    /**
     * Scroll to a specific index.
     */
    public final boolean scrollTo(int index) {
        if (index > maxSteps) index = maxSteps;
        // Index is clamped above first, so a negative maxSteps makes every call return false.
        if (index < 0) return false;

        scrollPosition = -(index * itemSize);
        updateOffset();
        return true;
    }

    /**
     * Update thumb offset based on scroll position.
     */
    private void updateOffset() {
        if (divisor <= 2) {
            int steps = scrollPosition / itemSize;
            thumbY = -(stepSize * steps);
        } else {
            int rawY = divideRounded(-scrollPosition, divisor);
            if (stepSize != 0) {
                rawY -= scrollPosition / stepSize;
            }
            thumbY = rawY;
        }

        // Clamp thumb within track bounds
        if (thumbY + thumbLength > viewportHeight || scrollPosition == minScroll) {
            thumbY = viewportHeight - thumbLength;
        }
    }

    /**
     * Round-off division to avoid truncation.
     */
    private static int divideRounded(int a, int b) {
        int q = a / b;
        int remainder = a % b;

        // Rounds half up only for positive remainders; negative dividends keep Java's truncation.
        if (remainder > Math.abs(b) / 2) {
            q = (b > 0) ? q + 1 : q - 1;
        }
        return q;
    }
}
