/*
 * Checks the map scene on the emulator: the first picture, walking against the map edges with the
 * camera clamp, the walk and standing frames, and the emote bubble. It also checks that scrolling
 * the tile buffer with updateView matches a fresh render, and that a missing tile set leaves the
 * buffer black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    /**
     * Reads one ARGB pixel.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void startShowsTheMapWithTheLeaderAndTheEnemy() {
        GameScreen screen = Phone.start();
        Image shot = Image.createImage(240, 320);
        screen.paint(shot.getGraphics());
        RoleSprite leader = screen.party[0];
        RoleSprite enemy = screen.enemy;
        // Samples five pixels inside each role on screen and compares the result with the top-left
        // pixel of its first frame.
        assertEquals(pixel(leader.frames[0], 0, 0), pixel(shot, leader.posX + GameScreen.cameraX + 5, leader.posY + GameScreen.cameraY + 5));
        assertEquals(pixel(enemy.frames[0], 0, 0), pixel(shot, enemy.posX + GameScreen.cameraX + 5, enemy.posY + GameScreen.cameraY + 5));
        // the top row of tiles on the screen: a tile where the map has one, black where it has none
        for (int x = 8; x < 240; x += 16) {
            // Screen x and y 8 become world tile indexes by subtracting the camera and dividing by
            // 16.
            byte tile = screen.tiles[(x - GameScreen.cameraX) / 16][(8 - GameScreen.cameraY) / 16];
            assertEquals(tile == 0 ? 0xff000000 : pixel(GameScreen.tileSet, 0, 0), pixel(shot, x, 8));
        }
    }

    @Test
    public void arrowsWalkTheLeaderInsideTheMapAndTheCameraFollows() {
        GameScreen screen = Phone.start();
        RoleSprite leader = screen.party[0];
        assertEquals(40, leader.posX);
        assertEquals(80, leader.posY);
        Phone.pressTimes(-2, 30);
        // 80 + 30 steps * 4 = 200.
        assertEquals(200, leader.posY);
        assertEquals(30, leader.animTick);
        // The camera centres the leader: 160 - 200 - 18 = -58.
        Phone.waitFor(() -> GameScreen.cameraY == 160 - 200 - 37 / 2);
        // Java's % keeps the sign, so -58 % 16 = -10.
        assertEquals((160 - 200 - 37 / 2) % 16, screen.tileMap.offsetY);
        // 4 (keypad) walks left: the leader stops at the map's left edge, the camera stays at 0
        Phone.pressTimes(52, 15);
        // Keypad 4 is code 52; from x 40 at speed 4, 10 steps reach 0 and the other 5 presses are
        // blocked, so animTick only grows to 40.
        assertEquals(0, leader.posX);
        assertEquals(40, leader.animTick);
        assertEquals(2, leader.animState);
        // down to the bottom edge: the camera stops where the map's last row meets the screen's
        Phone.pressTimes(-2, 70);
        // 440 + 37 = 477 fits the 480-pixel map; one more step would not.
        assertEquals(440, leader.posY);
        // With 30 rows of 16 pixels, the camera clamps at -160.
        Phone.waitFor(() -> GameScreen.cameraY == 320 - 30 * 16);
        assertEquals(0, GameScreen.cameraX);
        // a step along one axis shows the walk frame (0,1,0,2 by animTick); standing still, frame 0
        Image[] frames = new Image[12];
        // Twelve solid frames coloured 1 to 12, so a screen pixel tells which frame was drawn.
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(leader.width, leader.height);
            Graphics g = frames[i].getGraphics();
            g.setColor(i + 1);
            g.fillRect(0, 0, leader.width, leader.height);
        }
        Image shot = Image.createImage(240, 320);
        // Holding the screen's lock keeps key handling and update, which lock the same object,
        // from changing the leader between these paints.
        synchronized (screen) {
            leader.frames = frames;
            screen.paint(shot.getGraphics());
            // One step right from x 0 shows the walk frame; the next paint without a step shows
            // frame 9.
            screen.keyPressed(-4);
            screen.paint(shot.getGraphics());
            int x = leader.posX + GameScreen.cameraX;
            int y = leader.posY + GameScreen.cameraY;
            assertEquals(pixel(frames[9 + GameScreen.walkSequence[leader.animTick % 4]], 0, 0), pixel(shot, x + 5, y + 5));
            screen.paint(shot.getGraphics());
            assertEquals(pixel(frames[9], 0, 0), pixel(shot, x + 5, y + 5));
            // a lasting emote (timer -1) shows its bubble above the role
            leader.emoteTimer = -1;
            screen.paint(shot.getGraphics());
            assertEquals(pixel(GameScreen.emoteImages[0], 0, 0), pixel(shot, x + leader.width / 2, y - 4));
        }
    }

    @Test
    public void scrollingByUpdateViewDrawsWhatAFreshRenderDraws() {
        GameScreen screen = Phone.start();
        // Tiles where (col * 7 + row * 3) % 4 == 0 are empty, and the rest use tile 1.
        byte[][] tiles = new byte[40][30];
        for (int col = 0; col < 40; col++) {
            for (int row = 0; row < 30; row++) {
                tiles[col][row] = (byte) ((col * 7 + row * 3) % 4 == 0 ? 0 : 1);
            }
        }
        TileMap scrolled = new TileMap(40, 30);
        scrolled.render(tiles, -70, -50);
        // The views move in x, in y and in both, by amounts that are not multiples of 16, so
        // partial tiles get checked.
        int[][] views = {{-93, -50}, {-93, -77}, {-61, -77}, {-61, -35}, {-125, -19}};
        for (int i = 0; i < views.length; i++) {
            int x = views[i][0];
            int y = views[i][1];
            scrolled.updateView(tiles, x, y);
            TileMap fresh = new TileMap(40, 30);
            fresh.render(tiles, x, y);
            int w = fresh.buffer.getWidth();
            int h = fresh.buffer.getHeight();
            int[] expected = new int[w * h];
            int[] actual = new int[w * h];
            fresh.buffer.getRGB(expected, 0, w, 0, 0, w, h);
            scrolled.buffer.getRGB(actual, 0, w, 0, 0, w, h);
            // Must match a fresh render pixel for pixel and offset for offset.
            assertTrue("view " + x + "," + y, java.util.Arrays.equals(expected, actual));
            assertEquals(fresh.offsetX, scrolled.offsetX);
            assertEquals(fresh.offsetY, scrolled.offsetY);
        }
        // without the tile set loaded, render leaves the buffer black
        TileMap blank = new TileMap(40, 30);
        // The lock stops update from rendering while tileSet is null; the finally block restores
        // it for later tests.
        synchronized (screen) {
            Image tileSet = GameScreen.tileSet;
            GameScreen.tileSet = null;
            try {
                blank.render(tiles, 0, 0);
            } finally {
                GameScreen.tileSet = tileSet;
            }
        }
        int[] rgb = new int[blank.buffer.getWidth() * blank.buffer.getHeight()];
        blank.buffer.getRGB(rgb, 0, blank.buffer.getWidth(), 0, 0, blank.buffer.getWidth(), blank.buffer.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(0xff000000, rgb[i]);
        }
    }
}
