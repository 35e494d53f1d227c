package app.session2;

import java.util.ArrayList;
import java.util.Iterator;

import allocation.Item;
import allocation.ItemAllocator;
import allocation.RecordIndex;
import allocation.Range;
import app.loyalty.DiscountSplitter;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PromoDiscount;
import app.loyalty.RecalcResult.RecalcStatus;
import app.loyalty.RuleAmounts;
import app.loyalty.RuleException;
import app.loyalty.RuleFactory;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;

/**
 * Rebalances the line discounts of a loyalty ticket against a given amount.
 */
public class DiscountRebalancer {

	/**
	 * Performs one recalculation pass of the line discounts.
	 * @param ticket The active loyalty ticket
	 * @param weight The amount to be allocated over the items
	 * @param weightedItems The list of items whose prices will be rebalanced.
	 * @param ruleExceptedItems items to be ignored
	 * @param isSplitAllowed Flag indicating whether lines may be split
	 * @param canSplit Flag indicating that a split is requested instead of applying discounts
	 * @return Status of the recalculation
	 * @throws RuleException In the event of a problem during the recalculation
	 */
	private static RecalcStatus runRebalancePass(LoyaltyTicket ticket,
                                                 Decimal weight, ArrayList< Item > weightedItems, ArrayList< PositionData > ruleExceptedItems,
                                                 boolean isSplitAllowed, boolean canSplit) throws RuleException {

		ArrayList< PositionData > items = ItemAllocator.toAllocations( weightedItems );

		ArrayList< Sample > samples = ItemAllocator.buildAllocation( items, ruleExceptedItems, weight, ticket.getPaymentProvider(), true );
		Decimal calculatedTotalValue = Amounts.ZERO;
		ArrayList< Range > ranges = new ArrayList();

		// Each sample adds the difference between its scaled value and its scaled value after
		// reduction. For example, value 10, reduction 2 and proportion 0.5 give 5.00 - 4.00 =
		// 1.00.
		for ( Sample entry : samples ) {
			Decimal proportion = entry.getFourth();
			Decimal current = entry.third.multiply(proportion).roundHalfUp(2);
			Decimal old = entry.third.subtract( entry.first ).multiply( proportion ).roundHalfUp(2);
			entry.first.multiply( proportion ).roundHalfUp(2);

			calculatedTotalValue = calculatedTotalValue.add2( current.subtract(old) );

			ranges.add(new Range( entry, entry.getFirst(), proportion));
		}

		// A split is considered only when items exist and the caller allows it. buildSplitCheck
		// returns null when the computed total already matches the weight.
		if ( weightedItems.size() > 0 && isSplitAllowed ) {

            RuleAmounts ruleAmounts = buildSplitCheck( ticket.isLoyaltyActive(), calculatedTotalValue, weight, items );

            if ( ruleAmounts != null ) {
				PositionGroups positionGroups = ticket.splitLines( items, weight, Amounts.ZERO );

				if ( positionGroups != null ) {
					DiscountSplitter.recalculateSplit( weightedItems, new RecordIndex( ReceiptTypes.RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, weightedItems, ticket.getLineCount() ), positionGroups );

					// The lines were split, so the caller must run another pass over the new
					// layout.
					return RecalcStatus.PRZELICZ_JESZCZE_RAZ;
				} else {
					return RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI;
				}
			}
		}

        // This status asks the caller to remove the split groups and rebuild the item list before
        // discounts are applied.
        if ( canSplit ) {
			return RecalcStatus.ROZBIJ;
		}

        // Discounts are applied only after the split paths are ruled out, so each pass either
        // changes the layout or applies discounts.
        for ( Range entry : ranges ) {
			Sample target = entry.entry;
			DiscountSetting info = DiscountFactory.create( DiscountSetting.DiscountType.VALUE, target.getFirst() );

			PromoDiscount discount = RuleFactory.create(target.getFirst(), info, LoyaltyTicket.TriggerMode.DISCOUNTED, LoyaltyTicket.DiscountType.RABAT_KWOTOWY_NA_CALY_PARAGON);

            ticket.applyDiscount( target.getIndex(), discount, false, false, false );
        }


		return RecalcStatus.PRZELICZONO;
	}

	/**
	 * Makes a copy of list of items
	 *
	 * @param weightedItems The list of items to be copied.
	 * @return The result
	 */
	private static ArrayList< Item > copyItems(ArrayList< Item > weightedItems ) {
		ArrayList< Item > copiedList = new ArrayList();
		Iterator iterator = weightedItems.iterator();

		while ( iterator.hasNext() ) {
			Item item = ( Item ) iterator.next();

			copiedList.add( item.copy() );
		}

		return copiedList;
	}

	/**
	 * Builds the amounts for a split check, or null when loyalty is off or the amounts already match.
	 *
	 * @param loyaltyIsOn Whether loyalty is active
	 * @param total The calculated total
	 * @param paidAmount The paid amount
	 * @param allocations The allocated positions
	 * @return The result
	 */
    public static RuleAmounts buildSplitCheck(boolean loyaltyIsOn, Decimal total,
                                                   Decimal paidAmount, ArrayList< PositionData > allocations) {
	  // No split is needed when loyalty is off or the totals are equal. Both cases return null.
	  if (!loyaltyIsOn) {
          return null;
      }

	  if (total.compareTo2( paidAmount ) == 0 ) {
          return null;
      }

	  ArrayList<Integer> ids = new ArrayList();
	  for (PositionData pd : allocations) {
		  ids.add( pd.index );
	  }

	  // Carries the indexes of every allocated position, in allocation order.
	  return new RuleAmounts( total, paidAmount, ids );
	}

	/**
	 * Applies the allocated markup to the ticket lines.
	 */
	public static void applyMarkup(LoyaltyTicket ticket, Decimal totalAmount, ArrayList<Item> items, ArrayList<Item> sortedPositions) throws RuleException {

		ArrayList<PositionData> alloc = ItemAllocator.toAllocations( items );

		ArrayList<PositionData> sortedRestricted = ItemAllocator.toAllocations( sortedPositions );

		ArrayList<Sample> samples = ItemAllocator.buildAllocation( alloc, sortedRestricted, totalAmount, ticket.getPaymentProvider(), false );

		for(Sample sample: samples) {

			// Each sample's allocated amount is applied as a value markup on its line.
			DiscountSetting info = DiscountFactory.create( DiscountSetting.DiscountType.MARKUP_VALUE, sample.getFirst() );

			PromoDiscount discount = RuleFactory.create( sample.getFirst(), info, LoyaltyTicket.TriggerMode.DISCOUNTED, LoyaltyTicket.DiscountType.RABAT_KWOTOWY_NA_CALY_PARAGON );

			ticket.applyDiscount( sample.getIndex(), discount, false, false, false );

			// Chcę ustawić brak powodu ceny
			DiscountSetting reason = DiscountFactory.create( DiscountSetting.DiscountType.MARKUP_VALUE, Amounts.ZERO );

			// After the markup is applied, the line reason is reset to a zero markup.
			ticket.setLineReason( sample.getIndex(), reason );
		}
	}

    /**
     *  Rebalances the line discounts against the paid amount, repeating the pass until the discounts are recalculated.
     *  Lines are split when requested; after too many split items or a failed split the original items are used without splitting.
     * @param loyaltyTicket The active loyalty ticket
     * @param paidAmount The amount paid for the items
     * @param autraPaymentItems List of items the amount is allocated over
     * @param ruleExceptedItems List of items that are restricted from participating in discounts
     * @param isSplitAllowed Flag indicating whether group splitting is allowed
     * @throws RuleException Exception details
     */
    public static void rebalance(LoyaltyTicket loyaltyTicket, Decimal paidAmount, ArrayList<Item> autraPaymentItems, ArrayList<Item> ruleExceptedItems, boolean isSplitAllowed ) throws RuleException {

        // A zero amount leaves the ticket untouched.
        if ( paidAmount.isZero()) {
            return;
        }

        // A deep copy of the starting items, so that splitting can be undone by falling back to
        // it.
        ArrayList< Item > originalItems = copyItems( autraPaymentItems );
        ArrayList< PositionData > unimportantItems = ItemAllocator.toAllocations( ruleExceptedItems );
        boolean isSplittable = loyaltyTicket.isLoyaltyActive() && isSplitAllowed;
        RecalcStatus recalculationStatus = null;
        boolean canSplit = false;
        ArrayList< Item > items = autraPaymentItems;

        do {
            // A split is requested only on the pass right after a pass that reported the lines
            // were split.
            canSplit = isSplittable && recalculationStatus == RecalcStatus.PRZELICZ_JESZCZE_RAZ;
            // After a failed split, or once more than 30 split items exist, the original items are
            // used again and splitting is disabled for good. Later passes can then only apply
            // discounts, which ends the loop.
            if ( recalculationStatus == RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI || DiscountSplitter.countSplitItems( items ) > 30 ) {
                items = originalItems;
                canSplit = false;
                isSplittable = false;
            }

            recalculationStatus = runRebalancePass( loyaltyTicket, paidAmount, items, unimportantItems, isSplittable, canSplit );
            if ( recalculationStatus == RecalcStatus.ROZBIJ ) {
                    // 1 Trzeba usunąć wszystkie pozycje
                    int lineCount = loyaltyTicket.getLineCount();

                    // The line count is taken before the groups are removed. Lines added past it
                    // are treated as new.
                    for ( PositionGroups group : DiscountSplitter.groupSplitItems( items ).values() ) {
                        loyaltyTicket.applyPositionGroups( group );
                    }

                    // 2 usuwam te co mam w tabeli i tworzę nową listę
                    items = new ArrayList();

                    // Pozycje z oryginalnych pozycji
                    for ( Item item : originalItems ) {
                        // Lines removed from the ticket are dropped. The kept ones are rebuilt
                        // from the ticket's current values, not from the copies.
                        if ( loyaltyTicket.isLinePrepaid( item.id ) ) {
                            continue;
                        }

                        items.add( new Item( loyaltyTicket.getLineName( item.id ), item.id, loyaltyTicket.getLineOriginalPrice( item.id ), loyaltyTicket.getLineNetPrice( item.id ), loyaltyTicket.getLineNetPrice( item.id ), loyaltyTicket.getLineUnitPrice( item.id ), loyaltyTicket.getLineValue( item.id ), loyaltyTicket.getLineValueRounded( item.id ), loyaltyTicket.getLineUuid( item.id ), loyaltyTicket.hasLineDiscounts( item.id ), loyaltyTicket.getLinePriceRounded( item.id ), false ) );
                    }

                    // i nowe
                    for (int d = lineCount; d < loyaltyTicket.getLineCount(); d++) {
                        // Jeśli jest usunięta to nie dodaję
                        if ( loyaltyTicket.isLinePrepaid( d ) ) {
                            continue;
                        }

                        // Lines appended during the split are added with their own indexes.
                        items.add( new Item( loyaltyTicket.getLineName(d), d, loyaltyTicket.getLineOriginalPrice(d), loyaltyTicket.getLineNetPrice(d), loyaltyTicket.getLineNetPrice(d), loyaltyTicket.getLineUnitPrice(d), loyaltyTicket.getLineValue(d), loyaltyTicket.getLineValueRounded(d), loyaltyTicket.getLineUuid(d), loyaltyTicket.hasLineDiscounts(d), loyaltyTicket.getLinePriceRounded(d), false ) );
                    }
            }
        } while ( recalculationStatus != RecalcStatus.PRZELICZONO );

    }
}
