/**
 * Listener interface for hiding and restoring the heads-up display.
 */
public interface HudListener {
    /** Temporarily removes the active HUD. */
    void removeHud();

    /** Restores a previously hidden HUD. */
    void showHud();
}
