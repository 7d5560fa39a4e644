package Belvono;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A column of icons in a box above the footer, one of them selected; the calendar and the notes
 * list share it, each handing it its own icons.
 */
public final class OptionsMenu {
    private Image[] icons;
    private int gap;
    private int selected = 1;

    public final void setItems(Image[] icons, int gap) {
        this.icons = icons;
        this.gap = gap;
        selected = 1;
    }

    /**
     * Up (-1) and down (-2) move the selection, wrapping at either end.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == -1) {
            selected = selected > 1 ? selected - 1 : icons.length;
        } else if (keyCode == -2) {
            selected = selected < icons.length ? selected + 1 : 1;
        }
    }

    /** 1-based. */
    public final int getSelected() {
        return selected;
    }

    public final void paint(Graphics g) {
        int itemHeight = icons[0].getHeight() + gap;
        int boxWidth = 0;
        for (int i = 0; i < icons.length; i++) {
            boxWidth = Math.max(boxWidth, icons[i].getWidth() + 2 * gap);
        }
        int boxHeight = itemHeight * icons.length + gap;
        int left = Settings.screenWidth - boxWidth - 5;
        int top = Settings.screenHeight - Settings.footerHeight - boxHeight - 2;
        g.setColor(0xADDFF6);
        g.fillRect(left, top, boxWidth, boxHeight);
        g.setColor(0x106681);
        g.drawRect(left, top, boxWidth, boxHeight);
        for (int i = 0; i < icons.length; i++) {
            int y = top + gap + i * itemHeight;
            if (i == selected - 1) {
                g.setColor(0x3299B9);
                g.fillRect(left + 1, y - gap / 2, boxWidth - 1, itemHeight);
            }
            g.drawImage(icons[i], left + boxWidth - gap - icons[i].getWidth(), y, 0);
        }
    }
}
