/*
 * Wraps a block of text to a fixed width and shows it in a window centred on the 240x320 screen,
 * scrolling it upward when it is taller than the window or when asked to start below it. The
 * caller alternates updateScroll, which moves the text 3 pixels, with paint, which returns true
 * once the text has fully passed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CreditsScroller {
    private String[] lines;
    private int width;
    private int height;
    private int lineHeight;
    private int scrollY;
    private int scrollSpeed;
    private Font font;
    private boolean scrolling;
    public boolean finished = false;
    public static boolean blackBackground = false;

    /**
     * Scrolling is turned on when the wrapped lines overflow the window (starting one line down)
     * or when startBelow is set (starting at the window's bottom edge); otherwise the text stays
     * still at the top.
     */
    public CreditsScroller(String text, int width, int height, int lineHeight, int unusedParam, Font font, boolean startBelow) {
        if (text != null) {
            this.width = width;
            this.height = height;
            this.lineHeight = lineHeight;
            this.scrollSpeed = 3;
            this.font = font;
            this.lines = GraphicsUtil.wrapText(text, this.width);
            this.scrollY = 0;
            if (this.lineHeight * this.lines.length > this.height) {
                this.scrolling = true;
                this.scrollY = this.lineHeight;
            }

            if (startBelow) {
                this.scrolling = true;
                this.scrollY = this.height;
            }

        }
    }

    public final void updateScroll() {
        if (this.scrolling) {
            this.scrollY -= this.scrollSpeed;
            // Done once the last line is above the window: with 20-pixel lines, 10 lines and a
            // 200-pixel start, 200 - 3n <= -200 first holds at call 134.
            if (this.scrollY <= -this.lineHeight * this.lines.length) {
                this.scrollY = this.height;
                this.finished = true;
            }
        }
    }

    public final boolean paint(Graphics graphics) {
        if (this.finished) {
            return true;
        } else {
            int left = 240 - this.width >> 1;
            int top = 320 - this.height >> 1;
            if (blackBackground) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            } else {
                BoxDrawer.drawBox(graphics, 20, 20, 200, 280, 0);
            }

            graphics.setClip(left, top, this.width, this.height);
            graphics.setFont(this.font);
            graphics.setColor(16777215);

            for(int line = 0; line < this.lines.length; ++line) {
                graphics.drawString(this.lines[line], left + 2, top + this.lineHeight * line + this.scrollY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, 240, 320);
            return false;
        }
    }
}
