package app.lifecycle;

/**
 * A device without a cash drawer: openDrawer never throws and dispose does nothing.
 */
public class NoOpResource implements ManagedResource {
    @Override public void openDrawer() {}
    @Override public void dispose() {}
}
