/*
 * Draws a rectangle with an optional solid fill and a two-line border in one fixed colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxDrawer {
    public BoxDrawer() {
    }

    public static void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        // -1 means no fill, only the double border
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }

        graphics.setColor(16708245);
        graphics.drawRect(x, y, width, height);
        // The inner line is inset one pixel on every side; the clip is then left at the full
        // screen for the caller.
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setClip(0, 0, 240, 320);
    }
}
