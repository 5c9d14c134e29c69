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

    /** Second parameter passed to the constructor. */
    public int value;

    /**
     * The fourth argument lands in value, not extra, so extra stays 0.
     */
    public GameEvent(String desc, int type, int param, int extra) {
        this.text = desc;
        this.type = type;
        this.param = param;
        this.value = extra;
    }

}
