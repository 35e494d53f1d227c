package params;

/**
 * Źródło zestawu parametrów.
 */
public interface ParamSource {
    /**
     * Zwraca identyfikację sekcji do jakiej należy zestaw.
     * @return id.
     */
    public abstract String getSection();
    /**
     * Zwraca parametry.
     * @return tablica parametrów.
     */
    ParamDef[] getParams();

    String getName();

    String getDescription();
}
