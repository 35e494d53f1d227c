package app.options;

/**
 * One choice of a list (for example a unit of measure): the id that is stored and the name that is
 * shown.
 */
public interface Option {

    String getId();

    String getName();
}
