/*
 * Draws a centred list of option strings in a 150-pixel box with a ring around the entry at
 * selectedOption. paint recomputes the box height and position from the options array on every
 * call, so options must be set before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    static OptionMenu current;
    public boolean visible = false;
    public String[] options;
    public byte selectedOption;
    private int padding = 5;
    private int width = 150;
    private int height;
    private int x;
    private int y;
    private int textX;
    private int textY;
    private int itemX;
    private int selectionY;
    private int itemWidth;
    private int itemHeight;

    /**
     * x = (240 - 150) >> 1 = 45, and text is centred at 45 + 75 = 120.
     */
    OptionMenu() {
        this.x = 240 - this.width >> 1;
        this.textX = this.x + this.width / 2;
    }

    public final void paint(Graphics graphics) {
        // With 3 options and a 14-pixel font the height is 3 * 19 + 15 = 72, and y = (320 - 72) >>
        // 1 = 124.
        this.height = this.options.length * (GameText.fontHeight + this.padding) + 3 * this.padding;
        this.y = 320 - this.height >> 1;
        BoxDrawer.drawBox(graphics, this.x, this.y, this.width, this.height, 0);
        graphics.setColor(16777215);

        for(int index = 0; index < this.options.length; ++index) {
            this.textY = this.y + 2 * this.padding + index * (GameText.fontHeight + this.padding);
            graphics.drawString(this.options[index], this.textX, this.textY, Graphics.TOP | Graphics.HCENTER);
        }

        this.itemWidth = this.width - 40;
        this.itemHeight = GameText.fontHeight;
        this.itemX = this.x + (this.width - this.itemWidth >> 1);
        this.selectionY = this.y + 2 * this.padding + this.selectedOption * (GameText.fontHeight + this.padding);
        graphics.setColor(12562834);
        graphics.drawRect(this.itemX, this.selectionY, this.itemWidth, this.itemHeight);
        graphics.setColor(0);
        graphics.drawRect(this.itemX - 1, this.selectionY - 1, this.itemWidth + 2, this.itemHeight + 2);
    }
}
