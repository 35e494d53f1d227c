package app.loyalty.model;

import java.util.HashMap;

/**
 * Listener for retrieved flags keyed by id.
 */
public interface FlagMapListener {
    /**
     * Keys are ids and values are per-id flags.
     */
    void onFlagsLoaded(HashMap<Integer, Boolean> flags);
}
