/*
 * Plays the first level from the menu on the emulator: it starts the level with the left soft key,
 * resumes play, reads the rendered frame, turns, walks, switches camera, crouches and jumps, then
 * pauses and goes back to the menu. A second test checks that the MIDlet's pauseApp and startApp
 * stop and restart the current canvas's loop. Every wait is a sleep or a bounded poll, so a slow
 * machine can make checks miss the state they expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing from the menu: start a level paused, resume, move, change the view, pause, go back.
 */
@RunWith(EmulatorRunner.class)
public class PlayTest {
    private static Level level() {
        return (Level) ((GameCanvas) Phone.screen()).scene;
    }

    private static boolean paused() {
        return ((Boolean) Phone.get(level(), "paused")).booleanValue();
    }

    /**
     * Tries up to ten times, 50 ms apart, because the cached frame can lag the game. A frame
     * passes when its width equals Settings.baseSize and its top-left pixel, with alpha masked
     * off, is 0x87CEEB. Some pixel in the lower half of the middle column must also be one of the
     * two greys.
     */
    private static boolean viewShowsSkyAndPlayer() {
        for (int tries = 0; tries < 10; tries++) {
            Image view = Camera.cachedFrame;
            int width = view.getWidth(), height = view.getHeight();
            int[] rgb = new int[width * height];
            view.getRGB(rgb, 0, width, 0, 0, width, height);
            boolean body = false;
            for (int y = height / 2; y < height; y++) {
                int colour = rgb[y * width + width / 2] & 0xFFFFFF;
                body |= colour == 0xD0D0D0 || colour == 0x909090;
            }
            if (width == Settings.baseSize && (rgb[0] & 0xFFFFFF) == 0x87CEEB && body) {
                return true;
            }
            Phone.sleep(50);
        }
        return false;
    }

    @Test
    public void playMoveAndReturnToMenu() {
        Phone.sleep(500);
        Phone.press(Phone.SOFT_LEFT);
        // Waits up to three seconds for the game canvas to replace the menu.
        for (int i = 0; i < 30 && !(Phone.screen() instanceof GameCanvas); i++) {
            Phone.sleep(100);
        }
        assertTrue(Phone.screen() instanceof GameCanvas);
        assertTrue(level() instanceof GlyphSet);
        Phone.sleep(500);
        assertTrue("a level starts paused", paused());

        Phone.press(Phone.FIRE);
        Phone.sleep(700);
        assertFalse(paused());
        assertNotEquals("the intro camera turns", 0, level().heading);

        Phone.press(Phone.FIRE);
        Phone.sleep(1500);
        assertTrue("the clock runs once the intro is over", level().seconds >= 1);
        assertTrue("the view shows the sky and, under its middle, the player", viewShowsSkyAndPlayer());

        int angle = level().angle;
        // Holding RIGHT for 400 ms must raise angle; holding UP must then change posX or posZ.
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(level().angle > angle);
        int x = level().posX, z = level().posZ;
        Phone.hold(Phone.UP, 400);
        assertTrue(level().posX != x || level().posZ != z);

        assertEquals(0x2C, Camera.mode);
        Phone.press('9');
        Phone.sleep(300);
        assertEquals("the view key moves to the next camera", -1, Camera.mode);

        // The first '5' only crouches; the second starts a jump, which is polled for up to half a
        // second until height drops below zero.
        boolean jumped = false;
        Phone.press('5');
        Phone.sleep(200);
        assertTrue("5 crouches first", level().crouching);
        Phone.press('5');
        for (int i = 0; i < 10 && !jumped; i++) {
            Phone.sleep(50);
            jumped = level().height < 0;
        }
        assertTrue("5 jumps", jumped);

        // SOFT_LEFT pauses the running level; SOFT_RIGHT, pressed while paused, leads back to the
        // menu, which is awaited for up to three seconds.
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(300);
        assertTrue(paused());
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 30 && !(Phone.screen() instanceof MainMenuScreen); i++) {
            Phone.sleep(100);
        }
        assertTrue(Phone.screen() instanceof MainMenuScreen);
    }

    @Test
    public void phonePauseSuspendsAndResumes() {
        Phone.sleep(500);
        // This class sets no method order, so the test takes whatever screen is current rather
        // than assuming the menu.
        LoopCanvas menu = (LoopCanvas) Phone.screen();
        RollerBot midlet = (RollerBot) GameController.midlet;
        midlet.pauseApp();
        assertFalse(menu.running);
        midlet.startApp();
        assertTrue(menu.running);
    }
}
