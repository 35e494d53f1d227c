/*
 * Applies a promotion's discount groups to a loyalty ticket and records the outcome as one
 * SaleDocument. applyDiscounts can first run allocateDiscounts, which splits ticket lines so each
 * group's positions can absorb its amount, rewrites the basket and group items to the split lines,
 * and re-indexes them by uuid. applyDiscounts then spreads each value group over its positions
 * through ItemAllocator samples, or applies a rate group's rate to its first item. It applies each
 * receipt line to the ticket, measures the resulting adjustment and zeroes the line's price in the
 * price map. Each basket index also gets a trigger record, and all records go into one group
 * document.
 */
package promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import allocation.Item;
import allocation.ItemAllocator;
import allocation.RecordIndex;
import app.loyalty.LoyaltyTicket;
import app.loyalty.LoyaltyTicket.TriggerMode;
import app.loyalty.PositionData;
import app.loyalty.PositionEntry;
import app.loyalty.PositionGroups;
import app.loyalty.PromoRules;
import app.loyalty.PromoRules.PromoRuleType;
import app.loyalty.DiscountSplitter;
import app.loyalty.RuleException;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.pricing.DiscountSetting.DiscountType;
import discount.ReceiptTypes.RoundingStrategy;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.Rate.RateType;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.SaleDocument;
import app.session2.ItemPriceMap;
import app.session2.Sample;
import decimal.Amounts;
import decimal.Decimal;
import points.discount.PointsDiscountApplier;

public class DiscountCalculator {
	/**
	 * Returns a list holding one group SaleDocument with the rate records from the groups' lines,
	 * one trigger record per distinct basket index, the summed measured discounts and the summed
	 * value-group amounts. On any exception it prints the trace and returns an empty list, because
	 * the document is only added as the last step.
	 */
	public static ArrayList<SaleDocument> applyDiscounts(Basket basket, LoyaltyTicket ticket, boolean recalculate, PromoRules promoRules, ItemPriceMap priceMap) {
		ArrayList<SaleDocument> ret = new ArrayList<SaleDocument>();
		
		try {
			// Must run before the loop, since it rewrites the group items and indexes that the
			// loop reads.
			if (recalculate) allocateDiscounts(basket, ticket, promoRules);
			
			Decimal netTotal = Amounts.ZERO;
			Decimal discountTotal = Amounts.ZERO;
			
			ArrayList<Rate> recordedRates = new ArrayList<Rate>();
			
			String comment = (promoRules.getDescription() != null) ? promoRules.getDescription() : "";
			// Passed into the group document as is, so it may be null.
			Decimal rate = basket.getCommonRate();
			
			for (DiscountGroup group : basket.getGroups()) {
				if (group.getType().getType() == DiscountType.VALUE) {
					// The group's fixed amount, added to netTotal once per group whatever the
					// samples turn out to be.
					Decimal netAmount = group.getType().getValue();
					ArrayList<Sample> samples;
					ArrayList<PositionData> positions = new ArrayList<PositionData>();
					
					ArrayList<BasketItem> basketItems = group.getItems();
					// Keyed by uuid string so each sample's ticket line can be traced back to its
					// basket item.
					HashMap<String, BasketItem> lookup = new HashMap<String, BasketItem>();
					
					for (BasketItem item : basketItems) {	
						lookup.put(item.getUuid().toString(), item);
						positions.add(new PositionData(ticket, true, item.getIndex(), item.getRounded()));
					}
					
					// Spreads netAmount over the group's positions; each Sample names a line index
					// and carries the value used for the discount setting and the base passed to
					// calculateAdjustment.
					samples = ItemAllocator.buildAllocation(positions, new ArrayList<PositionData>(), netAmount, ticket.getPaymentProvider(), true);
					netTotal = netTotal.add2(netAmount);
					
					for (Sample s : samples) {	
						// These line values are read before applyDiscount is called and handed to
						// calculateAdjustment afterwards, whose result becomes this sample's
						// discount.
						Decimal baseAmount = ticket.getLineValueRounded(s.getIndex());
						Decimal itemNetAmount = ticket.getLineNetPrice(s.getIndex()).roundHalfUp(2);
						Decimal itemGrossAmount = ticket.getLineValue(s.getIndex()).roundHalfUp(2);
						
						DiscountType type = DiscountType.VALUE;
						
						DiscountSetting setting = DiscountFactory.create(type, s.getFirst());
						
						ReceiptLine split;
						
						// The sample's first value times the rounded line value, to the cent; for
						// example, 0.25 on a line worth 12.00 gives 3.00.
						Decimal absoluteValue = s.getFirst().multiply(baseAmount).roundHalfUp(2);
					
						PromoRuleType ruleType = promoRules.getRuleType();
						
						// Under Regula_RabatZaPunkty with a positive group threshold, a lone
						// sample takes the whole threshold as its points value, while several
						// samples each get a points value computed from their own share of the
						// line; a zero result is not logged.
						if (ruleType == PromoRuleType.Regula_RabatZaPunkty && (group.getThreshold() != null && group.getThreshold().isPositive())) {
							Decimal pointsValue = Amounts.fromInt(0);
							if (samples.size() != 1) pointsValue = PointsDiscountApplier.pointsValueOf(promoRules, s.getFirst().multiply(baseAmount));
							else pointsValue = group.getThreshold();
							
							if (!pointsValue.isZero()) PointsDiscountApplier.logItemDiscount(ticket, s, s.getFirst().multiply(baseAmount), pointsValue);
							
							split = ReceiptLineFactory.createLineWithDescriptionAndCode(promoRules.getProduct(), promoRules.getRuleId(), s.getFirst(), setting, comment, TriggerMode.DISCOUNTED, ruleType, pointsValue, promoRules.isStopProcessing());
						} else {
							split = ReceiptLineFactory.createLineWithCode(promoRules.getProduct(), s.getFirst(), setting, comment, TriggerMode.DISCOUNTED, ruleType, promoRules.isStopProcessing());
						}
					
						ticket.applyDiscount(s.getIndex(), split, true, false, true);
						
						// Summed across all samples and rate items into the document's discount
						// total.
						Decimal discount = ItemAllocator.calculateAdjustment(ticket, s.getIndex(), s.getSecond(), itemNetAmount, itemGrossAmount);
						
						discountTotal = discountTotal.add2(discount);
						
						UUID uuid = ticket.getLineUuid(s.getIndex());
						
						// Starts from the basket item's discount share, then is replaced by the
						// threshold under the same condition as above.
						Decimal originalAmount = lookup.get(uuid.toString()).getDiscountedAmount();
						
						if (ruleType == PromoRules.PromoRuleType.Regula_RabatZaPunkty && (group.getThreshold() != null && group.getThreshold().isPositive())) {
							originalAmount = group.getThreshold();
						}
						
						Decimal receiptAmount = findItem(basketItems, uuid).getAmount();
						
						// A record is kept when the measured discount is positive or, failing
						// that, when absoluteValue is positive; a sample with neither leaves no
						// record.
						if (discount != null && discount.isPositive()) {
							recordedRates.add(ObjectFactory.createItem(promoRules, s.getIndex(), uuid, RateType.DISCOUNT, type, discount, absoluteValue, receiptAmount, originalAmount));  
						} else {
							if (absoluteValue != null && absoluteValue.isPositive()) 
								recordedRates.add(ObjectFactory.createItem(promoRules, s.getIndex(), uuid, RateType.DISCOUNT, type, discount, absoluteValue, receiptAmount, originalAmount));  	
						}
							
						// Every sampled line is priced at zero in the map, and so is every basket
						// index below.
						priceMap.setPrice(s.getIndex(), Amounts.ZERO);
					}
					
					// Logged once per value group, after its samples, whenever the rule type is
					// Regula_RabatZaPunkty, even without a threshold.
					if (promoRules.getRuleType() == PromoRuleType.Regula_RabatZaPunkty) PointsDiscountApplier.logTotalDiscount();
				} else if (group.getType().getType() == DiscountType.RATE) {
					Decimal rateAmount = group.getType().getValue();
					
					// A rate group acts only on its first item; the receipt line carries the rate
					// in its setting with a zero amount, and the record uses the rate as value and
					// the rounded line value as base.
					BasketItem item = group.getItems().get(0);
					
					Decimal itemNetAmount = ticket.getLineNetPrice(item.getIndex()).roundHalfUp(2);
					Decimal itemGrossAmount = ticket.getLineValue(item.getIndex()).roundHalfUp(2);
					Decimal baseAmount = ticket.getLineValueRounded(item.getIndex());
					
					DiscountSetting setting = DiscountFactory.create(DiscountType.RATE, rateAmount);
					
					ReceiptLine rateSplit = 
						ReceiptLineFactory.createLineWithCode(
							promoRules.getProduct(), 
							Amounts.ZERO, 
							setting, 
							comment, 
							TriggerMode.DISCOUNTED, 
							promoRules.getRuleType(),
							item.getRounded());
						
						ticket.applyDiscount(item.getIndex(), rateSplit, true, false, true);
						
						Decimal discount = ItemAllocator.calculateAdjustment(ticket, item.getIndex(), baseAmount, itemNetAmount, itemGrossAmount);
						discountTotal = discountTotal.add2(discount);
						
						UUID uuid = ticket.getLineUuid(item.getIndex());
						recordedRates.add(ObjectFactory.createItem(promoRules, item.getIndex(), uuid, RateType.DISCOUNT, DiscountType.RATE, discount, rateAmount, baseAmount, Amounts.ZERO)); 
						
						priceMap.setPrice(item.getIndex(), Amounts.ZERO);
				}
			}
			
			// One trigger record per distinct line index, with zero discount and the item's
			// amount.
			for (BasketItem item : basket.itemsById().values()) {
				UUID uuid = ticket.getLineUuid(item.getIndex());
				
				recordedRates.add(ObjectFactory.createItem(promoRules, item.getIndex(), uuid, RateType.TRIGGER, DiscountType.VALUE, Amounts.ZERO, Amounts.ZERO, item.getAmount(), Amounts.ZERO)); 
				
				priceMap.setPrice(item.getIndex(), Amounts.ZERO);
			}
			
			Decimal ref = Amounts.fromInt(0);
			
			// The basket total becomes the reference only for Regula_RabatZaPunkty with a positive
			// total; otherwise it stays zero.
			if (promoRules.getRuleType() == PromoRuleType.Regula_RabatZaPunkty && (basket.getTotal() != null && basket.getTotal().isPositive()))
				ref = basket.getTotal();
			
			ret.add(ObjectFactory.createGroup(promoRules, discountTotal, netTotal, rate, ref, promoRules.getRuleType(), recordedRates, basket.getQuantity(), basket.getRevision()));
		} catch (Exception e) { e.printStackTrace(); }
		
		return ret;
	}
	
	// Returns every run of n consecutive positions.
	private static ArrayList<ArrayList<PositionData>> partition(ArrayList<PositionData>positions, int n) {
		ArrayList<ArrayList<PositionData>>ret = new ArrayList<ArrayList<PositionData>>();
		
		ArrayList<Integer>tmp = new ArrayList<Integer>();
		
		// With three positions and n = 2, start 0 yields [0,1], start 1 yields [1,2], and start 2
		// runs off the end and is dropped; n of zero or less yields nothing, since tmp already
		// holds one index before the first size check.
		for (int i = 0; i < positions.size(); i++) {		
			tmp.add(i);
			
			int value = i;
			
			while (true) {
				if (tmp.size() == n) {
					ArrayList<PositionData>copy = new ArrayList<PositionData>();
					
					Iterator<Integer> it = tmp.iterator();
					
					while (it.hasNext()) {
						int index = it.next();
						copy.add(positions.get(index));
					}
					
					ret.add(copy);
					
					tmp = new ArrayList<Integer>();
					break;
				} else {
					value += 1;
					if (value < positions.size()) {
						tmp.add(value);
					} else {
						tmp = new ArrayList<Integer>();
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits ticket lines where a value group's amount cannot be absorbed by its positions as they
	 * stand, or where a balance is outstanding, and rewrites the group and basket item lists to
	 * match. Items are tied to lines by uuid throughout, and their indexes are looked up again
	 * among discounted lines afterwards.
	 */
	public static void allocateDiscounts(Basket b, LoyaltyTicket ticket, PromoRules promo) throws RuleException {
		boolean refresh = false;
		
		// The basket's own list, edited in place below and set back on the basket at the end.
		ArrayList<BasketItem> items = b.getItems();
		
		for (DiscountGroup group : b.getGroups()) {
			ArrayList<BasketItem> basketItems = group.getItems();
			
			// Rounded to the cent; compared with the adjustment the positions yield and passed to
			// splitLines.
			Decimal baseAmount = group.getType().getValue().roundHalfUp(2);
			
			// Only items that already hold a positive discount share get an entry, so that share
			// can be spread across the parts their line is split into.
			HashMap<String, Allocation2>allocations = new HashMap<String, Allocation2>();
			
			PositionGroups positionGroups;
			
			ArrayList<Item> basketItemsList;
			
			if (group.getType().getType() == DiscountType.VALUE) {	
				ArrayList<PositionData> positions = new ArrayList<PositionData>();
				
				for (BasketItem item : basketItems) {
					if (item.getDiscountedAmount().isPositive()) {
						allocations.put(
							item.getUuid().toString(), 
							new Allocation2(item.getOriginalAmount(), item.getAmount(), item.getDiscountedAmount()));
					}
					
					// Each item becomes a position that carries its prorated and rounded flags.
					positions.add(new PositionData(ticket, true, item.getIndex(), item.getProrated(), item.getRounded()));
				}
				
				Decimal adjusted = 
					ItemAllocator.calculateTotalAdjustment(
						positions, 
						new ArrayList<PositionData>(), 
						baseAmount,
						RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, true);
				
				boolean split;
				
				// No split when the positions yield the group value to the cent and no balance is
				// outstanding; a value of 10.00 yielding 9.99, or any positive balance, forces
				// one.
				if (adjusted.roundHalfUp(2).compareTo2(baseAmount.roundHalfUp(2)) == 0 && (group.getBalance() == null || group.getBalance().isZero()))
					split = false;
				else
					split = true;
				
				if (split) {
					HashSet<String> setItems = new HashSet<String>();
					HashSet<String> setMine = new HashSet<String>();
					
					for (BasketItem bi : basketItems) {
						setItems.add(bi.getUuid().toString());
						
						for (int idx = 0; idx < ticket.getLineCount(); idx++) {
							if (!ticket.isLineDiscounted(idx)) continue;

							if (ticket.getLineUuid(idx).compareTo(bi.getUuid()) == 0) {
								setMine.add(ticket.getLineUuid(idx).toString());
								break;
							}
						}
					}
					
					ArrayList<PositionData> diff = new ArrayList<PositionData>();
					
					for (int size = 1; size <= diff.size(); size++) {
						ArrayList<ArrayList<PositionData>> sets = partition(diff, size);
						
						for (ArrayList<PositionData> subset : sets) {
							ArrayList<PositionData> combined = new ArrayList<PositionData>();
							
							combined.addAll(positions);
							combined.addAll(subset);
							
							Decimal value = ItemAllocator.calculateTotalAdjustment(
									combined, 
									new ArrayList<PositionData>(), 
									baseAmount, 
									RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, true);
							
							if (value.compareTo2(baseAmount) == 0) {
								// success
								
								// inject with 0.00 BasketItem
								
								for (PositionData position : subset) {
									group.getItems().add(new BasketItem(position.index, Amounts.ZERO, promo.isStopProcessing(), position.uuid));
								}
								
								split = false;
								break;
							}
						}
						
						if (!split) break;
					}
				}
				
				if (split) {
					// Splits the group's lines against its value and balance, and builds
					// allocation items from the group's basket items.
					positionGroups = ticket.splitLines(positions, baseAmount, group.getBalance());
					basketItemsList = ItemAllocator.createItemsFromList(promo, ticket, basketItems, promo.isEligible());
					
				}
				else {
					positionGroups = null;
					basketItemsList = null;
				}
			} else if (group.getType().getType() == DiscountType.RATE) {
				Decimal balance = group.getBalance();
				
				// A rate group is split only when its balance is positive, and only on its first
				// item's line.
				if (balance.isPositive()) {
					BasketItem basketItem = group.getItems().get(0);
					
					positionGroups = ticket.splitSingle(new PositionData(ticket, true, basketItem.getIndex(), basketItem.getRounded()), balance);
					basketItemsList = ItemAllocator.createSingleItem(promo, ticket, basketItem.getIndex(), promo.isEligible());
				} else {
					positionGroups = null;
					basketItemsList = null;
				}
			} else {
				positionGroups = null;
				basketItemsList = null;
			}
			
			if (positionGroups != null) {
				// Recomputes the split parts before they are grouped and applied to the ticket.
				DiscountSplitter.recalculateSplit(basketItemsList, new RecordIndex(ticket.getPaymentProvider(), basketItemsList, ticket.getLineCount()), positionGroups);
			
				// Each split group is applied to the ticket, then its primary, secondary and full
				// entry lists update the group and basket items, in that order.
				for (PositionGroups spgroups : DiscountSplitter.groupSplitItems(basketItemsList).values()) {
					ticket.applyPositionGroups(spgroups);
					
					// Per uuid, the part of a basket item's amount that its shrunk or removed line
					// no longer covers; it is spent below on new basket items.
					HashMap<UUID, Decimal> residual = new HashMap<UUID, Decimal>();
				
					for (PositionEntry entry : spgroups.primary) {
						Decimal discountShare = Amounts.ZERO;
						
						Allocation2 allocation = allocations.get(entry.originalUuid.toString());
						
						// The discount share follows the part's amount through Allocation2; lines
						// with no prior share get zero.
						if (allocation != null) discountShare = allocation.allocate(entry.amount);
						
						// The group item with the entry's uuid takes the part's amount and its
						// discount share.
						findItem(group.getItems(), entry.uuid)
							.setAmount(entry.amount);
						findItem(group.getItems(), entry.uuid)
							.setDiscountedAmount(discountShare)
							;
			
						BasketItem bi = findItem(items, entry.uuid);
						
						// A basket item is only shrunk, never grown; an item of 10.00 whose line
						// now holds 6.00 becomes 6.00 and leaves 4.00 as residual.
						if (bi != null && entry.amount.compareTo2(bi.getAmount()) <= 0) {
							if (bi.getAmount().subtract(entry.amount).isPositive()) {
								residual.put(entry.uuid, bi.getAmount().subtract(entry.amount));
							}
							
							bi.setAmount(entry.amount);	
						}
					}
					
					// Secondary entries leave both lists, and their whole basket amount becomes
					// residual.
					for (PositionEntry entry : spgroups.secondary) {
						group.getItems().remove(findItem(group.getItems(), entry.uuid));

						BasketItem bi = findItem(items, entry.uuid);
						
						if (bi != null) {
							residual.put(entry.uuid, bi.getAmount());
							items.remove(bi);
						}
					}
					
					for (PositionEntry entry : spgroups.all) {
						Decimal discountShare = Amounts.ZERO;
						
						Allocation2 allocation = allocations.get(entry.originalUuid.toString());
						
						Decimal originalAmount = Amounts.ZERO;
						
						if (allocation != null) {
							discountShare = allocation.allocate(entry.amount);
							originalAmount = allocation.amount;
						} else {
							// With no allocation discountShare is still zero, so the original
							// amount is zero too.
							originalAmount = discountShare;	
						}
						
						// Locked entries are not added to the group.
						if (!entry.isLocked()) {
							BasketItem bi = new BasketItem(entry.index, entry.amount, entry.uuid, discountShare, originalAmount, promo.isStopProcessing());
							group.getItems().add(bi);
						}
						
						// Residual is read by the entry's original uuid and spent in entry-sized
						// pieces: 4.00 left with entries of 3.00 then 2.50 adds items of 3.00 and
						// 1.00 and clears it.
						if (residual.containsKey(entry.originalUuid) && residual.get(entry.originalUuid).isPositive()) {
							Decimal left = residual.get(entry.originalUuid);
				
							if (entry.amount.compareTo2(left) >= 0) {
								items.add(new BasketItem(entry.index, left, entry.uuid, discountShare, originalAmount, promo.isStopProcessing()));
								residual.remove(entry.originalUuid);
							} else {
								residual.put(entry.originalUuid, left.subtract(entry.amount));
								items.add(new BasketItem(entry.index, entry.amount, entry.uuid, discountShare, originalAmount, promo.isStopProcessing()));
							}
						}
					}
				}			
				
				// Every group's items, not only this group's, take their index from the discounted
				// line with the same uuid; items with no such line keep their old index.
				for (DiscountGroup innergroup : b.getGroups()) {
					for (BasketItem bi : innergroup.getItems()) {
						for (int index = 0; index < ticket.getLineCount(); index++) {
							if (!ticket.isLineDiscounted(index)) continue;

							if (ticket.getLineUuid(index).compareTo(bi.getUuid()) == 0) {
								bi.setIndex(index);
								break;
							}
						}
					}
				}
	
				// A value group with a positive balance is narrowed to the first item whose amount
				// equals the balance; if none matches, it is left as it is.
				if (group.getBalance() != null && group.getBalance().isPositive() && group.getType().getType() == DiscountType.VALUE) {
					for (BasketItem bi : group.getItems()) {
						if (bi.getAmount().compareTo2(group.getBalance()) == 0) {
							group.getItems().clear();
							group.getItems().add(bi);
							break;
						}
					}
				}
				
				refresh = true;
			}
			
			group.setItems(group.getItems());
			
			// Basket items are re-indexed after every group, whether or not it was split.
			for (BasketItem bi : items) {
				for (int index = 0; index < ticket.getLineCount(); index++) {
					if (!ticket.isLineDiscounted(index)) continue;

					if (ticket.getLineUuid(index).compareTo(bi.getUuid()) == 0) {
						bi.setIndex(index);
						break;
					}
				}
			}
		}

		b.setItems(items);	
		
		// Set only when some group was split, so a final pass re-indexes all group items once
		// more.
		if (refresh) {
			for (DiscountGroup innergroup : b.getGroups()) {
				for (BasketItem bi : innergroup.getItems()) {
					for (int index = 0; index < ticket.getLineCount(); index++) {
						if (!ticket.isLineDiscounted(index)) continue;

						if (ticket.getLineUuid(index).compareTo(bi.getUuid()) == 0) {
							bi.setIndex(index);
							break;
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Linear scan that returns the first item whose uuid compares equal to the key, or null when
	 * none does.
	 */
	private static BasketItem findItem(ArrayList<BasketItem> list, UUID key) {
		Iterator<BasketItem> it = list.iterator();
		
		while (it.hasNext()) {
			BasketItem ret = it.next();
			
			if (ret.getUuid().compareTo(key) == 0) {
				return ret;
			}
		}
		
		return null;
	}
	
	/**
	 * Hands out a discount share in parts. Every call is charged a part proportional to its value
	 * (share times value over limit, to the cent), except that the call which exactly fills the
	 * limit gets whatever share is left. For example, with limit 10 and share 3, allocating 4 gives
	 * 1.20 and then allocating 6 gives 1.80. The amount is the item's original amount, handed on to
	 * the parts.
	 */
	private static class Allocation2 {
		Decimal amount;
		Decimal share;
		Decimal limit;
		/**
		 * Running sum of the values handed to allocate; the available amount is limit minus this.
		 */
		Decimal base = Amounts.ZERO;
		Decimal allocated = Amounts.ZERO;
		
		public Allocation2(Decimal amount, Decimal limit, Decimal share) {
			this.amount = amount;
			this.limit = limit;
			this.share = share;
		}
		
		private Decimal getAvailable() {
			return this.limit.subtract(base);
		}
		
		public Decimal allocate(Decimal value) {
			Decimal ret = null;
			
			// Only an exact fill takes the rest, which absorbs rounding: with limit 3 and share 1,
			// three calls of 1 give 0.33, 0.33 and 0.34. If the values never land exactly on the
			// limit, no call gets the remainder.
			if (getAvailable().compareTo2(value) == 0) ret = share.subtract(allocated);
			else ret = value.multiply(share).divideHalfUp(limit, 2);
			
			allocated = allocated.add2(ret);
			base = base.add2(value);
			
			return ret;
		}
	}
}
