import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test helper: the phone's screen and keys (MicroEmulator's key codes), and fields the game keeps
 * to itself.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Displayable screen() {
        return Display.getDisplay(GameController.midlet).getCurrent();
    }

    /** Presses and releases a key on the current screen, as the phone's keypad does. */
    public static void press(int key) {
        hold(key, 0);
    }

    /**
     * Calls the canvas directly on the test thread, so both press and release are done when this
     * returns. The current screen must be a LoopCanvas.
     */
    public static void hold(int key, int ms) {
        LoopCanvas canvas = (LoopCanvas) screen();
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rewraps the interruption as unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A field's value; owner is the object, or its class for a static field. */
    public static Object get(Object owner, String name) {
        try {
            // A static field is read with a null receiver.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // getDeclaredField sees only one class's own fields, so the walk up finds inherited
        // private fields. For a shadowed name the nearest class wins.
        for (Class type = owner instanceof Class ? (Class) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }
}
