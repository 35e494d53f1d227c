package config;

/**
 * The monitoring items known by id: MonitoringFactory.ustawienia holds one (empty until
 * initSettings builds an ItemRegistry).
 */
public interface Registry {
}
