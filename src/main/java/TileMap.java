/*
 * Keeps an off-screen image two tiles wider and taller than the screen, filled with 16-pixel tiles
 * from GameScreen.tileSet. The tiles come from a byte grid indexed [column][row], where 0 is empty
 * and n draws tileset cell n - 1. render fills the whole buffer for a view position; updateView
 * then scrolls it, copying the still-valid part with copyArea and redrawing only the columns and
 * then the rows that came into view. The view position is a negated pixel scroll: the first tile
 * column is -(viewX / 16), and offsetX/offsetY keep the leftover pixels for whoever draws the
 * buffer. render must run before updateView, because only render sets tilesPerRow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {
    public int offsetX;
    public int offsetY;
    /**
     * Tiles covered by the buffer: the screen size in tiles plus 2, e.g. 17 columns for a
     * 240-pixel-wide screen.
     */
    private int visibleCols;
    private int visibleRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * First and one-past-last map column and row held in the buffer; these may lie outside the
     * map, and cells there are not drawn.
     */
    private int firstCol;
    private int firstRow;
    private int endCol;
    private int endRow;
    public Image buffer;
    private Graphics graphics;
    /**
     * Set from the tileset width in render; until then it is 0, and the tile math in updateView
     * would divide by it.
     */
    private int tilesPerRow = 0;

    public TileMap(int width, int height) {
        tileWidth = 16;
        tileHeight = 16;
        visibleCols = BaseCanvas.screenWidth / 16 + 2;
        visibleRows = BaseCanvas.screenHeight / 16 + 2;
        // The << 4 multiplies by 16 to match the fixed tile size; every tile position in this
        // class is shifted by 4 the same way.
        buffer = Image.createImage(visibleCols << 4, visibleRows << 4);
        graphics = buffer.getGraphics();
        offsetX = 0;
        offsetY = 0;
        firstCol = 0;
        this.firstRow = 0;
        endCol = firstCol + visibleCols;
        endRow = this.firstRow + visibleRows;
    }

    public final void render(byte[][] tiles, int viewX, int viewY) {
        graphics.setColor(0);
        // Clears to black so empty and off-map cells show black.
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        if (GameScreen.tileSet != null) {
            // Falls back to 8 cells per row when no tileset is loaded; no tile is drawn then
            // anyway.
            tilesPerRow = GameScreen.tileSet.getWidth() / tileWidth;
        } else {
            tilesPerRow = 8;
        }
        // Snap the view to whole tiles; the remainder becomes the pixel offset
        int snappedX = (viewX / tileWidth) * tileWidth;
        int snappedY = (viewY / tileHeight) * tileHeight;
        // The negation makes a negative viewX scroll right: viewX -37 gives -37 / 16 = -2, so
        // firstCol is 2.
        this.firstCol = -(snappedX / tileWidth);
        this.firstRow = -(snappedY / tileHeight);
        endCol = this.firstCol + visibleCols;
        endRow = this.firstRow + visibleRows;
        int index = 0;
        for (int row = this.firstRow; row < endRow; row++) {
            for (int col = this.firstCol; col < endCol; col++) {
                // Skips cells outside the map in either direction and empty cells, which keep the
                // black fill.
                if (row < tiles[0].length && col < tiles.length && row >= 0 && col >= 0 &&
                        tiles[col][row] != 0 && GameScreen.tileSet != null) {
                    // Tile value 11 with 8 cells per tileset row gives index 10, source x (10 % 8)
                    // * 16 = 32 and source y (10 / 8) * 16 = 16.
                    index = tiles[col][row] - 1;
                    graphics.drawRegion(GameScreen.tileSet, (index % tilesPerRow) << 4, (index / tilesPerRow) << 4,
                            tileWidth, tileHeight, 0, (col - this.firstCol) << 4, (row - this.firstRow) << 4, 20);
                }
            }
        }
        // Remainder of the same division, so it carries viewX's sign: viewX -37 gives -5.
        offsetX = viewX % tileWidth;
        this.offsetY = viewY % tileHeight;
    }

    /**
     * Scrolls the buffer by delta rows using the firstRow and endRow already set by updateView,
     * then redraws the rows that came into view across the current column range; delta 0 changes
     * nothing.
     */
    private void shiftRows(byte[][] tiles, int delta) {
        int y;
        int px;
        byte value;
        if (delta > 0) {
            // Positive delta: content moves up delta rows, and the bottom delta rows are redrawn
            // bottom first, from map row endRow - 1 downward.
            graphics.copyArea(0, delta * tileHeight, visibleCols * tileWidth,
                    (visibleRows - delta) * tileHeight, 0, 0, 20);
            y = (visibleRows - 1) * tileHeight;
            for (int i = 0; i < delta; i++) {
                // Rows past the map's bottom edge are skipped, but y still steps up so the next
                // row lands in its own slot.
                if (endRow - i > tiles[0].length) {
                    y -= tileHeight;
                    continue;
                }
                px = 0;
                for (int col = this.firstCol; col < endCol; col++) {
                    if (col >= 0 && col < tiles.length) {
                        value = tiles[col][endRow - i - 1];
                        graphics.setColor(0);
                        // Each cell is cleared first because the copied area left old pixels
                        // there.
                        graphics.fillRect(px, y, tileWidth, tileHeight);
                        if (value != 0) {
                            int tileIndex = value - 1;
                            graphics.drawRegion(GameScreen.tileSet, (tileIndex % tilesPerRow) << 4,
                                    (tileIndex / tilesPerRow) << 4, tileWidth, tileHeight, 0, px, y, 20);
                        }
                        px += tileWidth;
                    } else {
                        px += tileWidth;
                    }
                }
                y -= tileHeight;
            }
        }
        if (delta < 0) {
            // Negative delta: content moves down, and the top rows are redrawn from firstRow
            // upward; rows above the map are skipped the same way.
            graphics.copyArea(0, 0, visibleCols * tileWidth, (visibleRows + delta) * tileHeight,
                    0, -(delta * tileHeight), 20);
            y = 0;
            int limit = Math.abs(delta);
            for (int i = 0; i < limit; i++) {
                if (this.firstRow + i < 0) {
                    y += tileHeight;
                    continue;
                }
                px = 0;
                for (int col = this.firstCol; col < endCol; col++) {
                    if (col >= 0 && col < tiles.length) {
                        value = tiles[col][this.firstRow + i];
                        graphics.setColor(0);
                        graphics.fillRect(px, y, tileWidth, tileHeight);
                        if (value != 0) {
                            int tileIndex = value - 1;
                            graphics.drawRegion(GameScreen.tileSet, (tileIndex % tilesPerRow) << 4,
                                    (tileIndex / tilesPerRow) << 4, tileWidth, tileHeight, 0, px, y, 20);
                        }
                        px += tileWidth;
                    } else {
                        px += tileWidth;
                    }
                }
                y += tileHeight;
            }
        }
    }

    /**
     * Only one updateView call at a time can work on the shared buffer and window fields.
     */
    public final synchronized void updateView(byte[][] tiles, int viewX, int viewY) {
        if (GameScreen.tileSet == null) {
            return;
        }
        int newCol = -(viewX / tileWidth);
        int newRow = -(viewY / tileHeight);
        // Tile steps since the last call: firstCol 2 and viewX -55 give newCol 3 and colDiff 1.
        int colDiff = newCol - this.firstCol;
        int rowDiff = newRow - this.firstRow;
        offsetX = viewX % tileWidth;
        this.offsetY = viewY % tileHeight;
        // Only the column window moves here; firstRow keeps its old value so the column redraw
        // covers exactly the rows already in the buffer.
        this.firstCol = -(viewX / tileWidth);
        endCol = this.firstCol + visibleCols;
        try {
            int px;
            int py;
            int i;
            // Content moves left by colDiff columns, and the rightmost colDiff columns are redrawn
            // rightmost first, from map column endCol - 1 downward; columns past the map's right
            // edge are skipped, with px still stepping left.
            if (colDiff > 0) {
                graphics.copyArea(colDiff * tileWidth, 0, (visibleCols - colDiff) * tileWidth,
                        visibleRows * tileHeight, 0, 0, 20);
                px = (visibleCols - 1) * tileWidth;
                i = 0;
                while (i < colDiff) {
                    if (endCol - i > tiles.length) {
                        px -= tileWidth;
                        i++;
                        continue;
                    }
                    py = 0;
                    for (int row = this.firstRow; row < endRow; row++) {
                        // Rows outside the map are left as they are, but py still advances so the
                        // rows below stay aligned.
                        if (row >= 0 && row < tiles[0].length) {
                            byte value = tiles[endCol - i - 1][row];
                            graphics.setColor(0);
                            graphics.fillRect(px, py, tileWidth, tileHeight);
                            if (value != 0) {
                                int tileIndex = value - 1;
                                graphics.drawRegion(GameScreen.tileSet, (tileIndex % tilesPerRow) << 4,
                                        (tileIndex / tilesPerRow) << 4, tileWidth, tileHeight, 0, px, py, 20);
                            }
                            py += tileHeight;
                        } else {
                            py += tileHeight;
                        }
                    }
                    px -= tileWidth;
                    i++;
                }
            }
            // Mirror case: content moves right and the leftmost columns are redrawn from firstCol
            // upward, skipping any left of the map.
            if (colDiff < 0) {
                graphics.copyArea(0, 0, (visibleCols + colDiff) * tileWidth,
                        visibleRows * tileHeight, -(colDiff * tileWidth), 0, 20);
                px = 0;
                i = 0;
                while (i < Math.abs(colDiff)) {
                    if (this.firstCol + i < 0) {
                        px += tileWidth;
                        i++;
                        continue;
                    }
                    py = 0;
                    for (int row = this.firstRow; row < endRow; row++) {
                        if (row >= 0 && row < tiles[0].length) {
                            byte value = tiles[this.firstCol + i][row];
                            graphics.setColor(0);
                            graphics.fillRect(px, py, tileWidth, tileHeight);
                            if (value != 0) {
                                int tileIndex = value - 1;
                                graphics.drawRegion(GameScreen.tileSet, (tileIndex % tilesPerRow) << 4,
                                        (tileIndex / tilesPerRow) << 4, tileWidth, tileHeight, 0, px, py, 20);
                            }
                            py += tileHeight;
                        } else {
                            py += tileHeight;
                        }
                    }
                    px += tileWidth;
                    i++;
                }
            }
        } catch (Exception exception) {
            // Failures in the column pass, such as a zero tilesPerRow, are printed, and the row
            // pass still runs.
            System.out.println(" segx  " + colDiff);
            System.out.println("exfg" + exception);
        }
        // The row window moves only now, after the column pass, so shiftRows fills the new rows
        // across the already-updated column range.
        this.firstRow = -(viewY / tileHeight);
        endRow = this.firstRow + visibleRows;
        try {
            shiftRows(tiles, rowDiff);
        } catch (Exception exception) {
            System.out.println(" segy  " + rowDiff);
            System.out.println("e11xfg" + exception);
        }
    }
}
