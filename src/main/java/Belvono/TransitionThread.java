/*
 * Animates a page transition on a SlideCanvas from its own thread. The constructor takes a step
 * count from the cell size and clears the page-ready flag. run then sleeps the canvas delay, moves
 * the current mode's offsets and strip sizes by one step, and repaints only the changed regions.
 * When the count reaches zero it sets page-ready and requests a full repaint. All geometry lives
 * in the canvas and is read through its accessors, and the mode is read again at every check.
 */
package Belvono;

final class TransitionThread extends Thread
{

    public TransitionThread(SlideCanvas screen)
    {
        view = screen;
        running = true;
        // A transition therefore takes this many moving steps, plus one last sleep before
        // completion.
        remaining = SlideCanvas.getCellSize(view);
        SlideCanvas.setPageReady(view, false);
    }

    public final void run()
    {
        // Only the finishing step clears running, so an interrupt during the sleep is printed and
        // the loop continues with the next sleep.
        while(running) 
        {
            try
            {
                sleep(SlideCanvas.getDelay(view));
                // This check comes after the sleep, so with a cell size of 0 the page becomes
                // ready after one delay and no movement.
                if(remaining == 0)
                {
                    running = false;
                    SlideCanvas.setPageReady(view, true);
                    view.repaint();
                    return;
                }
                // The modes are tested with separate ifs, and each branch runs only for the mode
                // the canvas reports at that moment.
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_LEFT)
                {
                    // Example with cellCountX 4 and remaining 10: offsetX grows by 4, remaining
                    // drops to 9, and the strip width becomes 2*9*4 = 72. Then the left band from
                    // 0 to offsetX and a band of the same width at the right edge are repainted.
                    SlideCanvas.moveOffsetX(view, SlideCanvas.getCellCountX(view));
                    remaining--;
                    SlideCanvas.setStripWidth(view, 2 * remaining * SlideCanvas.getCellCountX(view));
                    view.repaint(0, 0, SlideCanvas.getOffsetX(view), SlideCanvas.readHeight(view));
                    // serviceRepaints forces each band to paint before the next request, so the
                    // two requests are not merged into one large region.
                    view.serviceRepaints();
                    view.repaint(SlideCanvas.readWidth(view) - SlideCanvas.getOffsetX(view), 0, SlideCanvas.getOffsetX(view), SlideCanvas.readHeight(view));
                    view.serviceRepaints();
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_SPLIT_H)
                {
                    SlideCanvas.moveOffsetX(view, SlideCanvas.getCellCountX(view));
                    remaining--;
                    SlideCanvas.setStripWidth(view, remaining * SlideCanvas.getCellCountX(view));
                    // Only the band between the new strip width and offsetX is redrawn.
                    view.repaint(SlideCanvas.getStripWidth(view), 0, SlideCanvas.getOffsetX(view) - SlideCanvas.getStripWidth(view), SlideCanvas.readHeight(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_TOP)
                {
                    SlideCanvas.moveOffsetY(view, SlideCanvas.getCellCountY(view));
                    remaining--;
                    // This is MODE_LEFT turned vertical. It repaints the top band, and the band
                    // that starts below the offset plus the strip.
                    SlideCanvas.setStripHeight(view, 2 * remaining * SlideCanvas.getCellCountY(view));
                    view.repaint(0, 0, SlideCanvas.readWidth(view), SlideCanvas.getOffsetY(view));
                    view.serviceRepaints();
                    view.repaint(0, SlideCanvas.getOffsetY(view) + SlideCanvas.getStripHeight(view), SlideCanvas.readWidth(view), SlideCanvas.readHeight(view) - (SlideCanvas.getOffsetY(view) + SlideCanvas.getStripHeight(view)));
                    view.serviceRepaints();
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_SPLIT_V)
                {
                    SlideCanvas.moveOffsetY(view, SlideCanvas.getCellCountY(view));
                    remaining--;
                    SlideCanvas.setStripHeight(view, remaining * SlideCanvas.getCellCountY(view));
                    view.repaint(0, SlideCanvas.getStripHeight(view), SlideCanvas.readWidth(view), SlideCanvas.getOffsetY(view) - SlideCanvas.getStripHeight(view));
                    view.serviceRepaints();
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_COLUMNS)
                {
                    // Unlike the other modes, the columns are repainted before the step advances,
                    // so each uses the previous strip width. Each column is the saved cell width
                    // minus that strip and one step.
                    for(int i = 0; i < SlideCanvas.getStripCount(view); i++)
                    {
                        view.repaint(i * SlideCanvas.getSavedCellWidth(view), 0, SlideCanvas.getSavedCellWidth(view) - SlideCanvas.getStripWidth(view) - SlideCanvas.getCellCountX(view), SlideCanvas.readHeight(view));
                        view.serviceRepaints();
                    }

                    SlideCanvas.moveOffsetX(view, SlideCanvas.getCellCountX(view));
                    remaining--;
                    SlideCanvas.setStripWidth(view, remaining * SlideCanvas.getCellCountX(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_ROWS)
                {
                    // Here the strip height is updated first, and the rows are repainted with the
                    // new value.
                    SlideCanvas.moveOffsetY(view, SlideCanvas.getCellCountY(view));
                    remaining--;
                    SlideCanvas.setStripHeight(view, remaining * SlideCanvas.getCellCountY(view));
                    for(int i = 0; i < SlideCanvas.getStripCount(view); i++)
                    {
                        view.repaint(0, i * SlideCanvas.getSavedCellHeight(view), SlideCanvas.readWidth(view), SlideCanvas.getSavedCellHeight(view) - SlideCanvas.getStripHeight(view) - SlideCanvas.getCellCountY(view));
                        view.serviceRepaints();
                    }

                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_BOTTOM)
                {
                    SlideCanvas.moveOffsetY(view, SlideCanvas.getCellCountY(view));
                    remaining--;
                    SlideCanvas.setStripHeight(view, remaining * SlideCanvas.getCellCountY(view));
                    view.repaint(0, 0, SlideCanvas.readWidth(view), SlideCanvas.getOffsetY(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_TOP_FILL)
                {
                    // TOP_FILL and RIGHT_FULL leave the offsets alone and repaint a band one step
                    // thick, placed at the strip size minus the offset.
                    remaining--;
                    SlideCanvas.setStripHeight(view, remaining * SlideCanvas.getCellCountY(view));
                    view.repaint(SlideCanvas.getOffsetX(view), SlideCanvas.getStripHeight(view) - SlideCanvas.getOffsetY(view), SlideCanvas.readWidth(view), SlideCanvas.getCellCountY(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_RIGHT)
                {
                    SlideCanvas.moveOffsetX(view, SlideCanvas.getCellCountX(view));
                    remaining--;
                    SlideCanvas.setStripWidth(view, remaining * SlideCanvas.getCellCountX(view));
                    view.repaint(0, 0, SlideCanvas.getOffsetX(view), SlideCanvas.readHeight(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_RIGHT_FULL)
                {
                    remaining--;
                    SlideCanvas.setStripWidth(view, remaining * SlideCanvas.getCellCountX(view));
                    view.repaint(SlideCanvas.getStripWidth(view) - SlideCanvas.getOffsetX(view), SlideCanvas.getOffsetY(view), SlideCanvas.getCellCountX(view), SlideCanvas.readHeight(view));
                }
                if(SlideCanvas.getMode(view) == SlideCanvas.MODE_FAN)
                {
                    // The top and bottom edge pairs move by cellCountX and the left and right
                    // pairs by cellCountY, so the whole canvas is repainted.
                    SlideCanvas.moveFanTop(view, SlideCanvas.getCellCountX(view));
                    SlideCanvas.moveFanTopEnd(view, SlideCanvas.getCellCountX(view));
                    SlideCanvas.moveFanBottomStart(view, SlideCanvas.getCellCountX(view));
                    SlideCanvas.moveFanBottomEnd(view, SlideCanvas.getCellCountX(view));
                    SlideCanvas.moveFanLeftStart(view, SlideCanvas.getCellCountY(view));
                    SlideCanvas.moveFanLeftEnd(view, SlideCanvas.getCellCountY(view));
                    SlideCanvas.moveFanRightStart(view, SlideCanvas.getCellCountY(view));
                    SlideCanvas.moveFanRightEnd(view, SlideCanvas.getCellCountY(view));
                    remaining--;
                    view.repaint();
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private boolean running;
    /**
     * Steps left. Whichever mode branch applies lowers it once per tick.
     */
    private int remaining;
    private final SlideCanvas view;
}
