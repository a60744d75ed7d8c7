/*
 * Keeps a scrollable grid of text items, draws it with an optional frame and highlight, and turns
 * key presses into selection changes reported to the game screen. The constructor measures the
 * items through layout and makes the new menu the static current one; only the current menu shows
 * its highlight. handleKey moves selectedIndex and scrollOffset, then paint draws rows
 * scrollOffset to scrollOffset + visibleRows - 1. In commandMode the grid gives way to five fixed
 * cells in a cross, and scrollOffset holds the chosen cell. Each move sends action 1 and each
 * confirm sends action 0 through onSelect.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    /**
     * Vertical pixels between rows; paint resets it to 5, or 0 when compact, before each draw.
     */
    private int gap = 5;
    /**
     * The menu that shows a selection highlight; set by the constructor and makeActive, and
     * compared by paint.
     */
    static Menu current;
    public String[] items;
    public boolean enabled = true;
    public boolean showFrame = true;
    public boolean truncateText = false;
    /**
     * Number of items counted by layout; getSelectedIndex and the wrap steps in handleKey use it
     * as the item range.
     */
    private int itemCount;
    public int x;
    public int y;
    public int visibleRows;
    private int columns;
    public int itemWidth;
    public int itemHeight;
    /**
     * Index into items of the highlighted entry; in commandMode it mirrors scrollOffset.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible row in list mode; in commandMode it holds the chosen cell, 0 to
     * 4.
     */
    private int scrollOffset;
    private int rowCount;
    boolean showDownArrow = false;
    boolean compact = false;
    boolean active = true;
    /**
     * Switches paint and the direction keys to the five-cell command layout.
     */
    boolean commandMode = false;
    /**
     * Compared with the selection before a confirm fires; at -2 it matches no valid index.
     */
    private byte lastIndex = -2;

    /**
     * Measures the items in a single-column layout, then bounds itemWidth: raised to minWidth,
     * then capped at 180, so the cap wins when minWidth exceeds 180. The selection starts at item
     * 0 with the first row on top, and the new menu becomes current.
     */
    public Menu(String[] items, int x, int y, int visibleRows, int columns, int minWidth) {
        this.items = items;
        this.layout(items == null ? 0 : items.length, x, y, visibleRows, 1);
        if (this.itemWidth < minWidth) {
            this.itemWidth = minWidth;
        }

        if (this.itemWidth > 180) {
            this.itemWidth = 180;
        }

        this.resetScroll();
        current = this;
    }

    /**
     * Sets position and grid shape and measures itemWidth as the widest non-null item in
     * GameText.font; null items are skipped, and a null array leaves the width at 0 before
     * padding.
     */
    private void layout(int itemCount, int x, int y, int visibleRows, int columns) {
        this.x = x;
        this.y = y;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.itemWidth = 0;
        if (this.items != null) {
            int length = this.items.length;

            for(int index = 0; index < length; ++index) {
                if (this.items[index] != null) {
                    int width = GameText.font.stringWidth(this.items[index]);
                    if (width > this.itemWidth) {
                        this.itemWidth = width;
                    }
                }
            }
        }

        // Both measures get 2 pixels of padding; since itemHeight is the font height plus 2, the
        // vertical text offset (itemHeight - font height) >> 1 in paint comes to 1.
        this.itemWidth += 2;
        this.itemHeight = GameText.font.getHeight() + 2;
        this.itemCount = itemCount;
        // Ceiling division: 7 items in 3 columns gives 7 / 3 = 2, and 2 * 3 = 6 < 7 adds a third
        // row.
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < itemCount) {
            ++this.rowCount;
        }

    }

    /**
     * Returns to the first item with the first row on top; in commandMode this also picks the
     * centre cell.
     */
    public final void resetScroll() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    /**
     * Forwards to the shared gameScreen's onMenuEvent; handleKey passes action 0 for a confirm and
     * 1 for a move.
     */
    private void onSelect(int action, int index) {
        CondorHeroMidlet.gameScreen.onMenuEvent(this, action, index);
    }

    public final void makeActive() {
        current = this;
    }

    /**
     * Centres the grid width, itemWidth times columns, inside the BattleCanvas view.
     */
    public final void centerX() {
        this.x = BattleCanvas.viewX + (BattleCanvas.viewWidth - this.itemWidth * this.columns) / 2;
    }

    /**
     * Centres vertically using totalHeight, which is visibleRows times itemHeight with no row
     * gaps.
     */
    public final void centerY() {
        this.y = BattleCanvas.viewY + (BattleCanvas.viewHeight - this.totalHeight()) / 2;
    }

    private int totalHeight() {
        return this.itemHeight * this.visibleRows;
    }

    /**
     * Draws nothing unless active. The command cross or the visible list rows are drawn over an
     * optional frame and the full-screen clip is restored at the end; the commandMode branch
     * returns before the down arrow and that restore.
     */
    public final void paint(Graphics graphics) {
        if (this.active) {
            this.gap = 5;
            if (this.compact) {
                this.gap = 0;
            }

            if (this.showFrame) {
                int frameWidth = this.itemWidth * this.columns + 36;
                // The frame reaches 18 pixels past the grid on each side and gaps fall only
                // between rows: itemHeight 16, gap 5 and 4 rows give 21 * 4 - 5 + 36 = 115.
                int frameHeight = (this.itemHeight + this.gap) * this.visibleRows - this.gap + 36;
                BattleCanvas.drawFrame(graphics, this.x - 18, this.y - 18, frameWidth, frameHeight);
            }

            if (this.commandMode) {
                System.out.println("drawFighMenut");
                // five command cells laid out as a cross: centre, top, right, left, bottom
                int[][] cells = new int[][]{{1, 1}, {1, 0}, {2, 1}, {0, 1}, {1, 2}};
                String[] labels = new String[]{"攻", "技", "防", "物", "逃"};
                int cellCount = cells.length;

                // Cells are drawn from last to first, each a 25-pixel boxed square on a 3 by 3
                // grid starting at (82, 25); the cell equal to scrollOffset gets the highlight
                // colours.
                for(int cell = cellCount - 1; cell >= 0; --cell) {
                    graphics.setColor(8680023);
                    if (cell == this.scrollOffset) {
                        graphics.setColor(4991015);
                    }

                    // drawBox fills with the colour just chosen, read back through getColor.
                    BoxDrawer.drawBox(graphics, 82 + cells[cell][0] * 25, 25 + cells[cell][1] * 25, 25, 25, graphics.getColor());
                    graphics.setColor(7537408);
                    if (cell == this.scrollOffset) {
                        graphics.setColor(16577434);
                    }

                    String label = labels[cell];
                    // The label is centred on the cell's middle column.
                    graphics.drawString(label, 82 + cells[cell][0] * 25 + 12 + 1, 25 + cells[cell][1] * 25 + (25 - GameText.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            } else {
                // Only rows in the scroll window are drawn; itemY is measured from the first
                // visible row, so row scrollOffset lands at y.
                for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                    for(int column = 0; column < this.columns; ++column) {
                        int itemX = this.x + this.itemWidth * column;
                        int itemY = this.y + (this.itemHeight + this.gap) * (row - this.scrollOffset);
                        // Row-major index; slots past the end of a short last row give indexes at
                        // or beyond items.length, which skip the text below.
                        int index = row * this.columns + column;
                        if (this.items != null) {
                            graphics.setColor(0);
                            // The double highlight ring needs the menu enabled, the item selected
                            // and this menu current; it is drawn before the text so the text lies
                            // on top.
                            if (this.enabled && this.selectedIndex == index && current == this) {
                                graphics.setColor(12562834);
                                graphics.drawRect(itemX - 1 - 1, itemY - 1 - 1, this.itemWidth + 4 + 2, this.itemHeight + 1 + 2);
                                graphics.setColor(3488557);
                                graphics.drawRect(itemX - 1 - 2, itemY - 1 - 2, this.itemWidth + 4 + 4, this.itemHeight + 1 + 4);
                            }

                            String text;
                            if (index < this.items.length) {
                                graphics.setFont(GameText.font);
                                graphics.setColor(16777215);
                                // With truncateText the selected entry goes to
                                // GraphicsUtil.drawScrollingText in a 180-pixel span, while other
                                // entries are clipped to 180 pixels by one font height.
                                if (this.truncateText) {
                                    graphics.setColor(16777215);
                                    if (index == this.selectedIndex) {
                                        text = this.items[index];
                                        GraphicsUtil.drawScrollingText(graphics, text, itemX + 2, itemY + (this.itemHeight - GameText.font.getHeight() >> 1), 180);
                                    } else {
                                        graphics.setClip(itemX + 2, itemY + (this.itemHeight - GameText.font.getHeight() >> 1), 180, GameText.fontHeight);
                                        graphics.drawString(this.items[index], itemX + 2, itemY + (this.itemHeight - GameText.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(0, 0, 240, 320);
                                    }
                                } else {
                                    text = this.items[index];
                                    // Centres the text in the cell: a 60-pixel item in an 82-pixel
                                    // cell gets (82 - 60) >> 1 = 11, drawn one pixel further left.
                                    int offsetX = this.itemWidth - GameText.font.stringWidth(this.items[index]) >> 1;
                                    graphics.drawString(text, itemX + offsetX - 1, itemY + (this.itemHeight - GameText.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                }

                                // When rows are hidden above, a frame of BattleCanvas.adImage is
                                // drawn 17 pixels over the first visible row, bobbing 0 to 2
                                // pixels with BattleCanvas.gameOverCount.
                                if (this.scrollOffset > 0 && row == this.scrollOffset) {
                                    GraphicsUtil.drawImageFrame(graphics, BattleCanvas.adImage, 0, 0, BattleCanvas.adImage.getWidth(), BattleCanvas.adImage.getHeight(), 1, itemX + this.itemWidth / 2 - 9, itemY - 17 - BattleCanvas.gameOverCount / 2 % 3);
                                }

                                // When more items lie past the window, the image goes under the
                                // last visible row, bobbing the opposite way.
                                if (this.scrollOffset + this.visibleRows < this.items.length && row == this.scrollOffset + this.visibleRows - 1) {
                                    graphics.drawImage(BattleCanvas.adImage, itemX + this.itemWidth / 2 - 9, itemY + this.itemHeight - 1 + BattleCanvas.gameOverCount / 2 % 3, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
            }

            if (this.showDownArrow) {
                // Centred on the screen width below the list's totalHeight, bobbing with
                // BattleCanvas.blinkTick.
                graphics.drawImage(BattleCanvas.adImage, BattleCanvas.screenWidth - BattleCanvas.adImage.getWidth() >> 1, this.y + this.totalHeight() - 1 + (BattleCanvas.blinkTick >> 1) % 3, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
        }
    }

    /**
     * Returns -1 for an empty menu or a selection at or past itemCount, so callers can test for no
     * selection.
     */
    public final int getSelectedIndex() {
        return this.itemCount > 0 && this.selectedIndex < this.itemCount ? this.selectedIndex : -1;
    }

    /**
     * Ignores every key while disabled. Math.abs folds a negative key code onto its magnitude, so
     * -1 is handled as 1. Each direction takes a code from 1 to 4 or the MIDP code of the 2, 8, 4
     * or 6 number key (50, 56, 52, 54).
     */
    public final void handleKey(int key) {
        key = Math.abs(key);
        if (this.enabled) {
            // Fires action 0 only for an index from 0 to itemCount - 1 that differs from
            // lastIndex; this runs before the switch, so the direction cases still see the same
            // key.
            if (BattleCanvas.isConfirmKey(key) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount) && this.getSelectedIndex() != this.lastIndex) {
                this.onSelect(0, this.getSelectedIndex());
            }

            switch (key) {
                case 1:
                case 50:
                    // Up and down reset the shared GraphicsUtil.scrollOffset; left and right leave
                    // it.
                    GraphicsUtil.scrollOffset = 0;
                    // In commandMode up goes centre to top, bottom to centre, and left or right to
                    // top; top stays put. The if statements run in sequence, but no result of one
                    // meets a later test.
                    if (this.commandMode) {
                        if (this.scrollOffset == 0) {
                            this.scrollOffset = 1;
                            this.selectedIndex = 1;
                        }

                        if (this.scrollOffset == 4) {
                            this.scrollOffset = 0;
                            this.selectedIndex = 0;
                        }

                        if (this.scrollOffset == 2 || this.scrollOffset == 3) {
                            this.scrollOffset = 1;
                            this.selectedIndex = 1;
                        }
                    } else if (this.rowCount > 1) {
                        // Scrolls up first when the selected row is at or above the first visible
                        // row, so the row moved to stays on screen.
                        if (this.scrollOffset > 0 && this.selectedIndex / this.columns - this.scrollOffset <= 0) {
                            --this.scrollOffset;
                        }

                        if (this.selectedIndex >= this.columns) {
                            this.selectedIndex -= this.columns;
                        } else {
                            // wrap from the top row to the same column in the last row
                            int currentColumn = this.selectedIndex % this.columns;
                            // Column of the last item: with 8 items in 3 columns it is 7 % 3 = 1,
                            // so from item 0 (column 0) the jump is to 7 + 0 - 1 = 6, and from
                            // column 1 or 2 it is item 7, the last one.
                            int lastColumn = (this.itemCount - 1) % this.columns;
                            if (currentColumn >= lastColumn) {
                                this.selectedIndex = this.itemCount - 1;
                            } else {
                                this.selectedIndex = this.itemCount - 1 + currentColumn - lastColumn;
                            }

                            // Shows the bottom of the list after the wrap, or stays at 0 when
                            // every row fits.
                            if (this.visibleRows > this.rowCount) {
                                this.scrollOffset = 0;
                            } else {
                                this.scrollOffset = this.rowCount - this.visibleRows;
                            }
                        }
                    }

                    // Reports the move as action 1 with the new selection, even when nothing
                    // changed.
                    this.onSelect(1, this.getSelectedIndex());
                    break;
                case 2:
                case 56:
                    GraphicsUtil.scrollOffset = 0;
                    // In commandMode down goes centre to bottom, top to centre, and left or right
                    // to bottom.
                    if (this.commandMode) {
                        if (this.scrollOffset == 0) {
                            this.scrollOffset = 4;
                            this.selectedIndex = 4;
                        }

                        if (this.scrollOffset == 1) {
                            this.scrollOffset = 0;
                            this.selectedIndex = 0;
                        }

                        if (this.scrollOffset == 2 || this.scrollOffset == 3) {
                            this.scrollOffset = 4;
                            this.selectedIndex = 4;
                        }
                    } else if (this.rowCount > 1) {
                        // Scrolls when more rows lie below the window and the selection sits on
                        // its last visible row.
                        if (this.rowCount - this.scrollOffset > this.visibleRows && this.selectedIndex / this.columns - this.scrollOffset >= this.visibleRows - 1) {
                            ++this.scrollOffset;
                        }

                        this.selectedIndex += this.columns;
                        // Moving past the last item wraps to the same column in the top row: with
                        // 8 items in 3 columns, 6 + 3 = 9 gives 9 % 3 = 0, and 5 + 3 = 8 gives 2.
                        if (this.selectedIndex > this.itemCount - 1) {
                            this.scrollOffset = 0;
                            this.selectedIndex %= this.columns;
                        }
                    }

                    this.onSelect(1, this.getSelectedIndex());
                    break;
                case 3:
                case 52:
                    // In commandMode this direction goes from centre to cell 3, the left cell of
                    // the cross, from cell 2 back to centre, and from top or bottom to cell 3.
                    if (this.commandMode) {
                        if (this.scrollOffset == 0) {
                            this.scrollOffset = 3;
                            this.selectedIndex = 3;
                        }

                        if (this.scrollOffset == 2) {
                            this.scrollOffset = 0;
                            this.selectedIndex = 0;
                        }

                        if (this.scrollOffset == 1 || this.scrollOffset == 4) {
                            this.scrollOffset = 3;
                            this.selectedIndex = 3;
                        }
                    } else if (this.columns > 1) {
                        // Steps back one item; landing in the last column of the row above scrolls
                        // up once when the list is taller than the window, the window is not at
                        // the top, and that row is in the window's upper half.
                        if (this.selectedIndex >= 1) {
                            --this.selectedIndex;
                            if (this.selectedIndex % this.columns == this.columns - 1 && this.rowCount > this.visibleRows && this.selectedIndex / this.columns - this.scrollOffset <= this.visibleRows / 2 && this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                        } else {
                            // From item 0 wraps to the last item and scrolls so the last rows are
                            // visible.
                            this.selectedIndex = this.itemCount - 1;
                            if (this.rowCount > this.visibleRows) {
                                this.scrollOffset = this.rowCount - this.visibleRows;
                            } else {
                                this.scrollOffset = 0;
                            }
                        }
                    }

                    this.onSelect(1, this.getSelectedIndex());
                    break;
                case 4:
                case 54:
                    // In commandMode this direction goes from centre to cell 2, the right cell,
                    // from cell 3 back to centre, and from top or bottom to cell 2.
                    if (this.commandMode) {
                        if (this.scrollOffset == 0) {
                            this.scrollOffset = 2;
                            this.selectedIndex = 2;
                        }

                        if (this.scrollOffset == 3) {
                            this.scrollOffset = 0;
                            this.selectedIndex = 0;
                        }

                        if (this.scrollOffset == 1 || this.scrollOffset == 4) {
                            this.scrollOffset = 2;
                            this.selectedIndex = 2;
                        }
                    } else if (this.columns > 1) {
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            // Scrolls down once rows remain below the window and the new row
                            // reaches its middle, visibleRows / 2, keeping the selection near the
                            // centre.
                            if (this.rowCount - this.scrollOffset > this.visibleRows && this.selectedIndex / this.columns - this.scrollOffset >= this.visibleRows / 2) {
                                ++this.scrollOffset;
                            }
                        } else {
                            // Past the last item wraps to the first and to the top of the list.
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                        }
                    }

                    this.onSelect(1, this.getSelectedIndex());
            }
        }

    }
}
