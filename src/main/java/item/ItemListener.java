/*
 * Callback told of a change to one item attribute; it may throw OrderException.
 */
package item;

public interface ItemListener {
  void notifyItemChanged(int itemId, String itemAttr, String action) throws OrderException;
}
