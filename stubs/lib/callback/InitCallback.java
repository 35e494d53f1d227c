/*
 * Stands in for the callback type of the built-in printer's driver library (see
 * driver.CanvasInitializer), which can't be had here: a device layer.
 */
package callback;

/** Result of the printer canvas initialisation. */
public interface InitCallback {

    void onFail();

    void onSuccess();
}
