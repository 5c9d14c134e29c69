/*
 * Checks two ways the game stops: pressing the right soft key at the main menu must end the
 * RollerBot MIDlet within about five seconds, and a LoopThread built without a canvas must let
 * stopLoop end its thread once its private waiting flag is set.
 */
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * The right soft key in the menu quits the MIDlet.
 */
@RunWith(EmulatorRunner.class)
public class ExitTest {
    @Test
    public void rightSoftKeyQuits() {
        for (int i = 0; i < 50 && !(Phone.screen() instanceof MainMenuScreen); i++) {
            Phone.sleep(100);
        }
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof RollerBot; i++) {
            Phone.sleep(100);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RollerBot);
    }

    @Test
    public void aLoopWaitingForItsNextCanvasStops() throws Exception {
        Constructor idle = LoopThread.class.getDeclaredConstructor(new Class[] {LoopCanvas.class});
        idle.setAccessible(true);
        LoopThread loop = (LoopThread) idle.newInstance(new Object[] {null});
        while (!((Boolean) Phone.get(loop, "waiting")).booleanValue()) {
            Phone.sleep(10);
        }
        loop.stopLoop();
        // join waits at most two seconds, so a thread that keeps running fails the assertion
        // instead of hanging the test.
        loop.thread.join(2000);
        assertFalse(loop.thread.isAlive());
    }
}
