/**
 * Lightweight data container used to pass information between scenes and
 * the host controller.
 */
public class GameEvent {
    /** Short human readable description of the event. */
    public String text;

    /** Event type; 0 means no event. */
    public int type;

    /** Optional parameter whose meaning depends on the event type. */
    public int param;

    /** Additional value, not set by the constructor. */
    public int extra;

    /** Fourth parameter passed to the constructor. */
    public int value;

    /**
     * extra is not set here and stays 0.
     */
    public GameEvent(String text, int type, int param, int value) {
        this.text = text;
        this.type = type;
        this.param = param;
        this.value = value;
    }

}
