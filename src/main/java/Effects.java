/*
 * Particle effects and menu selections are handled here. addEffect builds an emitter with an
 * acceleration of (0, 1), seeds each particle from one point with a random velocity, and queues
 * the emitter. update steps every queued emitter and then drops the finished ones, and draw paints
 * the emitters that remain. onMenuSelect opens a submenu, closes the menu, changes the first party
 * member's mode, or runs a purchase and reports its result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effects {
    public static Effects instance;
    private static final int[] FORM_MODES = {5, 6, 11, 12};
    final Vector emitters = new Vector();
    private final GameScreen screen;

    Effects(GameScreen screen) {
        this.screen = screen;
        // The constructor publishes itself, so the static field holds whichever Effects was built
        // last.
        instance = this;
    }

    // 在 (x, y) 放出 count 个粒子, 图为 effectImages[type], multiFrame 时用全部 effectImages
    public void addEffect(int x, int y, int count, int maxAge, int type, int lifetime, boolean multiFrame) {
        ParticleEmitter emitter;
        if (multiFrame) {
            emitter = new ParticleEmitter(GameScreen.effectImages, count, lifetime);
        } else {
            emitter = new ParticleEmitter(GameScreen.effectImages[type], count, lifetime);
        }
        emitter.setAcceleration(0, 1);
        for (int i = 0; i < count; i++) {
            // Horizontal speed spans -4..4 and vertical speed spans -6..2, so most particles start
            // with a negative vertical speed.
            emitter.spawn(i, x, y, GameScreen.random.nextInt(9) - 4, GameScreen.random.nextInt(9) - 6, maxAge);
        }
        emitters.addElement(emitter);
    }

    void update() {
        for (int i = 0; i < emitters.size(); i++) {
            ((ParticleEmitter) emitters.elementAt(i)).update();
        }
        // Walking backward lets removeElementAt shift later elements without skipping any.
        for (int i = emitters.size() - 1; i >= 0; i--) {
            if (((ParticleEmitter) emitters.elementAt(i)).finished) {
                emitters.removeElementAt(i);
            }
        }
    }

    void draw(Graphics g) {
        for (int i = 0; i < emitters.size(); i++) {
            ((ParticleEmitter) emitters.elementAt(i)).draw(g);
        }
    }

    // 当前打开的菜单选中了第 index 行
    public void onMenuSelect(OptionMenu menu, int index) {
        if (menu.items == GameScreen.MAIN_ITEMS) {
            if (index == 0) {
                screen.openMenu(GameScreen.FORM_ITEMS, 0);
            } else if (index == 1) {
                screen.openMenu(GameScreen.SHOP_ITEMS, 1);
            } else {
                screen.menu = null;
            }
        } else if (menu.items == GameScreen.FORM_ITEMS) {
            screen.menu = null;
            // The index must be within 0..3. For example, row 2 gives mode 11.
            screen.party[0].setMode(FORM_MODES[index]);
        } else if (menu.items == GameScreen.SHOP_ITEMS) {
            int id = GameScreen.animIndexTable[index];
            // Column 2 of the item's tile row holds the price point, which is cast to byte, and
            // column 1 chooses the purchase style.
            byte point = (byte) GameScreen.getTileA(id, 2);
            byte result;
            switch (GameScreen.getTileA(id, 1)) {
                case 0: result = screen.payment.purchaseOnce(point); break;
                case 1: result = screen.payment.purchaseStaged(point); break;
                default: result = screen.payment.purchaseWithRetry(point);
            }
            // Any nonzero result counts as success. On failure, each tip is appended after a '^',
            // so the tips {"a","b"} give the prefix followed by "^a^b".
            if (result != 0) {
                screen.showMessage("支付成功, 谢谢!");
            } else {
                StringBuffer text = new StringBuffer("支付未成功.");
                for (int i = 0; i < PaymentManager.payTips.length; i++) {
                    text.append('^').append(PaymentManager.payTips[i]);
                }
                screen.showMessage(text.toString());
            }
        }
    }
}
