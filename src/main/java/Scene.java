import javax.microedition.lcdui.Graphics;

/**
 * Interface to the scene graph used by the engine.  A scene encapsulates the
 * gameplay for a given stage and is responsible for managing the HUD camera
 * and responding to abstract control input.  The {@link GameCanvas} passes
 * key masks to the scene on every tick.
 */
public abstract class Scene {
    /** Controller coordinating the game. */
    public GameController app;

    /**
     * Associates the scene with its controller.
     */
    public final void attach(GameController app) {
        this.app = app;
    }

    /**
     * Indicates which soft keys should be active.  The default enables both
     * the quit (1) and the right soft key (2).
     */
    public int getKeyFlags() {
        // Bit 1 enables quitting with the left soft key, bit 2 the right soft key; bit 4 would
        // make it toggle pause.
        return 3;
    }

    /**
     * Initializes scene-specific resources.  Invoked the first time the
     * scene is displayed.
     */
    public abstract void onStart();

    /** Renders the current scene to the provided {@link Graphics}. */
    public abstract void draw(Graphics g, boolean updatedOnly);

    /**
     * Polls the scene for control input.
     *
     * @param controls persistent bitmask reflecting buttons currently held
     * @param pressed  transient bitmask reflecting buttons pressed since the
     *                 last call
     * @param elapsed  game time in milliseconds
     * @return an event describing desired scene transitions; type 0 means none
     */
    public abstract GameEvent pollInput(int controls, int pressed, int elapsed);

    /** Draws the scene's models into the heads-up display camera. */
    public abstract void detachHud(Camera hud);

    public abstract void showHud(Camera hud);

    /** Inserts a heads-up display using the specified camera. */
    public abstract void addHud(Camera hud);

    /**
     * A view of the scene's map.
     */
    public abstract View getMap();

    public abstract void dispose();

    // lifecycle callbacks for optional overrides
    public void onEnter() {
    }

    public void onExit() {
    }

    public void onResume() {
    }

}
