/*
 * Single decision method that the FilterFactory filters implement to accept or reject an item.
 */
package app.session2;

import app.db.result.Identifier;

public abstract interface ItemPairRule
{
  public abstract boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive);
}
