package flags;

/**
 * A feature switch.
 */
public interface Flag {

    boolean isEnabled();
}
