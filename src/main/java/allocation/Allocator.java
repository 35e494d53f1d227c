/*
 * Builds a promotion Basket for one rule set. allocate keys the rule lines by name, obtains
 * candidate items, and buildResult sorts them into three keyed slot tables (typeA, typeB, typeC)
 * by each matching line's rule type. buildResult then counts how many bundles fit, either draw by
 * draw or arithmetically when the status is 1, and turns the drawn amounts into BasketItems and
 * DiscountGroups. The helpers share state by changing each Slot's remaining and value fields in
 * place, so the order of draws decides what later counts and draws see.
 */
package allocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.loyalty.SplitRule;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.ItemPriceMap;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

public class Allocator {
	/**
	 * Counts, across every call in the process, the times no line could be found to carry the
	 * compensating credit while keepStats was set; nothing here resets it.
	 */
	public static int unmet = 0;

	/**
	 * Appends item to the list stored under key, creating the list on first use; a put on an
	 * existing key keeps a LinkedHashMap's original key order, so keys stay in first-seen order,
	 * which takeFullUnits and takePartialUnits walk in reverse.
	 */
	private static void addToGroup(String key, Slot item, HashMap<String, ArrayList<Slot>> table) {
		ArrayList<Slot> bucket = new ArrayList<Slot>();
		if (table.get(key) != null) {
			bucket = table.get(key);
		}
		bucket.add(item);
		table.put(key, bucket);
	}

	public static Basket allocate(PromoRules rules, LoyaltyTicket ticket,
			ItemPriceMap priceMap, boolean keepStats, AppLogger logger) {
		HashMap<String, SplitRule> specs = new HashMap<String, SplitRule>();

		// Keys each line by its own name when the rules are eligible, else by its product's name;
		// a later line with the same key replaces the earlier one.
		for (SplitRule rule : rules.getLines()) {
			specs.put(
					rules.isEligible() ? rule.getName() : rule.getProduct()
							.getName(), rule);
		}

		ArrayList<Item> candidates = ItemAllocator.createItemsInMap(rules,
				ticket, priceMap, rules.isEligible(), specs);

		return buildResult(rules, candidates, keepStats, ticket, priceMap);
	}

	/**
	 * Returns null when the max-sets option is zero, when the tables can't form a bundle, or when
	 * no bundle is counted; otherwise the basket carries the discount groups, the consumed
	 * qualifying items and the bundle count.
	 */
	private static Basket buildResult(PromoRules rules,
			ArrayList<Item> candidates, boolean keepStats, LoyaltyTicket ticket,
			ItemPriceMap priceMap) {
		// filterByLoyalty only gates the setBalance calls on groups whose drawn value differs from
		// the line quantity.
		boolean filterByLoyalty = ticket.isLoyaltyActive() && keepStats;
		// Status 1 selects the arithmetic counting branch below instead of the draw-by-draw loop.
		boolean skipDiscount = rules.getStatus() == 1;
		// usedCount 1 sends the groups through the 0.01 compensation path, which is checked before
		// the quantity-limit types.
		boolean applySplitRules = rules.getUsedCount() == 1;
		// type picks the discount form for drawn slots: 0 a percentage, 1 an amount per unit, 2 a
		// target unit price; any other value adds no groups.
		int type = rules.getQuantityLimit();
		// When true, candidates match rule lines by line name, otherwise by product name, the same
		// choice allocate made when keying specs.
		boolean prioritizeExclusive = rules.isEligible();

		// needed is the reward amount drawn from typeB and typeC per bundle; requested is the
		// number of qualifying units, from typeA topped up from typeC, per bundle.
		Decimal needed = rules.getReducedAmount();
		Decimal requested = rules.getDiscountValue();
		ArrayList<SplitRule> rulesList = rules.getLines();

		LinkedHashMap<String, ArrayList<Slot>> typeA = new LinkedHashMap<String, ArrayList<Slot>>();
		LinkedHashMap<String, ArrayList<Slot>> typeB = new LinkedHashMap<String, ArrayList<Slot>>();
		LinkedHashMap<String, ArrayList<Slot>> typeC = new LinkedHashMap<String, ArrayList<Slot>>();

		// Ascending price, so within each key's list cheaper candidates are added first and are
		// drawn first by takeFullUnits.
		Collections.sort(candidates, new CandidateComparator());

		// A candidate matching several lines gets a separate Slot per line, each with its own
		// remaining and value.
		for (Item candidate : candidates) {
			for (SplitRule rule : rulesList) {
				String key = candidate.name;

				boolean matches = prioritizeExclusive ? key.equals(rule
						.getName()) : key.equals(rule.getProduct().getName());

				if (!matches) {
					continue;
				}

				int ruleType = rule.getRuleType();

				switch (ruleType) {
				case 0:
					addToGroup(key, toSlot(candidate, rule.getValueA()), typeA);
					break;

				case 1:
					// Type 1 lines feed typeB only when the rules stop processing or the candidate
					// is exclusive; otherwise the candidate is left out for this line.
					if (rules.isStopProcessing() || candidate.exclusive) {
						addToGroup(key, toSlot(candidate, rule.getValueA()), typeB);
					}

					break;

				case 2:
					// Type 2 lines feed typeC under the same condition and fall back to typeA
					// otherwise; rule types other than 0, 1 and 2 are ignored.
					if (rules.isStopProcessing() || candidate.exclusive) {
						addToGroup(key, toSlot(candidate, rule.getValueA()), typeC);
					} else {
						addToGroup(key, toSlot(candidate, rule.getValueA()), typeA);
					}

					break;
				}
			}
		}

		// Without option 9 the cap is 99999 sets; a parsed zero returns null at once.
		Decimal maxSets = Amounts.fromInt(99999);
		RuleOption ruleOption = rules.getItemAt(9);

		if (ruleOption != null) {
			maxSets = Amounts.parse(ruleOption.getText());
			
			if (maxSets.isZero()) {
				return null;
			}
		}

		// A bundle needs typeC, or both typeA and typeB; typeA alone, for example, returns null.
		if (typeC.isEmpty() && (typeB.isEmpty() || typeA.isEmpty())) {
			return null;
		}

		int bundles = 0;

		if (skipDiscount == false) {
			// Each pass takes requested full units, from typeA alone if it has enough, otherwise
			// all of typeA's units plus the rest from typeC, then draws needed from typeB and
			// typeC via selectLines. The units stay consumed even on a pass where selectLines
			// finds nothing, which counts no bundle. E.g. requested 2, needed 1, typeA holding 5
			// units and typeB 3: passes one and two count bundles, the third finds 1 unit and an
			// empty typeC and breaks.
			while (true) {
				ArrayList<Slot> slotsForBundle = new ArrayList<Slot>();

				int availableCount = countFullUnits(typeA, rules);
				ArrayList<Slot> taken = null;

				if (availableCount >= requested.intValue()) {
					taken = takeFullUnits(typeA, rules, requested.intValue());
				} else {
					int combined = availableCount
							+ countFullUnits(typeC, rules);

					if (combined >= requested.intValue()) {
						slotsForBundle.addAll(takeFullUnits(typeA, rules,
								availableCount));
						taken = takeFullUnits(typeC, rules,
								requested.intValue() - availableCount);
					} else {
						break;
					}
				}

				slotsForBundle.addAll(taken);

				if (slotsForBundle.size() > 0) {
					if (selectLines(typeB, typeC, needed).size() > 0) {
						bundles++;

						// maxSets caps the count; a value of 3 stops the loop right after the
						// third bundle.
						if (maxSets != null && maxSets.intValue() <= bundles) {
							break;
						}
					}
				}
			}
		} else {
			// Computes the set count arithmetically instead: full sets from typeA capped by
			// maxSets, then extra sets paid entirely from typeC at requested plus needed units
			// each.
			Decimal minAmount = Amounts.copyOf(needed);
			ArrayList<Slot> partialSlots = new ArrayList<Slot>();

			// Both counts are whole units per key, the available amount divided by the item's
			// valueA, summed over keys.
			int totalCount = totalUnits(typeA, rules);
			int extraCount = totalUnits(typeC, rules) + totalCount;

			if (extraCount >= requested.intValue()) {
				// E.g. requested 3, needed 1, typeA 4 units, typeB empty, typeC 6 units: totalSets
				// = 4 / 3 = 1.
				Decimal totalSets = Amounts.fromInt(totalCount)
						.divideAndRemainder(requested)[0];

				if (totalSets.compareTo2(maxSets) > 0) {
					totalSets = Amounts.copyOf(maxSets);
				}

				// Trims typeA to whole sets so leftover units are not consumed; in the example
				// totalCount becomes 3. When totalSets is 0 nothing is trimmed and rem keeps the
				// partial count.
				int maxPartial = totalSets.multiply(requested).intValue();
				if (maxPartial > 0 && totalCount > maxPartial) {
					totalCount = maxPartial;
				}

				// Consumes the typeA units now, so later totalUnits calls on typeA no longer see
				// them.
				partialSlots.addAll(takePartialUnits(typeA, rules, totalCount,
						true));

				// rem is the count of typeA units beyond the last full set; 0 in the example.
				Decimal rem = Amounts.fromInt(totalCount).divideAndRemainder(
						requested)[1];

				// takenB is typeB's raw available amount, not whole units; usedFromB is the reward
				// for the sets so far that typeB cannot cover and typeC must supply: 1 - 0 = 1 in
				// the example, leaving availableC 6 - 1 = 5.
				int takenB = totalQuantity(typeB);
				int usedFromB = totalSets.multiply(needed).intValue()
						- takenB;

				// Each extra set costs requested qualifying units plus needed reward units from
				// typeC, 4 in the example; the first extra set is reduced by rem.
				Decimal nextSetCost = requested.add2(needed);
				int availableC = totalUnits(typeC, rules);

				if (usedFromB > 0) {
					availableC -= usedFromB;
				}

				// Add further sets while the remaining units of typeC can pay for them
				while (true) {
					// In the example: 0 + 5 >= 3 and cost 4 <= 5, so availableC drops to 1 and
					// totalSets becomes 2; the next pass sees 0 + 1 < 3 and breaks.
					if (rem.intValue() + availableC < requested.intValue()
							|| totalSets.compareTo2(maxSets) >= 0) {
						break;
					}

					int costToAdd;

					if (rem.isPositive()) {
						costToAdd = nextSetCost.subtract(rem).intValue();
						rem = Amounts.ZERO;
					} else {
						costToAdd = nextSetCost.intValue();
					}

					if (costToAdd <= availableC) {
						availableC -= costToAdd;
						totalSets = totalSets.add2(Amounts.ONE);
					} else {
						break;
					}
				}

				// typeC is still untouched here, so extraCAvailable is 6 + 3 = 9 in the example,
				// and the reward for all sets is minAmount = 2 * 1 = 2.
				int extraCAvailable = totalUnits(typeC, rules) + totalCount;
				minAmount = totalSets.multiply(needed);

				// finalExtraFromC is the number of typeC units taken as qualifying units: what
				// typeC holds beyond the reward typeB can't pay, capped by the units the sets
				// still need and floored at zero; here min(3, 9 - 3 - 1) = 3.
				int rawExtraNeeded = needed.intValue() - takenB;
				int maxExtraFromC = requested.multiply(totalSets).intValue()
						- totalCount;
				int actualExtraFromC = extraCAvailable - totalCount
						- rawExtraNeeded;

				int finalExtraFromC;
				if (actualExtraFromC < 0) {
					finalExtraFromC = 0;
				} else if (maxExtraFromC < actualExtraFromC) {
					finalExtraFromC = maxExtraFromC;
				} else {
					finalExtraFromC = actualExtraFromC;
				}

				if (finalExtraFromC < 0) {
					finalExtraFromC = 0;
				}

				// The example takes 3 of typeC's 6 units, leaving 3 for the reward draw below.
				partialSlots
						.addAll(takePartialUnits(typeC, rules,
								finalExtraFromC, false));
			}

			// bundles is the summed value of the drawn parts over needed, rounded down:
			// selectLines draws 2 from the 3 typeC units left, giving 2 / 1 = 2 bundles in the
			// example.
			if (partialSlots.size() > 0 && minAmount.isPositive()) {
				ArrayList<Slot> selectedSlots = selectLines(typeB, typeC,
						minAmount);

				if (selectedSlots.size() > 0) {
					Decimal totalValue = Amounts.fromInt(0);

					for (Slot slot : selectedSlots) {
						totalValue = totalValue.add2(slot.value);
					}

					bundles = totalValue.divideAndRemainder(needed)[0]
							.intValue();
				} else {
					bundles = 0;
				}
			} else {
				bundles = 0;
			}
		}

		if (bundles == 0) {
			return null;
		}

		// Only slots that selectLines drew from, those with a positive value, receive discount
		// groups.
		ArrayList<Slot> allSlots = new ArrayList<Slot>();
		allSlots.addAll(collectPositive(typeB));
		allSlots.addAll(collectPositive(typeC));

		ArrayList<DiscountGroup> groups = new ArrayList<DiscountGroup>();
		ArrayList<BasketItem> basicItems = new ArrayList<BasketItem>();

		// offset is the number of qualifying units the counted bundles consume; drawn typeA and
		// typeC amounts beyond it are not reported as basket items.
		Decimal offset = Amounts.fromInt(bundles).multiply(requested);
		Decimal accumulated = Amounts.fromInt(0);

		// Reports each touched typeA slot's drawn amount until offset units are covered,
		// converting amounts to units through step. E.g. offset 4 and step 1: a slot with 3 drawn
		// reports 3, the next with 5 drawn reports (4 - 3) * 1 = 1.
		for (ArrayList<Slot> slotGroup : typeA.values()) {
			for (Slot slot : slotGroup) {
				if (slot.remaining.isZero()) {
					continue;
				}

				Decimal currentAccum = Amounts.fromInt(0);

				Decimal slotQty = slot.remaining.divideAndRemainder(slot.step)[0];

				if (slotQty.add2(accumulated).compareTo2(offset) <= 0) {
					currentAccum = Amounts.copyOf(slot.remaining);
				} else {
					currentAccum = offset.subtract(accumulated).multiply(
							slot.step);

					if (currentAccum.compareTo2(slot.remaining) > 0) {
						currentAccum = Amounts.copyOf(slot.remaining);
					}
				}

				accumulated = accumulated.add2(currentAccum
						.divideAndRemainder(slot.step)[0]);

				basicItems.add(new BasketItem(slot.lineNo, currentAccum, rules
						.isStopProcessing(), slot.uid));
			}
		}

		for (ArrayList<Slot> slotGroup : typeC.values()) {
			for (Slot slot : slotGroup) {
				if (slot.remaining.isZero()) {
					continue;
				}

				Decimal currentQty = Amounts.fromInt(0);

				// For typeC the qualifying part is remaining minus value, since value holds what
				// selectLines drew as reward; it is added to accumulated as a raw amount, not
				// divided by step.
				Decimal diff = slot.remaining.subtract(slot.value);

				if (diff.isPositive() && accumulated.compareTo2(offset) < 0) {
					currentQty = diff.add2(accumulated).compareTo2(offset) > 0 ? offset
							.subtract(accumulated) : Amounts.copyOf(diff);

					accumulated = accumulated.add2(currentQty);

					basicItems.add(new BasketItem(slot.lineNo, currentQty,
							rules.isStopProcessing(), slot.uid));
				}
			}
		}

		// Each drawn slot is discounted down to 0.01 per unit, and the 0.01 per unit left, summed
		// in credit, is moved as one discount onto other lines. E.g. price 5.00 and value 2:
		// discount 4.99 * 2 = 9.98, credit grows by 0.02.
		if (applySplitRules) {
			Decimal discountAmount = Amounts.ZERO;
			Decimal credit = Amounts.ZERO;

			HashSet<Integer> splitLineNos = new HashSet<Integer>();

			for (Slot slot : allSlots) {
				Decimal disc = slot.unitPrice.subtract(Amounts.parse("0.01"))
						.multiply(slot.value);
				Decimal comp = Amounts.parse("0.01").multiply(slot.value);

				discountAmount = discountAmount.add2(disc);
				credit = credit.add2(comp);

				splitLineNos.add(slot.lineNo);
			}

			// Zero when, for example, every typeA line is also a reward line or typeA is empty, so
			// no qualifying line is left to absorb the credit and typeC lines are searched
			// instead.
			if (remainingAmount(typeA, splitLineNos).isZero()) {
				Decimal totalNeeded = Amounts.ZERO;

				for (Slot slot : allSlots) {
					Decimal lineRemaining = Amounts.ZERO;
					Decimal discountAmount2 = slot.unitPrice.subtract(
							Amounts.parse("0.01")).multiply(slot.value);
					Decimal needed2 = Amounts.parse("0.01").multiply(
							slot.value);

					totalNeeded = totalNeeded.add2(needed2);

					DiscountSetting discount = DiscountFactory.create(
							DiscountSetting.DiscountType.VALUE, discountAmount2);

					BasketItem basketItem = new BasketItem(slot.lineNo,
							slot.value, slot.uid, true, rules.isStopProcessing());

					ArrayList<BasketItem> items = new ArrayList<BasketItem>();

					items.add(basketItem);

					DiscountGroup discountGroup = new DiscountGroup(discount,
							items);

					// setBalance applies only with loyalty filtering on and a slot drawn for other
					// than its full quantity, compared at 4 decimals.
					if (slot.value.roundHalfUp(4).compareTo2(
							slot.quantity.roundHalfUp(4)) != 0) {
						if (filterByLoyalty) {
							discountGroup.setBalance(slot.value);
						}
					}

					groups.add(discountGroup);
				}

				// totalNeeded sums the same 0.01 per unit as credit, so it is positive whenever
				// any reward value was drawn.
				if (totalNeeded.isPositive()) {
					ArrayList<BasketItem> subItems = new ArrayList<BasketItem>();
					// Only typeC slots with nothing drawn as reward qualify, smallest quantity
					// first; each is added whole until the summed margin, price minus baseAmount
					// minus 0.01 per unit times quantity, exceeds the credit.
					ArrayList<Slot> candidates2 = new ArrayList<Slot>();

					for (ArrayList<Slot> slotGroup : typeC.values()) {
						for (Slot slot : slotGroup) {
							if (slot.value.isZero()) {
								candidates2.add(slot);
							}
						}
					}

					Collections.sort(candidates2, new ValueComparator());

					Decimal marginSum = Amounts.fromInt(0);

					for (Slot slot : candidates2) {
						if (marginSum.compareTo2(credit) > 0) {
							break;
						}

						if (splitLineNos.contains(slot.lineNo)
								|| slot.value.isZero() == false) {
							continue;
						}

						subItems.add(new BasketItem(slot.lineNo, slot.quantity,
								rules.isStopProcessing(), slot.uid));

						marginSum = marginSum.add2(slot.unitPrice.subtract(slot.baseAmount)
								.subtract(Amounts.parse("0.01"))
								.multiply(slot.quantity));

						if (marginSum.compareTo2(credit) > 0) {
							break;
						}
					}

					// No line can carry the credit, so the discount groups above stand without it
					// and the shared counter records the miss.
					if (subItems.size() == 0) {
						if (keepStats) {
							unmet++;
						}
					}

					if (subItems.size() > 0) {
						DiscountSetting discount = DiscountFactory.create(
								DiscountSetting.DiscountType.VALUE, credit);

						DiscountGroup discountGroup = new DiscountGroup(
								discount, subItems);

						groups.add(discountGroup);
					}
				}
			} else {
				// Some typeA line outside the reward lines keeps discount room, so after the
				// per-slot groups the credit goes to those typeA lines, each at its full quantity.
				for (Slot slot : allSlots) {
					Decimal discValue = slot.unitPrice.subtract(
							Amounts.parse("0.01")).multiply(slot.value);

					DiscountSetting discount = DiscountFactory.create(
							DiscountSetting.DiscountType.VALUE, discValue);

					BasketItem basketItem = new BasketItem(slot.lineNo,
							slot.value, rules.isStopProcessing(), slot.uid);

					ArrayList<BasketItem> items = new ArrayList<BasketItem>();

					items.add(basketItem);

					DiscountGroup discountGroup = new DiscountGroup(discount,
							items);

					if (slot.value.roundHalfUp(4).compareTo2(
							slot.quantity.roundHalfUp(4)) != 0) {
						if (filterByLoyalty) {
							discountGroup.setBalance(slot.value);
						}
					}

					groups.add(discountGroup);
				}

				ArrayList<BasketItem> subItems = new ArrayList<BasketItem>();

				for (ArrayList<Slot> slotGroup : typeA.values()) {
					for (Slot slot : slotGroup) {
						if (splitLineNos.contains(slot.lineNo)) {
							continue;
						}

						subItems.add(new BasketItem(slot.lineNo,
								slot.quantity, rules.isStopProcessing(),
								slot.uid));
					}
				}

				if (subItems.size() > 0) {
					DiscountSetting discount = DiscountFactory.create(
							DiscountSetting.DiscountType.VALUE, credit);

					DiscountGroup discountGroup = new DiscountGroup(discount,
							subItems);

					groups.add(discountGroup);
				} else {
					subItems = new ArrayList<BasketItem>();
					
					ArrayList<Slot> candidates2 = new ArrayList<Slot>();

					for (ArrayList<Slot> slotGroup : typeC.values()) {
						for (Slot slot : slotGroup) {
							candidates2.add(slot);
						}
					}

					Collections.sort(candidates2, new ValueComparator());

					Decimal marginSum = Amounts.fromInt(0);

					for (Slot slot : candidates2) {
						if (marginSum.compareTo2(credit) > 0) {
							break;
						}

						if (splitLineNos.contains(slot.lineNo)
								|| slot.value.isZero() == false) {
							continue;
						}

						subItems.add(new BasketItem(slot.lineNo, slot.quantity,
								rules.isStopProcessing(), slot.uid));

						marginSum = marginSum.add2(slot.unitPrice.subtract(slot.baseAmount)
								.subtract(Amounts.parse("0.01"))
								.multiply(slot.quantity));

						if (marginSum.compareTo2(credit) > 0) {
							break;
						}
					}

					if (subItems.size() == 0) {
						marginSum = Amounts.fromInt(0);

						if (keepStats) {
							unmet++;
						}

						for (Slot slot : candidates2) {
							if (marginSum.compareTo2(credit) > 0) {
								break;
							}

							if (slot.value.compareTo2(slot.quantity) == 0) {
								continue;
							}

							subItems.add(new BasketItem(slot.lineNo,
									slot.quantity, rules.isStopProcessing(),
									slot.uid));

							marginSum = marginSum.add2(slot.unitPrice
									.subtract(slot.baseAmount)
									.subtract(Amounts.parse("0.01"))
									.multiply(slot.quantity));

							if (marginSum.compareTo2(credit) > 0) {
								break;
							}
						}
					}

					if (subItems.size() > 0) {
						DiscountSetting discount = DiscountFactory.create(
								DiscountSetting.DiscountType.VALUE, credit);

						DiscountGroup discountGroup = new DiscountGroup(
								discount, subItems);

						groups.add(discountGroup);
					}
				}
			}
		} else if (type == 0) {
			// A slot drawn for less than its quantity, outside loyalty filtering, gets a fixed
			// amount: unitPrice * valueB / 100 cut to 2 decimals, times value; e.g. 9.99 at 15
			// gives 1.4985, cut to 1.49, times 2 = 2.98. Otherwise the valueB rate itself is
			// applied.
			for (Slot slot : allSlots) {
				DiscountGroup group;

				if (slot.value.compareTo2(slot.quantity) != 0
						&& filterByLoyalty == false) {
					Decimal discountValue = slot.unitPrice
							.multiply(rules.findItemByCode(slot.key).getValueB())
							.divide(Amounts.HUNDRED, 2, Decimal.Rounding.DOWN)
							.multiply(slot.value);

					ArrayList<BasketItem> items = new ArrayList<BasketItem>();

					items.add(new BasketItem(slot.lineNo, slot.value, rules
							.isStopProcessing(), slot.uid));

					DiscountSetting discount = DiscountFactory.create(
							DiscountSetting.DiscountType.VALUE, discountValue);

					group = new DiscountGroup(discount, items);

					if (slot.value.roundHalfUp(4).compareTo2(
							slot.quantity.roundHalfUp(4)) != 0) {
						if (filterByLoyalty) {
							group.setBalance(slot.value);
						}
					}
				} else {
					Decimal rate = rules.findItemByCode(slot.key).getValueB();

					ArrayList<BasketItem> items = new ArrayList<BasketItem>();

					items.add(new BasketItem(slot.lineNo, slot.value, rules
							.isStopProcessing(), slot.uid));

					DiscountSetting discount = DiscountFactory.create(
							DiscountSetting.DiscountType.RATE, rate);

					group = new DiscountGroup(discount, items);

					if (slot.value.roundHalfUp(4).compareTo2(
							slot.quantity.roundHalfUp(4)) != 0) {
						if (filterByLoyalty) {
							group.setBalance(slot.value);
						}
					}
				}

				groups.add(group);
			}
		} else if (type == 1) {
			for (Slot slot : allSlots) {
				// valueB is an amount per drawn unit: valueB 1.50 with value 4 gives 6.00.
				Decimal discValue = rules.findItemByCode(slot.key).getValueB()
						.multiply(slot.value);

				BasketItem basketItem = new BasketItem(slot.lineNo, slot.value,
						rules.isStopProcessing(), slot.uid);

				ArrayList<BasketItem> items = new ArrayList<BasketItem>();
				items.add(basketItem);

				DiscountSetting discount = DiscountFactory.create(
						DiscountSetting.DiscountType.VALUE, discValue);

				DiscountGroup discountGroup = new DiscountGroup(discount, items);

				if (slot.value.roundHalfUp(4).compareTo2(
						slot.quantity.roundHalfUp(4)) != 0) {
					if (filterByLoyalty) {
						discountGroup.setBalance(slot.value);
					}
				}

				groups.add(discountGroup);
			}
		} else if (type == 2) {
			for (Slot slot : allSlots) {
				// The discount brings each drawn unit down to valueB: price 7.50, valueB 4.00 and
				// value 3 give 3.50 * 3 = 10.50.
				Decimal rate = rules.findItemByCode(slot.key).getValueB();

				Decimal discValue = slot.unitPrice.subtract(rate).multiply(
						slot.value);

				BasketItem basketItem = new BasketItem(slot.lineNo, slot.value,
						slot.uid, true, rules.isStopProcessing());

				ArrayList<BasketItem> items = new ArrayList<BasketItem>();
				items.add(basketItem);

				DiscountSetting discount = DiscountFactory.create(
						DiscountSetting.DiscountType.VALUE, discValue);

				DiscountGroup discountGroup = new DiscountGroup(discount, items);

				if (slot.value.roundHalfUp(4).compareTo2(
						slot.quantity.roundHalfUp(4)) != 0) {
					if (filterByLoyalty) {
						discountGroup.setBalance(slot.value);
					}
				}

				groups.add(discountGroup);
			}
		}

		return new Basket(groups, basicItems, bundles, 0);
	}

	/**
	 * Rejects a rule definition and logs why, checking in order a missing or zero discount value
	 * or reduced amount (severe), no lines (warning), and usedCount 1 with quantity limit 0
	 * (severe); the first match decides. allocate does not run this check itself.
	 */
	public static boolean validate(PromoRules rules, AppLogger logger) {
		Level level;
		StringBuilder sb;

		if (rules.getDiscountValue() == null || rules.getDiscountValue().isZero()
				|| rules.getReducedAmount() == null || rules.getReducedAmount().isZero()) {
			level = Level.SEVERE;
			sb = new StringBuilder();
			sb.append("Błędna definicja reguły o id = ").append(rules.getProduct());
		} else if (rules.getLines().size() == 0) {
			level = Level.WARNING;
			sb = new StringBuilder();
			sb.append("Brak zdefiniowanych towarów dla reguły o id: ").append(rules.getProduct());
		} else if (rules.getUsedCount() == 1 && rules.getQuantityLimit() == 0) {
			level = Level.SEVERE;
			sb = new StringBuilder();
			sb.append("Od wersji 7.5.60.0 reguła towary + gratis nie obsługuje rabatów procentowych z kompensacją niezerowej ceny (zmień rodzaju rabatu w definicji reguły). Pominięta zostaje reguła [").append(rules.getProduct()).append("]");
		} else {
			return true;
		}

		logger.log(level, sb.toString());

		return false;
	}

	/**
	 * The rule's valueA becomes the slot's step, the candidate's price its unitPrice and its
	 * maximum its baseAmount; remaining and value start at zero.
	 */
	private static Slot toSlot(Item candidate, Decimal unitPrice) {
		return new Slot(candidate.name, candidate.id, candidate.quantity,
				candidate.price, candidate.uuid, candidate.maximum, unitPrice);
	}

	/**
	 * Sums (unitPrice - 0.01) * quantity over the table's slots whose line number is not in
	 * excluded.
	 */
	private static Decimal remainingAmount(HashMap<String, ArrayList<Slot>> table,
			HashSet<Integer> excluded) {
		Decimal total = Amounts.ZERO;

		for (ArrayList<Slot> slotGroup : table.values()) {
			for (Slot slot : slotGroup) {
				if (excluded.contains(slot.lineNo)) {
					continue;
				}

				total = total.add2(slot.unitPrice.subtract(
						Amounts.parse("0.01")).multiply(slot.quantity));
			}
		}

		return total;
	}

	/**
	 * Slots that selectLines has drawn from, in key order and then list order.
	 */
	private static ArrayList<Slot> collectPositive(HashMap<String, ArrayList<Slot>> table) {
		ArrayList<Slot> result = new ArrayList<Slot>();

		for (ArrayList<Slot> slotGroup : table.values()) {
			for (Slot slot : slotGroup) {
				if (slot.value.isPositive()) {
					result.add(slot);
				}
			}
		}

		return result;
	}

	/**
	 * Counts the whole unit amounts that the keys still hold; e.g. 7 left with unit amount 3 adds
	 * 2.
	 */
	private static int countFullUnits(HashMap<String, ArrayList<Slot>> table,
			PromoRules rules) {
		int result = 0;

		for (Map.Entry<String, ArrayList<Slot>> entry : table.entrySet()) {
			Decimal accumulated = Amounts.ZERO;
			ArrayList<Slot> slots = entry.getValue();
			// Each key's unit amount is its item's valueA; dividing per key means leftovers in
			// different keys never combine into a unit.
			Decimal quantity = rules.findItemByCode(entry.getKey()).getValueA();

			for (Slot slot : slots) {
				accumulated = accumulated.add2(slot.quantity
						.subtract(slot.remaining));
			}

			result += accumulated.divideAndRemainder(quantity)[0].intValue();
		}

		return result;
	}

	/**
	 * Same computation as countFullUnits: available amount per key divided by the item's valueA,
	 * rounded down, summed over keys.
	 */
	private static int totalUnits(HashMap<String, ArrayList<Slot>> table, PromoRules rules) {
		int result = 0;

		for (Map.Entry<String, ArrayList<Slot>> entry : table.entrySet()) {
			Decimal accumulated = Amounts.ZERO;
			ArrayList<Slot> slots = entry.getValue();
			Decimal quantity = rules.findItemByCode(entry.getKey()).getValueA();

			for (Slot slot : slots) {
				accumulated = accumulated.add2(slot.quantity
						.subtract(slot.remaining));
			}

			result += accumulated.divideAndRemainder(quantity)[0].intValue();
		}

		return result;
	}

	/**
	 * Raw available amount across all keys, not divided into units, truncated by intValue.
	 */
	private static int totalQuantity(HashMap<String, ArrayList<Slot>> table) {
		Decimal accumulated = Amounts.ZERO;

		for (Map.Entry<String, ArrayList<Slot>> entry : table.entrySet()) {
			ArrayList<Slot> slots = entry.getValue();

			for (Slot slot : slots) {
				accumulated = accumulated.add2(slot.quantity
						.subtract(slot.remaining));
			}
		}

		return accumulated.intValue();
	}

	/**
	 * Draws up to totalNeeded full units from the table, visiting keys from last inserted to
	 * first. A key gives a unit each time its drawn-so-far total reaches the item's unit amount;
	 * source slots are mutated and the drawn portions are returned as copies.
	 */
	private static ArrayList<Slot> takeFullUnits(HashMap<String, ArrayList<Slot>> table,
			PromoRules rules, int totalNeeded) {
		ArrayList<Slot> result = new ArrayList<Slot>();
		List<String> keys = new ArrayList<String>();

		for (Map.Entry<String, ArrayList<Slot>> entry : table.entrySet()) {
			keys.add(entry.getKey());
		}

		int taken = 0;

		for (int i = keys.size() - 1; i >= 0; i--) {
			String key = keys.get(i);
			ArrayList<Slot> slots = table.get(key);
			Decimal accumulated = Amounts.ZERO;

			for (Slot slot : slots) {
				accumulated = accumulated.add2(slot.quantity
						.subtract(slot.remaining));
			}

			Decimal quantity = rules.findItemByCode(key).getValueA();

			// A key holding less than one unit is skipped; amounts from different keys are never
			// combined into a unit.
			if (accumulated.compareTo2(quantity) >= 0) {
				for (Slot slot : slots) {
					if (slot.quantity.compareTo2(slot.remaining) == 0) {
						continue;
					}

					Slot part = slot.copy();

					Decimal available = slot.quantity.subtract(slot.remaining);

					if (available.compareTo2(quantity) >= 0) {
						slot.remaining = slot.remaining.add2(quantity);
						quantity = Amounts.ZERO;
						part.remaining = quantity;
					} else {
						slot.remaining = slot.remaining.add2(available);
						quantity = quantity.subtract(available);
						part.remaining = available;
					}

					result.add(part);

					if (quantity.isZero()) {
						break;
					}
				}

				taken++;

				// If totalNeeded can't be met, every full unit is drawn and the shorter list is
				// returned.
				if (taken == totalNeeded) {
					return result;
				}

				// The same key is visited again, so it gives as many units as it holds.
				i++;
			}
		}

		return result;
	}

	/**
	 * Draws totalSets whole units key by key from the last inserted, taking as many as each key
	 * holds at once; e.g. totalSets 5 with keys holding 3 and 4 units takes 4 from the last key
	 * and 1 from the first. Each touched key's slot list is re-sorted in place, largest quantity
	 * first, which changes the order later loops over the table see. Every not yet exhausted slot
	 * of a touched key yields a copy, even after the amount is met.
	 */
	private static ArrayList<Slot> takePartialUnits(LinkedHashMap<String, ArrayList<Slot>> table,
			PromoRules rules, int totalSets, boolean requireFull) {
		ArrayList<Slot> result = new ArrayList<Slot>();
		List<String> keys = new ArrayList<String>();

		for (Map.Entry<String, ArrayList<Slot>> entry : table.entrySet()) {
			keys.add(entry.getKey());
		}

		int processed = 0;

		for (int i = keys.size() - 1; i >= 0; i--) {
			String key = keys.get(i);
			ArrayList<Slot> slots = table.get(key);

			Decimal accumulated = Amounts.ZERO;

			for (Slot slot : slots) {
				accumulated = accumulated.add2(slot.quantity
						.subtract(slot.remaining));
			}

			Decimal quantity = rules.findItemByCode(key).getValueA();

			Decimal divided = accumulated.divideAndRemainder(quantity)[0];
			int count = divided.intValue();

			if (count == 0) {
				continue;
			}

			if (processed + count >= totalSets) {
				count = totalSets - processed;
				processed += count;
			} else {
				processed += count;
			}

			// Amount to draw from this key: units times the item's valueA.
			Decimal alreadyTaken = Amounts.fromInt(count).multiply(quantity);

			Collections.sort(slots, new QuantityComparator());

			for (Slot slot : slots) {
				if (slot.quantity.compareTo2(slot.remaining) == 0) {
					continue;
				}

				Slot part = slot.copy();

				Decimal available = slot.quantity.subtract(slot.remaining);

				if (available.compareTo2(alreadyTaken) >= 0) {
					slot.remaining = slot.remaining.add2(alreadyTaken);
					alreadyTaken = Amounts.ZERO;
					part.remaining = Amounts.ZERO;
				} else {
					alreadyTaken = alreadyTaken.subtract(available);
					slot.remaining = slot.quantity;
					part.remaining = slot.remaining;
				}

				result.add(part);
			}

			if (processed >= totalSets) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Draws targetAmount from the slots of both tables, cheapest unitPrice first; the sorts are
	 * stable, so equal prices keep the ValueComparator order of quantity, then line. A first pass
	 * looks for a single slot whose available amount equals what is still needed and uses only it;
	 * otherwise the second pass draws greedily. If the tables hold less than the target, the
	 * partial draws are still returned and stay applied.
	 */
	private static ArrayList<Slot> selectLines(HashMap<String, ArrayList<Slot>> table,
			HashMap<String, ArrayList<Slot>> table2, Decimal targetAmount) {
		ArrayList<Slot> result = new ArrayList<Slot>();
		ArrayList<Slot> candidates = new ArrayList<Slot>();

		for (ArrayList<Slot> slots : table.values()) {
			candidates.addAll(slots);
		}

		for (ArrayList<Slot> slots : table2.values()) {
			candidates.addAll(slots);
		}

		Collections.sort(candidates, new ValueComparator());
		Collections.sort(candidates, new FactorComparator());

		Decimal remaining = Amounts.copyOf(targetAmount);

		// E.g. target 5 with 3 available at 1.00 and 5 available at 2.00: this pass picks the 2.00
		// slot alone, not the cheaper one.
		for (Slot slot : candidates) {
			if (slot.quantity.compareTo2(slot.remaining) == 0) {
				continue;
			}

			Slot part = slot.copy();

			Decimal available = slot.quantity.subtract(slot.remaining);

			if (available.compareTo2(remaining) == 0) {
				slot.remaining = slot.remaining.add2(remaining);
				slot.value = slot.value.add2(remaining);
				remaining = Amounts.ZERO;

				part.remaining = slot.remaining;
				part.value = slot.value;

				result.add(part);
			}

			if (remaining.isZero()) {
				return result;
			}
		}

		for (Slot slot : candidates) {
			if (slot.quantity.compareTo2(slot.remaining) == 0) {
				continue;
			}

			Slot part = slot.copy();

			Decimal available = slot.quantity.subtract(slot.remaining);

			if (available.compareTo2(remaining) >= 0) {
				slot.remaining = slot.remaining.add2(remaining);
				slot.value = slot.value.add2(remaining);
				remaining = Amounts.ZERO;

				// The copy's value is the slot's cumulative value after this draw, except for a
				// short draw, where it is just the amount drawn; buildResult sums these values to
				// count bundles.
				part.remaining = slot.remaining;
				part.value = slot.value;
			} else {
				remaining = remaining.subtract(available);
				slot.remaining = slot.quantity;
				slot.value = slot.value.add2(available);

				part.remaining = available;
				part.value = available;
			}

			result.add(part);

			if (remaining.isZero()) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Orders items by ascending price.
	 */
	private static class CandidateComparator implements Comparator<Item> {
		@Override
		public int compare(Item a, Item b) {
			return a.price.compareTo2(b.price);
		}
	}

	/**
	 * Orders slots by descending quantity, ties by descending line number, because the operands
	 * are swapped.
	 */
	private static class QuantityComparator implements Comparator<Slot> {
		@Override
		public int compare(Slot a, Slot b) {
			Decimal decimalA;
			Decimal decimalB;

			// Compare quantities first
			decimalA = b.quantity;
			decimalB = a.quantity;

			// If quantities are equal, compare original positions
			if (decimalA.compareTo2(decimalB) == 0) {
				decimalA = Amounts.fromInt(b.lineNo);
				decimalB = Amounts.fromInt(a.lineNo);
			}

			return decimalA.compareTo2(decimalB);
		}
	}

	/**
	 * Orders slots by ascending quantity, ties by ascending line number.
	 */
	private static class ValueComparator implements Comparator<Slot> {
		@Override
		public int compare(Slot a, Slot b) {
			Decimal decimalA;
			Decimal decimalB;

			// Compare quantities first
			decimalA = a.quantity;
			decimalB = b.quantity;

			// If quantities are equal, compare original positions
			if (decimalA.compareTo2(decimalB) == 0) {
				decimalA = Amounts.fromInt(a.lineNo);
				decimalB = Amounts.fromInt(b.lineNo);
			}

			return decimalA.compareTo2(decimalB);
		}
	}

	/**
	 * Orders slots by ascending unitPrice; as Collections.sort is stable, an earlier sort's order
	 * survives among equal prices.
	 */
	private static class FactorComparator implements Comparator<Slot> {
		@Override
		public int compare(Slot a, Slot b) {
			return a.unitPrice.compareTo2(b.unitPrice);
		}
	}

	/**
	 * One candidate's share of a rule line, with its draw state.
	 */
	private static class Slot {
		/**
		 * Source line number; matched against the reward lines and used as the BasketItem line.
		 */
		int lineNo = 0;
		/**
		 * Candidate name, used as the key for rules.findItemByCode.
		 */
		String key = "";

		Decimal quantity = Amounts.ZERO;
		/**
		 * Amount already drawn by any helper; quantity - remaining is what is still available, and
		 * remaining equal to quantity marks the slot exhausted.
		 */
		Decimal remaining = Amounts.ZERO;
		/**
		 * Part of the drawn amount that selectLines took as reward.
		 */
		Decimal value = Amounts.ZERO;
		Decimal unitPrice = Amounts.ZERO;
		UUID uid;
		/**
		 * Taken from the candidate's maximum; read only in the margin sums of the compensation
		 * path.
		 */
		Decimal baseAmount = Amounts.ZERO;
		/**
		 * Amount per unit; forced to 1 when null or not positive.
		 */
		Decimal step = Amounts.ONE;

		public Slot() {
		}

		public Slot(String key, int lineNo, Decimal quantity, Decimal unitPrice,
				UUID uid, Decimal factor, Decimal unitAmount) {
			this.key = key;
			this.lineNo = lineNo;
			this.quantity = quantity;
			this.unitPrice = unitPrice;
			this.uid = uid;
			this.baseAmount = factor;
			this.step = unitAmount;

			if (this.step == null || !this.step.isPositive()) {
				this.step = Amounts.fromInt(1);
			}
		}

		/**
		 * The copy keeps key, quantity, unitPrice and step only; lineNo, uid and baseAmount keep
		 * their defaults, and value and remaining start at zero for the caller to set.
		 */
		public Slot copy() {
			Slot clone = new Slot();
			clone.key = new String(this.key);
			clone.quantity = Amounts.copyOf(this.quantity);
			clone.value = clone.remaining = Amounts.ZERO;
			clone.unitPrice = Amounts.copyOf(this.unitPrice);
			clone.step = Amounts.copyOf(this.step);
			return clone;
		}
	}
}
