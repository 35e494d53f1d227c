/*
 * Holds two compile-time int constants; callers inline them, so changes need recompiling callers.
 */
package app.resources;

/** Integer resource identifiers. */
public final class ResourceIdsSecondary {

    public static final int idLowerA = 2131952046;
    public static final int idLowerB = 2131952667;

}
