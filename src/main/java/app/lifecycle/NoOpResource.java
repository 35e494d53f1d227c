package app.lifecycle;

/**
 * open never throws and dispose does nothing.
 */
public class NoOpResource implements ManagedResource {
    @Override public void open() {}
    @Override public void dispose() {}
}
