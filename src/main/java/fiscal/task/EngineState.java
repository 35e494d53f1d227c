package fiscal.task;

class EngineState
{
    EngineMode mode;    // tryby pracy
    String label = null;
    /**
     * Zero means the first run is not delayed by the interval.
     */
    long timestamp = 0; // czas ostatniego wykonania zadania

    /**
     * tryby pracy silnika
     */
    enum EngineMode
    {
        MODE_OFF,       // Wylaczony
        MODE_LISTENING, // Aktywny
        MODE_WORKING
    }
}
