/*
 * Drives the menus through the emulator: the main menu's wrapping cursor and closing, each shop
 * row failing to pay and saving a state, and the form rows changing the leader's size, speed and
 * flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    private static int payState() throws Exception {
        // Reads the int at the start of record 1 in the in-memory store named payRecode.
        RecordStore store = RecordStore.openRecordStore("payRecode", false);
        int state = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return state;
    }

    @Test
    public void softKeyOpensTheMainMenuWhoseCursorWrapsAndTheMapTakesKeysAfterItCloses() {
        GameScreen screen = Phone.start();
        Phone.press(-6);
        assertSame(GameScreen.MAIN_ITEMS, screen.menu.items);
        int x = screen.party[0].posX;
        Phone.press(-1);
        // Up from row 0 wraps to the last row.
        assertEquals(2, screen.menu.getCursor());
        // 56 is keypad 8, which moves down and wraps back to row 0.
        Phone.press(56);
        assertEquals(0, screen.menu.getCursor());
        Phone.press(-7);
        assertNull(screen.menu);
        Phone.press(-4);
        // Keys reach the map again: one step of 4 pixels.
        assertEquals(x + 4, screen.party[0].posX);
        // 返回 closes it too
        Phone.press(-6, -1, -5);
        assertNull(screen.menu);
    }

    @Test
    public void eachShopRowStaysUnpaidAndLeavesItsStateInTheRecordStore() throws Exception {
        GameScreen screen = Phone.start();
        int[] states = {102, 103, 102};
        for (int row = 0; row < 3; row++) {
            // Opens the main menu, moves down to 商店 and selects it.
            Phone.press(-6, -2, -5);
            assertEquals(1, screen.menu.mode);
            // row presses down pick that shop row.
            Phone.pressTimes(-2, row);
            Phone.press(-5);
            // The failure message replaces the list as a box without items, and the next key
            // closes it.
            assertNull(screen.menu.items);
            assertEquals("支付未成功.", screen.menu.descriptions[0]);
            assertEquals(PaymentManager.payTips[5], screen.menu.descriptions[6]);
            assertEquals(states[row], payState());
            Phone.press(-2);
            assertNull(screen.menu);
        }
    }

    @Test
    public void formsTurnTheLeaderIntoTheMouseAndBackAndFly() {
        GameScreen screen = Phone.start();
        RoleSprite leader = screen.party[0];
        // -6 then -5 opens the form list; -5 again picks 老鼠, the first row.
        Phone.press(-6, -5);
        assertSame(GameScreen.FORM_ITEMS, screen.menu.items);
        Phone.press(-5);
        assertNull(screen.menu);
        Phone.waitFor(() -> leader.small);
        assertEquals(19, leader.width);
        assertEquals(4, leader.curSpeed);
        Phone.press(-6, -5, -2, -5);
        Phone.waitFor(() -> !leader.small);
        assertEquals(23, leader.width);
        assertEquals(leader.speed, leader.curSpeed);
        // Two presses down reach 飞行.
        Phone.press(-6, -5, -2, -2, -5);
        assertTrue(leader.flying);
        assertEquals(50, leader.width);
        // Up wraps from row 0 to 降落.
        Phone.press(-6, -5, -1, -5);
        assertTrue(!leader.flying);
        assertEquals(23, leader.width);
    }
}
