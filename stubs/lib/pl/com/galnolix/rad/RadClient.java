package pl.com.galnolix.rad;

/**
 * Stand-in for the client side of the remote administration (RAD) service library (not in the
 * first commit, not rebuilt): with no administration server there is never a transaction running.
 */
public class RadClient {

    public boolean isInTransaction() {
        return false;
    }
}
