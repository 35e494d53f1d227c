/*
 * Reports an asynchronous outcome as untyped data on success or an error on failure.
 */
package app.util;

public interface ResultCallback {

    void onSuccess(Object data);

    void onFailure(Object error);
}
