/*
 * Callback that receives an Item and may fail with KitchenOrderException.
 */
package item;

public interface ItemHandler {

  void handleItem(Item item) throws KitchenOrderException;

}
