/*
 * Drives a whole battle in the emulator: walking right into the enemy, one attack, the turn
 * passing on, and leaving with -7. The second test then checks a ParticleEmitter's motion and
 * lifetime on its own. The screen comes from Phone, so the walk starts wherever earlier tests left
 * the leader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest {
    @Test
    public void walkingIntoTheEnemyOpensTheBattleWhereFireAttacksAndTheSoftKeyLeaves() {
        GameScreen screen = Phone.start();
        RoleSprite leader = screen.party[0];
        RoleSprite enemy = screen.enemy;
        // Makes up to 40 right presses, stopping as soon as the battle starts.
        for (int i = 0; i < 40 && GameScreen.sceneId == 0; i++) {
            Phone.press(-4);
        }
        assertEquals(1, GameScreen.sceneId);
        assertEquals(0, GameScreen.cameraX);
        for (int i = 0; i < 3; i++) {
            assertTrue(screen.party[i].fightView);
            assertEquals(7, screen.party[i].mode);
        }
        // the HUD shows the role table's HP and MP
        assertArrayEquals(new int[] {320, 420, 280}, GameScreen.hpMax);
        assertArrayEquals(new int[] {320, 420, 280}, GameScreen.hpCurrent);
        assertArrayEquals(new int[] {80, 50, 120}, GameScreen.mpMax);
        assertTrue(leader.showLabel && enemy.showLabel);

        Phone.press(-5);
        assertEquals(2, leader.frameIndex);
        assertEquals(1, GameScreen.gauge);
        assertEquals(1, Effects.instance.emitters.size());
        ParticleEmitter burst = (ParticleEmitter) Effects.instance.emitters.elementAt(0);
        // First the burst must report finished while it is still listed, then Effects must drop
        // it; by then the turn has passed to party[1].
        Phone.waitFor(() -> burst.finished && Effects.instance.emitters.size() > 0);
        Phone.waitFor(() -> Effects.instance.emitters.isEmpty());
        assertEquals(0, leader.frameIndex);
        assertFalse(leader.showLabel);
        assertTrue(screen.party[1].showLabel);

        Phone.press(-7);
        assertEquals(0, GameScreen.sceneId);
        assertEquals(0, leader.mode);
        assertFalse(leader.fightView);
        assertEquals(12, leader.frames.length);
        assertFalse(enemy.visible);
        // The hidden enemy contains nothing, so the ten presses below stay on the map.
        assertFalse(enemy.contains(enemy.posX + enemy.offsetX, enemy.posY + enemy.offsetY));
        Phone.pressTimes(-4, 10);
        assertEquals(0, GameScreen.sceneId);
    }

    @Test
    public void particlesMoveWithTheirAccelerationAndDieAfterTheirMaxAge() {
        Phone.start();
        Image spark = Image.createImage(2, 2);
        Graphics paint = spark.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 2, 2);
        ParticleEmitter emitter = new ParticleEmitter(spark, 1, 1);
        // The expected spots come from moving by the velocity and then adding the acceleration: x
        // goes 10, 13, 16 and y goes 20, 18 (by -2), 17 (by -1).
        emitter.spawn(0, 10, 20, 3, -2, 2);
        emitter.setAcceleration(0, 1);
        int[][] expected = {{13, 18}, {16, 17}};
        for (int step = 0; step < 2; step++) {
            emitter.update();
            Image screen = Image.createImage(40, 40);
            emitter.draw(screen.getGraphics());
            int[] rgb = new int[40 * 40];
            screen.getRGB(rgb, 0, 40, 0, 0, 40, 40);
            int first = 0;
            // The first red pixel in row-major order is the spark's top-left corner, and its index
            // gives x = first % 40 and y = first / 40.
            while (rgb[first] != 0xffff0000) {
                first++;
            }
            assertEquals(expected[step][0], first % 40);
            assertEquals(expected[step][1], first / 40);
        }
        emitter.update();
        emitter.update();
        // The emitter is still alive after four updates and finished after the fifth.
        assertFalse(emitter.finished);
        emitter.update();
        assertTrue(emitter.finished);
    }
}
