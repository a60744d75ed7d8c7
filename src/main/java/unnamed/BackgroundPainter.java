/*
 * Paints a black wipe across the 240x320 screen in 20-pixel horizontal bands whose length is
 * BattleCanvas.introFrames times 20, so 3 frames give 60-pixel bands.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BackgroundPainter {
    final int[] columnWidths = new int[]{8, 12, 8, 8, 23};

    public BackgroundPainter() {
    }

    static void drawBackground(Graphics graphics) {
        // Full-screen clip; 18 bands of 20 pixels reach 360, past the 320-pixel height.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        for(int pass = 0; pass < 14; ++pass) {
            for(int row = 0; row < 18; ++row) {
                // even rows grow from the left edge, odd rows from the right edge
                if (row % 2 == 0) {
                    graphics.fillRect(0, row * 20, BattleCanvas.introFrames * 20, 20);
                } else {
                    graphics.fillRect(240 - BattleCanvas.introFrames * 20, row * 20, BattleCanvas.introFrames * 20, 20);
                }
            }
        }

    }
}
