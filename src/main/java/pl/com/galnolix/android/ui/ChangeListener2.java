package pl.com.galnolix.android.ui;

/**
 * Told by an edit dialog that the data behind a list has changed, so the list reloads. The
 * implementers reload in refreshItems() or refreshView(); the dialogs call it under their own
 * names, all of which lead there.
 */
public interface ChangeListener2 {

  /** Kind of request a listener answers. */
  enum DialogType {
    rt00_undefined
  }

  default DialogType getRequestType() {
    return DialogType.rt00_undefined;
  }

  /** Implementers override this or refreshView(). */
  default void refreshItems() {
    refreshView();
  }

  /** Implementers override this or refreshItems(). */
  default void refreshView() {
    refreshItems();
  }

  default void onChanged() {
    refreshItems();
  }

  default void onChange() {
    refreshItems();
  }

  default void onDataChanged() {
    refreshItems();
  }

  default void notifyChanged() {
    refreshItems();
  }

  default void refresh() {
    refreshItems();
  }

  default void refreshAdapter() {
    refreshItems();
  }
}
