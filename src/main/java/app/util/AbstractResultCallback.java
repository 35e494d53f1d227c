/*
 * Routes both success and failure to one handle method, which gets only the object, not which one.
 */
package app.util;

public abstract class AbstractResultCallback implements ResultCallback {

    public abstract void handle(Object dataOrError);

    @Override
    public void onSuccess(Object data) {
        handle(data);
    }

    @Override
    public void onFailure(Object error) {
        handle(error);
    }
}
