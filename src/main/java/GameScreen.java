/*
 * Runs the game screen. The constructor loads the role table, the map and the images, then builds
 * the party, the enemy, the tile map and the payment manager. keyPressed gives keys to an open
 * menu first, otherwise to the battle controls or to walking, and walking into the enemy starts a
 * battle. update moves the timers and the clamped camera and refreshes the tile buffer; paint
 * draws the map or the battle rows, then the effects and any menu. These three methods are
 * synchronized on the screen, and much of the state sits in static fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    // 镜头 (0 或负数): 世界坐标加上它就是屏幕坐标
    public static int cameraX;
    public static int cameraY;
    public static Image tileSet;
    public static String[] spriteNames = {"冷血", "铁手", "追命", "山贼"};
    public static String[] spriteFiles = {"r0.i", "r1.i", "r2.i", "shanzei.i"};
    // 角色表 /role.dat: 2 字节的记录长度 (roleRecordLength), 然后每个角色一条记录
    public static byte[] roleTable;
    public static int roleRecordLength;
    public static Hashtable frameCache = new Hashtable();
    public static int[] walkSequence = {0, 1, 0, 2};
    // 地图需要整张重画
    public static boolean dirty = true;
    /**
     * 0 is the map scene and 1 the battle.
     */
    public static int sceneId;
    public static Image[] emoteImages;
    public static Random random = new Random();
    // 战斗界面
    public static Image hpBarImage;
    public static Image mpBarImage;
    public static Image gaugeImage;
    public static Image[] gaugeFullFrames;
    public static Image[] faceFrames;
    public static Image bigDigitImage;
    public static Image[] statusIcons;
    public static Image targetImage;
    public static int[] hpCurrent = new int[3];
    public static int[] hpMax = new int[3];
    public static int[] mpCurrent = new int[3];
    public static int[] mpMax = new int[3];
    /**
     * Goes up by one per attack, capped at gaugeMax, and is reset to 0 when a battle starts.
     */
    public static int gauge;
    public static int gaugeMax = 5;
    /**
     * Set by attack; fire is ignored until update has counted attackTimer down and cleared it.
     */
    public static boolean busy;
    public static boolean effectsPlaying;
    public static int colorStatus = 0xff6060;
    public static int element;
    // 菜单
    public static int colorText = 0xffffff;
    public static int colorHighlight = 0xffd700;
    public static Image[] effectImages;
    public static Image bottomBarImage;
    public static boolean debugMode;
    public static int[] animIndexTable = {0, 1, 2};
    public static Image numberImage;
    public static Image[] stageImages;
    public static int stageIndex;
    // 道具表: 编号, 支付方式 (0 purchaseOnce, 1 purchaseStaged, 2 purchaseWithRetry), 计费点, 价格 (元)
    private static final int[][] itemTable = {{0, 0, 11, 2}, {1, 1, 14, 2}, {2, 2, 12, 2}};

    static final String[] MAIN_ITEMS = {"变身", "商店", "返回"};
    static final String[] FORM_ITEMS = {"老鼠", "还原", "飞行", "降落"};
    static final String[] SHOP_ITEMS = {"正版激活", "十万金钱", "满血复活"};

    /**
     * Indexed [column][row]; each tile is 16 pixels square, hence the << 4 in the pixel bounds.
     */
    byte[][] tiles;
    TileMap tileMap;
    RoleSprite[] party = new RoleSprite[3];
    RoleSprite enemy;
    PaymentManager payment;
    OptionMenu menu;
    /**
     * The party member whose turn it is in battle; the turn passes to the next member after each
     * attack, wrapping to 0.
     */
    private int actor;
    private int attackTimer;

    public GameScreen() {
        roleTable = readAll("/role.dat");
        // Big-endian 16-bit value; the masks stop bytes above 0x7f from sign-extending, so bytes
        // 0x01, 0x20 give 288.
        roleRecordLength = (roleTable[0] & 0xff) << 8 | roleTable[1] & 0xff;
        byte[] map = readAll("/map.dat");
        tiles = new byte[map[0]][map[1]];
        for (int col = 0; col < map[0]; col++) {
            for (int row = 0; row < map[1]; row++) {
                // The file is row-major after a two-byte header: with 40 columns, tile (3, 1) is
                // byte 2 + 40 + 3 = 45.
                tiles[col][row] = map[2 + row * map[0] + col];
            }
        }
        tileSet = image("/tile.png");
        hpBarImage = image("/hp.png");
        mpBarImage = image("/mp.png");
        gaugeImage = image("/gauge.png");
        gaugeFullFrames = loadImages(null, "/gaugefull.png", 38, 40);
        faceFrames = loadImages(null, "/face.png", 30, 30);
        bigDigitImage = image("/bignum.png");
        statusIcons = loadImages(null, "/status.png", 12, 12);
        targetImage = image("/target.png");
        emoteImages = loadImages(null, "/emote.png", 12, 12);
        effectImages = loadImages(null, "/effect.png", 6, 6);
        bottomBarImage = image("/bottombar.png");
        numberImage = image("/num.png");
        stageImages = loadImages(null, "/stage.png", 16, 16);
        new Effects(this);
        payment = new PaymentManager();
        tileMap = new TileMap(map[0], map[1]);
        for (int i = 0; i < party.length; i++) {
            party[i] = new RoleSprite(i, 0);
        }
        party[0].posX = 40;
        party[0].posY = 80;
        enemy = new RoleSprite(3, 1);
        enemy.posX = 160;
        enemy.posY = 80;
    }

    /**
     * On an IOException it returns whatever was read so far, possibly nothing.
     */
    private byte[] readAll(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Gives null rather than throwing, so callers must allow for missing images.
     */
    private static Image image(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    // 把图切成 w*h 的帧, 从左到右, 从上到下; cache 为 null 时重新读取
    public static Image[] loadImages(Hashtable cache, String path, int w, int h) {
        Image[] frames = cache == null ? null : (Image[]) cache.get(path);
        if (frames == null) {
            Image img = image(path);
            // A failure is not cached, so a later call tries the load again.
            if (img == null) {
                return null;
            }
            // Leftover pixels are dropped: a 36 by 24 image cut 12 by 12 gives 6 frames, and frame
            // 4 sits at (12, 12).
            int cols = img.getWidth() / w;
            frames = new Image[cols * (img.getHeight() / h)];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = Image.createImage(img, i % cols * w, i / cols * h, w, h, 0);
            }
            if (cache != null) {
                cache.put(path, frames);
            }
        }
        return frames;
    }

    // 按宽度折行, '^' 另起一行
    public static String[] wrapText(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        // The loop runs to i == length so the last line is emitted; a caret ends a line and is
        // skipped, so "ab^" gives "ab" and "".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '^') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // framed: 菜单的边框面板, 否则为光标条; hollow: 不填底色
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean framed, boolean hollow) {
        g.setColor(framed ? 0x1c2a5a : 0x8a6d1f);
        if (!hollow) {
            g.fillRect(x, y, w, h);
        }
        if (framed) {
            g.setColor(0xe0d090);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int colour) {
        // Four dark copies shifted by one pixel form the outline; the coloured copy is drawn last
        // so it sits on top.
        g.setColor(0x202020);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public static boolean isActionKey(int keyCode) {
        return keyCode == -5 || keyCode == KEY_NUM5;
    }

    public static int getTileA(int id, int field) {
        // getTileA(1, 1) is 1, the staged payment kind; getTileA(2, 3) is the price, 2.
        return itemTable[id][field];
    }

    void openMenu(String[] items, int mode) {
        menu = new OptionMenu(null, items, 0, 0, items.length, 1, 120);
        menu.mode = mode;
        menu.centerVertically();
    }

    // 消息框: 只有说明, 没有选项
    void showMessage(String text) {
        menu = new OptionMenu(text, null, 0, 0, 0, 1, 200);
        menu.centerVertically();
    }

    protected synchronized void keyPressed(int keyCode) {
        // An open menu takes every key, so nothing walks or attacks underneath it.
        if (menu != null) {
            // A message box closes on any key, a list on -7.
            if (menu.items == null || keyCode == -7) {
                menu = null;
            } else {
                menu.handleKey(keyCode);
            }
        } else if (sceneId == 1) {
            if (keyCode == -7) {
                endBattle();
            } else if (isActionKey(keyCode) && !busy) {
                attack();
            }
        } else if (keyCode == -6) {
            openMenu(MAIN_ITEMS, 0);
        } else {
            walk(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        // A held key repeats the press, so the leader keeps walking.
        keyPressed(keyCode);
    }

    private void walk(int keyCode) {
        int dir;
        // Directions are 1 up, 2 right, 3 down and 4 left.
        switch (keyCode) {
            case -1: case KEY_NUM2: dir = 1; break;
            case -4: case KEY_NUM6: dir = 2; break;
            case -2: case KEY_NUM8: dir = 3; break;
            case -3: case KEY_NUM4: dir = 4; break;
            default: return;
        }
        RoleSprite leader = party[0];
        leader.setDirection(dir);
        int x = leader.posX + (dir == 2 ? leader.curSpeed : dir == 4 ? -leader.curSpeed : 0);
        int y = leader.posY + (dir == 3 ? leader.curSpeed : dir == 1 ? -leader.curSpeed : 0);
        // The leader moves only if the whole box stays on the map: a 37-high leader on a 30-row
        // (480-pixel) map stops at y 440, because 444 + 37 > 480.
        if (x >= 0 && y >= 0 && x + leader.width <= tiles.length << 4 && y + leader.height <= tiles[0].length << 4) {
            leader.advance(dir);
            // Counts only steps actually taken: 30 steps down, then 10 moves out of 15 left
            // presses from x 40 at speed 4, gives 40.
            leader.animTick++;
        }
        // The hit-box centre is tested even after a blocked step.
        if (enemy.contains(leader.posX + leader.offsetX + leader.hitWidth / 2,
                leader.posY + leader.offsetY + leader.hitHeight / 2)) {
            startBattle();
        }
    }

    private void startBattle() {
        sceneId = 1;
        // The battle is drawn in screen coordinates.
        cameraX = 0;
        cameraY = 0;
        for (int i = 0; i < party.length; i++) {
            party[i].setMode(7);
            party[i].fightView = true;
            hpCurrent[i] = hpMax[i] = party[i].hpMax;
            mpCurrent[i] = mpMax[i] = party[i].mpMax;
        }
        gauge = 0;
        actor = 0;
        party[0].showLabel = true;
        enemy.showLabel = true;
    }

    private void attack() {
        busy = true;
        attackTimer = 6;
        party[actor].frameIndex = 2;
        enemy.shake(attackTimer);
        // The effect is centred on the enemy's battle spot, RoleSprite's static enemyX and enemyY,
        // not on its map position.
        Effects.instance.addEffect(RoleSprite.enemyX + enemy.width / 2, RoleSprite.enemyY + enemy.height / 2,
                12, 8, 0, 2, false);
        if (gauge < gaugeMax) {
            gauge++;
        }
    }

    private void endBattle() {
        for (int i = 0; i < party.length; i++) {
            party[i].setMode(8);
            party[i].fightView = false;
            party[i].showLabel = false;
        }
        // A hidden enemy no longer contains the leader, so walking can't restart the battle.
        enemy.visible = false;
        enemy.showLabel = false;
        // Nothing from the battle carries over: the emitters are dropped and busy is cleared.
        Effects.instance.emitters.removeAllElements();
        busy = false;
        sceneId = 0;
        dirty = true;
    }

    synchronized void update() {
        RoleSprite leader = party[0];
        if (sceneId == 0) {
            // Modes 5 and 6 are timed: when stateTimer reaches 0, mode 5 becomes 2 and mode 6
            // becomes 3.
            if ((leader.mode == 5 || leader.mode == 6) && --leader.stateTimer <= 0) {
                leader.setMode(leader.mode == 5 ? 2 : 3);
            }
            // Centres the leader, clamped to the range from screen minus map up to 0. At y 200
            // with height 37, 160 - 200 - 18 = -58; at y 440, -298 clamps to 320 - 480 = -160.
            int x = Math.max(screenWidth - (tiles.length << 4), Math.min(0, screenWidth / 2 - leader.posX - leader.width / 2));
            int y = Math.max(screenHeight - (tiles[0].length << 4), Math.min(0, screenHeight / 2 - leader.posY - leader.height / 2));
            // Otherwise the buffer is only scrolled, and only when the camera has moved.
            if (dirty) {
                tileMap.render(tiles, x, y);
                dirty = false;
            } else if (x != cameraX || y != cameraY) {
                tileMap.updateView(tiles, x, y);
            }
            // Stored after the check so that the next update compares against it.
            cameraX = x;
            cameraY = y;
        } else if (busy && --attackTimer <= 0) {
            party[actor].frameIndex = 0;
            party[actor].showLabel = false;
            actor = (actor + 1) % party.length;
            party[actor].showLabel = true;
            busy = false;
        }
        Effects.instance.update();
        effectsPlaying = !Effects.instance.emitters.isEmpty();
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (sceneId == 0) {
            // Drawn at TileMap's own offsets; MapTest expects offsetY == cameraY % 16, and -58 %
            // 16 = -10.
            g.drawImage(tileMap.buffer, tileMap.offsetX, tileMap.offsetY, Graphics.TOP | Graphics.LEFT);
            if (enemy.visible) {
                enemy.drawSprite(g, cameraX, cameraY);
            }
            // The leader is drawn after the enemy, so it shows on top.
            party[0].drawSprite(g, cameraX, cameraY);
        } else {
            enemy.drawRole(g, 0, 0);
            for (int i = 0; i < party.length; i++) {
                // Party rows are 62 pixels apart.
                party[i].drawRole(g, 0, i * 62);
            }
        }
        Effects.instance.draw(g);
        if (menu != null) {
            menu.paint(g);
        }
    }
}
