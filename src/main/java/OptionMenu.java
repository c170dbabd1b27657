/*
 * Lays out a list of strings as a grid of fixed-size cells, with an optional wrapped description
 * above it, draws it onto a Graphics, and moves a linear cursor (row * columns + col) in response
 * to key codes. The constructor derives the row count and wraps the description. It then calls
 * reset and activate, which zero the cursor and scroll, center the menu horizontally and enable
 * painting. handleKey keeps scrollRow so the cursor's row stays inside the visibleRows window that
 * paint walks, and reports action keys to Effects.instance. When spinner is set, paint draws only
 * the spinner and two effect images instead of the grid.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu {
    public String[] items;
    public int left;
    public int top;
    public int visibleRows;
    private int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Linear index of the selected item, row * columns + col; reset sets it to 0, and getCursor
     * clamps reads that fall outside the item list.
     */
    int cursor = -1;
    /**
     * Index of the first grid row paint draws; handleKey moves it so the window scrollRow ..
     * scrollRow + visibleRows - 1 contains the cursor.
     */
    private int scrollRow;
    /**
     * Rows needed to hold every item: the item count divided by columns, rounded up.
     */
    private int rowCount;
    public boolean active = true;
    public boolean showFrame = true;
    public boolean showCursor = true;
    public String[] descriptions = null;
    /**
     * Subtracted from the y of every cell and cursor panel that paint draws.
     */
    private int scrollPixels;
    boolean showValue = false;
    boolean showHalfValue = false;
    /**
     * Value 3 makes paint draw the stage image and the fixed label on every cell and hides the
     * values column; any positive value draws the label on cells that have an animIndexTable
     * entry.
     */
    int mode;
    private int itemCount;
    /**
     * The menu most recently passed through activate, shared by all instances.
     */
    private static OptionMenu current;
    private int textColor = 16777215;
    private boolean initialized;
    private boolean autoCenter = true;
    public int offsetX;
    public int offsetY;
    public Image spinner;
    /**
     * Set to 3 or -3 by a compact press in the KEY_NUM6 or KEY_NUM4 branch; paint's spinner branch
     * moves it one step back toward 0 per frame, and compact presses are ignored until it is 0.
     */
    private int slideTimer;
    public boolean compact;
    public int frameCount;
    public int[] values = null;
    /**
     * Starts at -2, which matches no item index, so the cursor item is highlighted and action keys
     * report it.
     */
    private byte lastSelected = -2;
    int fontIndex = 1;

    public OptionMenu(String description, String[] items, int left, int top,
                      int visibleRows, int columns, int cellWidth) {
        this.items = items;
        int itemCount = 0;
        if (this.items == null) {
            itemCount = 0;
        } else {
            itemCount = this.items.length;
        }
        this.left = left;
        this.top = top;
        this.visibleRows = visibleRows;
        this.columns = columns;
        // cellWidth is replaced by the parameter further down; cellHeight stays 20 for every menu.
        this.cellWidth = 35;
        this.cellHeight = 20;
        this.itemCount = itemCount;
        // Rounds up: 7 items in 3 columns give 7 / 3 = 2, and since 2 * 3 < 7 the next step makes
        // it 3. columns must not be 0 or this division throws.
        rowCount = itemCount / this.columns;
        if (rowCount * this.columns < itemCount) {
            rowCount++;
        }
        // Must run before the wrap on the next line, because getWidth reads cellWidth to set the
        // wrap width.
        this.cellWidth = cellWidth;
        if (description != null) {
            descriptions = GameScreen.wrapText(description, getWidth() - 16);
        }
        // reset zeroes cursor and scroll; activate then makes this the current menu and sets
        // initialized, which paint requires.
        reset();
        activate();
    }

    public final void centerHorizontally() {
        // Integer centering; a menu wider than the screen gets a negative left.
        left = (BaseCanvas.screenWidth - getWidth()) / 2;
    }

    public final void centerVertically() {
        top = (BaseCanvas.screenHeight - getHeight()) / 2;
    }

    public final int getWidth() {
        // E.g. 3 columns of 35 px give 105 + 8 = 113.
        return cellWidth * columns + 8;
    }

    public final int getHeight() {
        int descriptionHeight = 0;
        if (descriptions != null) {
            descriptionHeight = 14 * descriptions.length;
        }
        // E.g. 4 visible rows of 20 px and 2 description lines give 80 + 28 + 16 = 124.
        return cellHeight * visibleRows + descriptionHeight + 16;
    }

    public final void reset() {
        frameCount = 0;
        scrollRow = 0;
        cursor = 0;
    }

    public final void activate() {
        current = this;
        if (autoCenter) {
            centerHorizontally();
        }
        initialized = true;
    }

    public final void paint(Graphics g) {
        // Counted before the initialized check and capped at 10000 so it cannot overflow; the
        // spinner branch uses frameCount % 3 as a 0 to 2 px jitter.
        frameCount++;
        if (frameCount >= 10000) {
            frameCount = 10000;
        }
        if (!initialized) {
            return;
        }
        if (GameScreen.bottomBarImage != null && GameScreen.debugMode) {
            g.drawImage(GameScreen.bottomBarImage, 0, 239 - GameScreen.bottomBarImage.getHeight(), 0);
        }
        // With a spinner set the grid is skipped: only the spinner and two effect images are
        // drawn, and the image on the side slideTimer points to is nudged until slideTimer counts
        // back to 0.
        if (spinner != null) {
            g.drawImage(spinner, left + 198, top + 214, 0);
            int spinnerY = 217;
            if (slideTimer == 0) {
                g.drawImage(GameScreen.effectImages[1], 187, spinnerY, 0);
                g.drawImage(GameScreen.effectImages[0], 228, spinnerY, 0);
            }
            if (slideTimer > 0) {
                slideTimer--;
                g.drawImage(GameScreen.effectImages[1], 187, spinnerY, 0);
                g.drawImage(GameScreen.effectImages[0], 228 + frameCount % 3, spinnerY, 0);
            }
            if (slideTimer < 0) {
                slideTimer++;
                g.drawImage(GameScreen.effectImages[1], 187 - frameCount % 3, spinnerY, 0);
                g.drawImage(GameScreen.effectImages[0], 228, spinnerY, 0);
            }
            return;
        }
        int descriptionOffset = 0;
        if (descriptions == null) {
            descriptionOffset = 0;
        } else {
            // Pushes the grid below the description, e.g. 2 lines give 2 * 18 + 2 = 38 px.
            descriptionOffset = descriptions.length * 18 + 2;
        }
        if (showFrame) {
            int extraHeight = 8;
            // With no grid to show, the frame is 2 px shorter.
            if (visibleRows == 0 || columns == 0 || items == null) {
                extraHeight = 6;
            }
            // The clip is widened to a fixed 240 x 320 area for the panel and reset to the screen
            // size when painting ends.
            g.setClip(0, 0, 240, 320);
            GameScreen.drawPanel(g, left - 2, top - 2, cellWidth * columns + 12,
                    cellHeight * visibleRows + extraHeight + descriptionOffset + 6, true, false);
        }
        if (descriptions != null) {
            // Each line is drawn twice: first one pixel right and down after setColor(0), then in
            // place after setColor(textColor).
            for (int i = 0; i < descriptions.length; i++) {
                g.setColor(0);
                GameScreen.drawOutlinedString(g, descriptions[i], left + 8, top + i * 18 + 5,
                        0, GameScreen.colorText);
                g.setColor(textColor);
                GameScreen.drawOutlinedString(g, descriptions[i], left + 7, top + i * 18 + 4,
                        0, GameScreen.colorText);
            }
        }
        // Walks only the visible window; e.g. with 2 columns and scrollRow 1, row 1 col 1 is item
        // 3, drawn in the top visible row.
        for (int row = scrollRow; row < scrollRow + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                int itemLeft = left + cellWidth * col;
                int itemTop = top + cellHeight * (row - scrollRow);
                int itemIndex = row * columns + col;
                if (items != null) {
                    g.setColor(0);
                    // The cursor panel is drawn before the text so the text lands on top of it.
                    if (active && cursor == itemIndex && showCursor) {
                        GameScreen.drawPanel(g, itemLeft, itemTop + descriptionOffset - scrollPixels + 2,
                                cellWidth, cellHeight + 3, false, false);
                    }
                    int itemColor = 0;
                    if (cursor == itemIndex && lastSelected != itemIndex) {
                        itemColor = GameScreen.colorHighlight;
                    } else {
                        itemColor = GameScreen.colorText;
                    }
                    if (!active) {
                        itemColor = GameScreen.colorText;
                    }
                    // Cells past the last item get no text. The checks below still index
                    // GameScreen.animIndexTable by itemIndex whenever values is set, showValue or
                    // showHalfValue is on, or mode is above 0, so that table must cover every
                    // visible cell.
                    if (itemIndex < items.length) {
                        GameScreen.drawOutlinedString(g, items[itemIndex], itemLeft + 9,
                                itemTop + descriptionOffset - scrollPixels + 5, 0, itemColor);
                    }
                    // values is looked up through animIndexTable, not by item index, and drawn at
                    // a fixed x near the menu's right edge; mode 3 hides it.
                    if (values != null && GameScreen.animIndexTable[itemIndex] != -1 && mode != 3) {
                        BaseCanvas.drawNumber(g, GameScreen.numberImage,
                                "" + values[GameScreen.animIndexTable[itemIndex]],
                                getWidth() - 20, itemTop + descriptionOffset - scrollPixels + 9, 6, 0);
                    }
                    if (showValue && GameScreen.animIndexTable[itemIndex] != -1) {
                        BaseCanvas.drawNumber(g, GameScreen.numberImage,
                                "" + GameScreen.getTileA(GameScreen.animIndexTable[itemIndex], 3),
                                itemLeft + 9 + 70 + 36, itemTop + descriptionOffset - scrollPixels + 9, 6, 0);
                    }
                    // Mode 3 draws on every cell, including those with no animIndexTable entry.
                    if ((mode > 0 && GameScreen.animIndexTable[itemIndex] != -1) || mode == 3) {
                        if (mode == 3) {
                            g.drawImage(GameScreen.stageImages[GameScreen.stageIndex], getWidth() - 22,
                                    itemTop + descriptionOffset - scrollPixels + 6, 0);
                        }
                        g.drawString("二元", itemLeft + 9 + 70, itemTop + descriptionOffset - scrollPixels + 5, 0);
                    }
                    // Drawn at the same spot as the showValue number, showing half the tile value
                    // rounded toward zero.
                    if (showHalfValue && GameScreen.animIndexTable[itemIndex] != -1) {
                        BaseCanvas.drawNumber(g, GameScreen.numberImage,
                                "" + GameScreen.getTileA(GameScreen.animIndexTable[itemIndex], 3) / 2,
                                itemLeft + 9 + 70 + 36, itemTop + descriptionOffset - scrollPixels + 9, 6, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    public final int getCursor() {
        // Returns 0 when there are no items or the cursor is at or past itemCount, so an empty
        // list yields 0.
        if (itemCount > 0 && cursor < itemCount) {
            return cursor;
        }
        return 0;
    }

    public final void handleKey(int keyCode) {
        if (!active) {
            return;
        }
        // An action key reports getCursor() to Effects.instance.onMenuSelect unless it equals
        // lastSelected; the key still goes through the switch below.
        if (GameScreen.isActionKey(keyCode)) {
            if (getCursor() >= 0 || getCursor() < itemCount) {
                if (getCursor() != lastSelected) {
                    Effects.instance.onMenuSelect(this, getCursor());
                }
            }
        }
        switch (keyCode) {
            case -4:
            case Canvas.KEY_NUM6:
                // Grid stepping runs only for multi-column, non-compact menus; a single-column,
                // non-compact menu ignores this key.
                if (columns > 1 && !compact) {
                    if (cursor < itemCount - 1) {
                        cursor++;
                        if (rowCount - scrollRow > visibleRows) {
                            // Scrolls one row once the cursor's row reaches the middle of the
                            // window while rows remain below. E.g. with 4 visible rows, 2 columns
                            // and scrollRow 0, moving to item 4 puts it on row 2, and 2 >= 4 / 2,
                            // so scrollRow becomes 1.
                            if (cursor / columns - scrollRow >= visibleRows / 2) {
                                scrollRow++;
                            }
                        }
                    } else {
                        // Past the last item, wraps to the first item and the top of the list.
                        cursor = 0;
                        scrollRow = 0;
                    }
                } else if (compact && slideTimer == 0) {
                    cursor++;
                    if (cursor > 5) {
                        cursor = 0;
                    }
                    slideTimer = 3;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (columns > 1 && !compact) {
                    if (cursor >= 1) {
                        cursor--;
                        // Scrolls up only when the step crossed into the previous row's last
                        // column and that row is in the upper half of the window.
                        if (cursor % columns == columns - 1) {
                            if (rowCount > visibleRows && cursor / columns - scrollRow <= visibleRows / 2) {
                                if (scrollRow > 0) {
                                    scrollRow--;
                                }
                            }
                        }
                    } else {
                        // Wraps from the first item to the last and scrolls so the final
                        // visibleRows rows are shown.
                        cursor = itemCount - 1;
                        if (rowCount > visibleRows) {
                            scrollRow = rowCount - visibleRows;
                        } else {
                            scrollRow = 0;
                        }
                    }
                } else if (compact && slideTimer == 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 5;
                    }
                    slideTimer = -3;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (rowCount > 1) {
                    // Scrolls before moving when the cursor sits on the bottom visible row and
                    // rows remain below.
                    if (rowCount - scrollRow > visibleRows && cursor / columns - scrollRow >= visibleRows - 1) {
                        scrollRow++;
                    }
                    cursor += columns;
                    // Moving past the end wraps to the same column in row 0. E.g. with 7 items in
                    // 3 columns, cursor 5 becomes 8, then 8 % 3 = 2, and scrollRow returns to 0
                    // even if it was just incremented.
                    if (cursor > itemCount - 1) {
                        scrollRow = 0;
                        cursor %= columns;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (rowCount > 1) {
                    // Scrolls up when the cursor is in the top visible row and the list is
                    // scrolled.
                    if (scrollRow > 0 && cursor / columns - scrollRow <= 0) {
                        scrollRow--;
                    }
                    if (cursor >= columns) {
                        cursor -= columns;
                    } else {
                        // Wrap to the same column in the last row, or to the last item
                        int curCol = cursor % columns;
                        // This is the column of the last item: 8 items in 3 columns give 7 % 3 =
                        // 1. From column 0 the cursor becomes 7 + 0 - 1 = 6, column 0 of the last
                        // row; from column 2, where the last row has no item, it becomes 7.
                        int lastRowCount = (itemCount - 1) % columns;
                        if (curCol >= lastRowCount) {
                            cursor = itemCount - 1;
                        } else {
                            cursor = itemCount - 1 + curCol - lastRowCount;
                        }
                        // When every row fits, the window stays at the top; otherwise it moves so
                        // the last row is the bottom visible one.
                        if (visibleRows > rowCount) {
                            scrollRow = 0;
                            return;
                        }
                        scrollRow = rowCount - visibleRows;
                    }
                }
                break;
            default:
                // Any other key leaves cursor and scroll unchanged.
                return;
        }
    }
}
