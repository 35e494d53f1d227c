/*
 * Lets a thread block until an asynchronous operation reports back: awaitResult calls
 * StringUtils.sleep(50) between checks until onSuccess or onFailure sets done, then returns
 * success, with no timeout.
 */
package app.util;

import fiscal.text.StringUtils;

public class ResultFuture implements ResultCallback {

    private volatile boolean done;
    private volatile boolean success;

    public ResultFuture() {
        this.done = false;
        this.success = false;
    }

    public boolean awaitResult() {
        while (!done) {
            StringUtils.sleep(50);
        }
        return success;
    }

    @Override
    public void onSuccess(Object data) {
        success = true;
        done = true;
    }

    @Override
    public void onFailure(Object error) {
        done = true;
        success = false;
    }
}
