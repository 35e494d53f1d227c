/*
 * Computes a set-based loyalty discount for a ticket. Items matching the rule's lines are split
 * into candidate sets of discount-value units. Each set's units are counted through per-item
 * credits, and once a set is complete a budget of discounted units is spread over the leftover
 * quantities. Completed sets become offer groups, which are priced per record and turned into a
 * Basket by buildResult. The static step lists are shared across calls: computeDiscount appends
 * accepted steps to pendingSteps, buildResult reads them, and calculate then moves them into
 * committedSteps, which canApply consults so later rules cannot reuse quantities already consumed.
 */
package allocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.loyalty.SplitRule;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.ItemPriceMap;
import app.session2.Rate;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import discount.ReceiptTypes;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

public class DiscountCalculator {
	/**
	 * Steps from earlier calculate calls; nothing in this class clears it, so quantities consumed
	 * by one rule keep limiting canApply for every later rule.
	 */
	public static List<Consumption> committedSteps = new ArrayList<Consumption>();
	/**
	 * Steps accepted by the current computeDiscount call; buildResult builds basket items from its
	 * reserved entries, and calculate then empties it into committedSteps.
	 */
	public static List<Consumption> pendingSteps = new ArrayList<Consumption>();

	/**
	 * Closes the current set once accumulated has reached targetValue and at least one record
	 * received the discount. It snapshots source and target into a new OfferGroup, moves the
	 * pending steps into steps, clears all three working lists and returns true; otherwise it
	 * changes nothing and returns false. The copies are needed because the caller keeps reusing
	 * the same source and target lists.
	 */
	public static boolean flushGroup(Decimal targetValue, Decimal accumulated, List<Consumption> pending,
			List<Item> source, List<Item> target, List<OfferGroup> bundles, List<Consumption> steps) {
		if ((accumulated.compareTo2(targetValue) >= 0) && target.size() > 0) {
			final List<Item> sourceCopy = new ArrayList<Item>();
			sourceCopy.addAll(source);
			final List<Item> targetCopy = new ArrayList<Item>();
			targetCopy.addAll(target);
			bundles.add(new OfferGroup(sourceCopy, targetCopy));
			steps.addAll(pending);
			pending.clear();
			source.clear();
			target.clear();
			return true;
		}
		return false;
	}

	/**
	 * Merges amount into every step with the same group and reserved flag that has not yet reached
	 * cap, clamping each at cap; e.g. a step at 0.5 with cap 1 and amount 0.75 becomes 1. A new
	 * step is appended only when no such step exists, so a step already at cap leads to a fresh
	 * step.
	 */
	public static void addStep(List<Consumption> steps, Decimal amount, int group, Decimal cap, boolean reserved,
			Decimal threshold) {
		boolean matched = false;
		for (Consumption step : steps) {
			if (step.reserved == reserved && step.getGroup() == group
					&& step.getAmount().compareTo2(cap) != 0) {
				step.setAmount(step.getAmount().add2(amount).compareTo2(cap) >= 0 ? cap : step.getAmount().add2(amount));
				matched = true;
			}
		}
		if (!matched) {
			steps.add(new Consumption(group, amount, reserved));
		}
	}

	/**
	 * Keys each split rule by its line name when the rule is eligible, otherwise by its product
	 * name, so item names from ItemAllocator must use the same key. The pending-to-committed move
	 * runs even when computeDiscount returns null.
	 */
	public static Basket calculate(PromoRules promotRule, LoyaltyTicket ticket, boolean canPartition,
			ItemPriceMap priceList, AppLogger logger) {
		final HashMap<String, SplitRule> itemsMap = new HashMap<String, SplitRule>();
		for (final SplitRule line : promotRule.getLines()) {
			itemsMap.put(promotRule.isEligible() ? line.getName() : line.getProduct().getName(), line);
		}
		final ArrayList<Item> items = ItemAllocator.createItemsByMap(promotRule, ticket, priceList, promotRule.isEligible(), itemsMap);
		final Basket result = computeDiscount(promotRule, ticket, ticket.getPaymentProvider(), itemsMap, items);
		committedSteps.addAll(pendingSteps);
		pendingSteps.clear();
		return result;
	}

	/**
	 * Returns null when no group is left, when a non-para rule needs more groups than exist, or
	 * when no record ends up with a discount.
	 */
	private static Basket computeDiscount(PromoRules ruleConfig, LoyaltyTicket ticket, ReceiptTypes.RoundingStrategy rounding,
			HashMap<String, SplitRule> itemMap, ArrayList<Item> records) {

		// Status 1 selects para mode, where sets may repeat one item and the per-set cap limits
		// the total captured across all groups.
		final boolean paraMode = ruleConfig.getStatus() == 1;
		final Decimal softTarget = ruleConfig.getDiscountValue();
		final Decimal grossLimit = ruleConfig.getReducedAmount();
		final int settings;

		// Option 9 serves both as an integer setting passed to the Basket and as a decimal cap on
		// units per set; its text must parse as an int here, or Integer.parseInt throws
		// NumberFormatException.
		if ((ruleConfig.getItemAt(9) != null) && (ruleConfig.getItemAt(9).getText().length() > 0)) {
			settings = Integer.parseInt(ruleConfig.getItemAt(9).getText());
		} else {
			settings = 0;
		}

		// Discounted units per completed set, e.g. discount value 3 and reduced amount 1 give 2;
		// intValue truncates fractions.
		final int targetValue = softTarget.intValue() - grossLimit.intValue();
		final RecordIndex index = new RecordIndex(rounding, records, ticket.getLineCount());
		final RuleOption quantityOption = ruleConfig.getItemAt(9);
		Decimal maxUnitsPerSet;
		if (quantityOption != null) {
			maxUnitsPerSet = Amounts.parse(quantityOption.getText());
		} else {
			maxUnitsPerSet = null;
		}
		final LinkedHashMap<String, AmountStep> itemsPlan = new LinkedHashMap<String, AmountStep>();
		final HashSet<String> exhausted = new HashSet<String>();
		Decimal paraCapture = Amounts.ZERO;
		final List<Batch> groups = index.sortedGroups();
		for (final Batch itemsList : groups) {
			// The first item names the whole batch and selects its split rule, whose valueA is the
			// quantity that makes one counted unit.
			final String itemId = itemsList.getItems().get(0).name;
			final Decimal rate = Amounts.copyOf(itemMap.get(itemId).getValueA());
			// Converts quantity to units, e.g. 3 pieces at rate 0.5 give 6 units.
			Decimal amount = itemsList.totalQuantity().divideHalfUp(rate, 8);
			if (maxUnitsPerSet != null) {
				if (!paraMode) {
					if (amount.compareTo2(maxUnitsPerSet) > 0) {
						amount = maxUnitsPerSet;
					}
				} else {
					// The para cap is shared: with cap 2 and discount value 3 the limit is 6, so
					// groups of 4 and 5 units keep 4 and 2, and the next group gets 0.
					final Decimal limit = maxUnitsPerSet.multiply(softTarget);
					if (paraCapture.add2(amount).compareTo2(limit) > 0) {
						amount = limit.subtract(paraCapture);
					}
					paraCapture = paraCapture.add2(amount);
				}
			}
			// A zero amount ends the loop, so groups after the cap is used up never enter the
			// plan, though they stay in index.groups.
			if (amount.isZero()) {
				break;
			}
			// The plan stores the capped units converted back to quantity, with the rate as the
			// step used to consume it.
			itemsPlan.put(itemId, new AmountStep(Amounts.copyOf(amount.multiply(rate)), rate));
		}
		for (final String s : exhausted) {
			index.groups.remove(s);
		}
		if (index.groups.size() == 0) {
			return null;
		}
		// Non-para sets need discount-value entries, so having fewer groups than the discount
		// value yields no discount.
		if (!paraMode && softTarget.compareTo2(Amounts.fromInt(index.getGroups().size())) > 0) {
			return null;
		}
		final ArrayList<ItemSet> baskets = new ArrayList<ItemSet>();
		ItemSet lastValidBasket;
		if (!paraMode) {
			// Each pass fills one candidate set from the plan in insertion order. Passes repeat
			// while the last set was full, and the final partial set is kept too. Example with
			// discount value 2, A at 2 and B at 1: pass one gives [A, B] and drops B; pass two
			// gives [A], drops A and ends.
			do {
				lastValidBasket = new ItemSet();
				final HashSet<String> basketItemsToRemove = new HashSet<String>();
				for (final Map.Entry<String, AmountStep> entry : itemsPlan.entrySet()) {
					final Decimal rate = Amounts.copyOf(itemMap.get(entry.getKey()).getValueA());
					// Items whose rate exceeds 1 add rate.intValue() ids at once, each lowering
					// the plan by 1, and are dropped once less than one rate remains.
					if (rate.compareTo2(Amounts.ONE) > 0) {
						if (Amounts.copyOf(entry.getValue().getAmount()).compareTo2(rate) < 0) {
							basketItemsToRemove.add(entry.getKey());
							continue;
						}
						final int maxToAdd = rate.intValue();
						for (int i = 0; i < maxToAdd; i++) {
							lastValidBasket.ids.add(entry.getKey());
							final Decimal newAmount = entry.getValue().getAmount().subtract(Amounts.ONE);
							if (newAmount.isZero()) {
								basketItemsToRemove.add(entry.getKey());
							}
							entry.setValue(new AmountStep(newAmount, rate));
							if (lastValidBasket.ids.size() == softTarget.intValue()) {
								baskets.add(lastValidBasket);
							}
						}
						continue;
					}
					lastValidBasket.ids.add(entry.getKey());
					// Fractional rates consume one rate-sized step per id; a rate of exactly 1
					// consumes 1.
					final Decimal newAmount = (rate.compareTo2(Amounts.ONE) < 0) ? entry.getValue().getAmount().subtract(rate)
							: entry.getValue().getAmount().subtract(Amounts.ONE);
					if (!newAmount.isPositive()) {
						basketItemsToRemove.add(entry.getKey());
					}
					entry.setValue(new AmountStep(newAmount, rate));
					if (lastValidBasket.ids.size() == softTarget.intValue()) {
						baskets.add(lastValidBasket);
						break;
					}
				}
				// Removal waits until the pass ends because removing from itemsPlan while
				// iterating its entry set would throw ConcurrentModificationException, whereas
				// setValue during iteration is allowed.
				for (final String remove : basketItemsToRemove) {
					itemsPlan.remove(remove);
				}
			} while (lastValidBasket.ids.size() >= softTarget.intValue());
			if (lastValidBasket.ids.size() > 0) {
				baskets.add(lastValidBasket);
			}
		} else {
			// Para mode walks the plan once, emitting one id per unit or fractional step and
			// starting a new set every discount-value ids; e.g. A at 3 with discount value 2 gives
			// [A, A] and [A]. The plan itself is not decremented.
			lastValidBasket = new ItemSet();
			for (final Map.Entry<String, AmountStep> entry : itemsPlan.entrySet()) {
				Decimal amount = entry.getValue().getAmount();
				while (amount.isPositive()) {
					lastValidBasket.ids.add(entry.getKey());
					amount = entry.getValue().getStep().compareTo2(Amounts.ONE) < 0
							? amount.subtract(entry.getValue().getStep()) : amount.subtract(Amounts.ONE);
					if (lastValidBasket.ids.size() == softTarget.intValue()) {
						baskets.add(lastValidBasket);
						lastValidBasket = new ItemSet();
					}
				}
			}
			if (lastValidBasket.ids.size() > 0) {
				baskets.add(lastValidBasket);
			}
		}

		// Per-set working state: sum counts discounted units and budget the units still to hand
		// out. Queue holds the set's steps, sources the counted records and distribution copies of
		// the discounted records. Credits hold each item's fractional progress toward a whole
		// counted unit, and collected the whole units counted so far.
		Decimal sum = Amounts.ZERO;
		Decimal budget = Amounts.fromInt(targetValue);
		final List<Consumption> queue = new ArrayList<Consumption>();
		final List<OfferGroup> offers = new ArrayList<OfferGroup>();
		final List<Item> sources = new ArrayList<Item>();
		final List<Item> distribution = new ArrayList<Item>();
		final HashMap<String, AmountStep> credits = new HashMap<String, AmountStep>();
		final List<Item> sortedRecords = index.sortedRecords();
		final List<Consumption> acceptedStep = new ArrayList<Consumption>();
		int survived = 0;
		Decimal collected = sum;
		for (final ItemSet validBasket : baskets) {
			for (final String item : validBasket.ids) {
				final Decimal rate = Amounts.copyOf(itemMap.get(item).getValueA());
				// One id claims one piece, or a rate-sized fraction when the rate is below 1.
				Decimal maxQty = Amounts.fromInt(1);
				if (rate.compareTo2(Amounts.ONE) < 0) {
					maxQty = rate;
				}

				final ArrayList<Item> eligible = index.getRecords(item, maxQty);
				Decimal availableQty = Amounts.fromInt(0);

				for (Item r : eligible) {
					availableQty = availableQty.add2(r.quantity.subtract(r.allocated));

				}
				// Records are touched only when together they can cover the claim; otherwise the
				// id is skipped without allocating anything.
				if (availableQty.compareTo2(maxQty) >= 0) {
					for (Item r : eligible) {
						Decimal toAllocate;
						// Each record takes the smaller of the claim and its free quantity, and
						// its allocated field is raised before canApply is checked.
						if (r.quantity.subtract(r.allocated).compareTo2(maxQty) >= 0) {
							toAllocate = maxQty;
							// Adds to the allocated quantity.
							r.allocated = r.allocated.add2(maxQty);
						} else {
							toAllocate = r.quantity.subtract(r.allocated);
							r.allocated = r.quantity;
						}

						// canApply sees the set's queue plus the pending and committed steps. No
						// more units are counted once sum has reached the per-set budget.
						if (canApply(r, queue, false) && sum.intValue()< targetValue) {
							sources.add(r);
							final Decimal prev = credits.get(r.name) != null ? credits.get(r.name).getAmount()
									: Amounts.fromInt(0);
							maxQty = maxQty.subtract(toAllocate);
							// Credits accumulate toAllocate / rate, and reaching 1 after rounding
							// to one decimal counts a whole unit. For example, rate 2 needs two
							// pieces (0.5 + 0.5), while rate 0.5 counts 0.5 piece at once. Because
							// of the rounding, 0.95 already counts and leaves -0.05 carried
							// forward.
							Decimal sumStep = prev.add2(toAllocate.divideHalfUp(rate, 8));
							Decimal rounded = Amounts.copyOf(sumStep.roundHalfUp(1));
							if(rounded.compareTo2(Amounts.ONE) >= 0) {
								sumStep = sumStep.subtract(Amounts.ONE);
								collected = collected.add2(Amounts.ONE);
							}
							credits.put(r.name, new AmountStep(sumStep, rate));

							addStep(queue, toAllocate, r.getId(), r.getQuantity(), true, collected);

							// a full set is collected: spread the remaining budget over the leftover quantities
							if (softTarget.roundHalfUp(3).compareTo2(collected.roundHalfUp(3)) == 0) {

								// Totals free quantity per item name across all records, since one
								// name can span several records.
								HashMap<String, Decimal>remainingQtyPerItem = new HashMap<>();
								for (Item item2 : sortedRecords) {

									Decimal remaining = item2.quantity.subtract(item2.allocated);
									if(remainingQtyPerItem.containsKey(item2.name)) {
										remaining = remaining.add2(remainingQtyPerItem.get(item2.name));
									}

									remainingQtyPerItem.put(item2.name, remaining);

								}

									// Rounds each credited name's free quantity down to whole
									// steps, e.g. 1.3 gives 1.0 at step 0.5 and 1 at step 1; names
									// without a credit get no entry. it.remove() empties the
									// temporary map as it goes.
									Iterator<Map.Entry<String, Decimal>> it = remainingQtyPerItem.entrySet().iterator();
									HashMap<String, Decimal> availableForGroup = new HashMap<>();
									while(it.hasNext()) {
										Map.Entry<String, Decimal> entry = it.next();
										Decimal[] stepRatio;
										if(credits.containsKey(entry.getKey())) {
											if(credits.get(entry.getKey()).getStep().compareTo2(Amounts.ONE) < 0) {
												Decimal step = credits.get(entry.getKey()).getStep();
												stepRatio = entry.getValue().divideAndRemainder(step);
												availableForGroup.put(entry.getKey(), stepRatio[0].multiply(step));
											}else {
												stepRatio = entry.getValue().divideAndRemainder(Amounts.ONE);
												availableForGroup.put(entry.getKey(), stepRatio[0]);
											}
										}


										it.remove();
									}


									// Spends the budget over credited records in sorted order,
									// stopping once the budget rounds to zero.
									for(Item item2 : sortedRecords) {
										if(budget.roundHalfUp(3).isZero()) break;
										if(!credits.containsKey(item2.name)) continue;
										Decimal maxAllowed;
										Item copy;
										if(item2.quantity.subtract(item2.allocated).isPositive()) {
											maxAllowed = credits.get(item2.name).getStep();
											Decimal calculatedAmount = item2.quantity.subtract(item2.allocated);
											if(calculatedAmount.compareTo2(availableForGroup.get(item2.name)) > 0) {
												calculatedAmount = availableForGroup.get(item2.name);
											}
											// Fractional steps are converted to units before the
											// comparison, because the budget is counted in units.
											if(!calculatedAmount.isPositive()) continue;
											if(maxAllowed.compareTo2(Amounts.ONE) < 0) {
												calculatedAmount = calculatedAmount.divideHalfUp(maxAllowed, 8);
											}

											Decimal assignedToItem = Amounts.fromInt(0);
											// The copy's allocated field holds only the quantity
											// discounted in this set, while the original's keeps
											// growing.
											copy = item2.copy();
											// Example: budget 2, step 0.5 and 1.5 free give 3
											// units, so the budget limits the allocation to 1.0
											// piece, after which budget is 0 and sum is 2.
											if(calculatedAmount.compareTo2(budget) >= 0 ) {

												if(maxAllowed.compareTo2(Amounts.ONE) < 0) {
													copy.allocated = Amounts.copyOf(budget.multiply(maxAllowed));
													calculatedAmount = budget.multiply(maxAllowed);

													item2.allocated = item2.allocated.add2(budget.multiply(maxAllowed));
												}else {
													copy.allocated = Amounts.copyOf(budget);
													calculatedAmount = budget;

													item2.allocated = item2.allocated.add2(budget);
												}

											}else {
												if(maxAllowed.compareTo2(Amounts.ONE) < 0) {
													calculatedAmount = calculatedAmount.multiply(maxAllowed);
												}
												copy.allocated = Amounts.copyOf(calculatedAmount);
												item2.allocated = item2.allocated.add2(calculatedAmount);

											}

											distribution.add(copy);

											if(maxAllowed.compareTo2(Amounts.ONE) < 0) {
												budget = budget.subtract(calculatedAmount.divideHalfUp(maxAllowed, 8 ));
												sum = sum.add2(calculatedAmount.divideHalfUp(maxAllowed, 8));
											}else {
												budget = budget.subtract(calculatedAmount);
												sum = sum.add2(calculatedAmount);

											}



											//Aktualizacja

											availableForGroup.put(item2.name, availableForGroup.get(item2.name).subtract(calculatedAmount));


											// Distributed quantities are logged as non-reserved
											// steps, which canApply counts only when fixedValue is
											// true and buildResult skips.
											addStep(queue, item2.getAllocated(), item2.getId(), calculatedAmount, false, Amounts.ZERO);
										}



									}


							}
							// A set closes once sum reaches the per-set budget and collected
							// reaches the discount value; all counters then reset for the next
							// set.
							if (sum.intValue() == targetValue) {
								if (flushGroup(softTarget, collected, queue, sources, distribution, offers, acceptedStep)) {
									sum = Amounts.ZERO;
									budget = Amounts.fromInt(targetValue);
									survived++;
									collected = sum;

								}

							}
						}
					}
				}
			}
		}
		// Only steps of closed sets become pending; steps of an unfinished set stay in the local
		// queue and are dropped.
		pendingSteps.addAll(acceptedStep);
		// Groups offers by target record id. A group is appended to a record's list unless that
		// record already has a list and the group was already appended for some record.
		final HashMap<Integer, List<OfferGroup>> result = new HashMap<Integer, List<OfferGroup>>();
		final List<OfferGroup> uniques = new ArrayList<OfferGroup>();
		for (final OfferGroup group : offers) {
			for (final Item itemx : group.targetItems) {
				final List<OfferGroup> bundles = new ArrayList<OfferGroup>();
				boolean unique = false;
				if (result.containsKey(itemx.id)) {
					bundles.addAll(result.get(itemx.id));
					for (final OfferGroup uniqueGroup : uniques) {
						if (group == uniqueGroup) {
							unique = true;
						}
					}
				}
				if (!unique) {
					uniques.add(group);
					bundles.add(group);
				}
				result.put(itemx.id, bundles);
			}
		}
		final List<Range> summaries = new ArrayList<Range>();
		final List<Spec> details = new ArrayList<Spec>();
		final String codes = ruleConfig.getDescription() != null ? ruleConfig.getDescription() : "";
		for (final Map.Entry<Integer, List<OfferGroup>> pairs : result.entrySet()) {
			final Integer value = pairs.getKey();
			// The record's valueB drives the amount: limit 1 multiplies it by the allocated
			// quantity, and limit 2 multiplies the allocated quantity by findToken minus valueB.
			// Both subtotals are rounded to 2 decimals.
			final Decimal upper = Amounts.copyOf(itemMap.get(index.findText(value)).getValueB());
			final List<OfferGroup> groupList = pairs.getValue();
			Decimal subtotal = Amounts.ZERO;
			Decimal allocated = Amounts.ZERO;
			boolean aggregate = false;
			for (final OfferGroup groupShared : groupList) {
				for (final Item recordItem : groupShared.targetItems) {
					if (recordItem.id == value) {
						Decimal amount = Amounts.ZERO;
						if (ruleConfig.getQuantityLimit() == 1) {
							amount = recordItem.allocated.multiply(upper);
							subtotal = subtotal.add2(amount);
							aggregate = true;
						} else if (ruleConfig.getQuantityLimit() == 2) {
							amount = recordItem.allocated.multiply(index.findToken(pairs.getKey()).subtract(upper));
							subtotal = subtotal.add2(amount);
							aggregate = true;
						}
						allocated = allocated.add2(recordItem.allocated);
					}
				}
			}
			if (ruleConfig.getQuantityLimit() == 2 || ruleConfig.getQuantityLimit() == 1) {
				subtotal = subtotal.roundHalfUp(2);
			}
			final Decimal cross = index.findHandle(value);
			boolean individual = false;
			// With limit 0, a record whose offer-group count equals its findHandle value gets a
			// separate rate line; otherwise its discount comes from ReceiptTypes.calculateDiscount
			// with a 0.01 step. Any other limit emits nothing for the record.
			if (ruleConfig.getQuantityLimit() == 0) {
				if (Amounts.fromInt(groupList.size()).compareTo2(cross) == 0) {
					individual = true;
				} else {
					subtotal = ReceiptTypes.calculateDiscount(upper, index.findToken(value), Amounts.parse("0.01"), allocated,
							ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE).getDiscount();
					aggregate = true;
				}
			}
			if (individual) {
				final DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, upper);
				final ReceiptLine line = ReceiptLineFactory.createLineWithCode(ruleConfig.getProduct(), upper, setting, codes,
						LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_Rabat_na_najtansze,
						ruleConfig.isStopProcessing());
				details.add(new Spec(value.intValue(), line, cross));
				continue;
			}
			// The subtotal is spread over a single position built from the record, and the first
			// Sample of the result is kept.
			if (aggregate) {
				final ArrayList<PositionData> promotParts = new ArrayList<PositionData>();
				final Item record = index.findRecord(value);
				final PositionData promotPart = new PositionData(record.quantity, record.price, record.rate, record.minimum,
						record.maximum, value.intValue(), record.uuid, ruleConfig.isStopProcessing());
				promotParts.add(promotPart);
				final Sample allocation = ItemAllocator.buildAllocation(promotParts, new ArrayList<>(), subtotal,
						index.getSettings(), true).get(0);
				summaries.add(new Range(allocation, subtotal, allocated));
			}
		}

		if (summaries.size() == 0 && details.size() == 0) {
			return null;
		}
		return buildResult(ruleConfig, summaries, details, index, survived, settings);
	}

	/**
	 * Reads the static pendingSteps, so it must run before calculate moves them to committedSteps.
	 * Reserved steps are summed into one basket item per record index, each range becomes a value
	 * discount group, and each spec becomes a rate discount group.
	 */
	public static Basket buildResult(PromoRules ruleConfig,
			List<Range> splittableResultSets, List<Spec> details, RecordIndex index, int totalDiscountsApplied,int settings) {
		final ArrayList<DiscountGroup> mergedDetails = new ArrayList<DiscountGroup>();
		final ArrayList<BasketItem> items = new ArrayList<BasketItem>();
		for (final Consumption step : pendingSteps) {
			boolean match = false;
			if (step.reserved) {
				for (final BasketItem item : items) {
					if (item.getIndex() == step.getGroup()) {
						item.setAmount(item.getAmount().add2(step.getAmount()));
						match = true;
					}
				}
				if (!match) {
					items.add(new BasketItem(step.getGroup(), step.getAmount(), ruleConfig.isStopProcessing(),
							index.findUuid(step.getGroup())));
				}
			}
		}
		for (final Range range : splittableResultSets) {
			final DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, range.lower);
			final BasketItem item = new BasketItem(range.entry.index, range.upper, ruleConfig.isStopProcessing(),
					index.findUuid(range.entry.index));
			final ArrayList<BasketItem> itemList = new ArrayList<BasketItem>();
			itemList.add(item);
			final DiscountGroup discountGroup = new DiscountGroup(setting, itemList);
			try {
			// The balance is capped to the item amount when entry.fourth exceeds it at four
			// decimals; any exception here is printed, and the group is still added.
			if (range.entry.fourth.roundHalfUp(4).compareTo2(itemList.get(0).getAmount().roundHalfUp(4)) > 0) {
				discountGroup.setBalance(itemList.get(0).getAmount());
			}
			}
			catch (Exception e){
				e.printStackTrace();
			}
			mergedDetails.add(discountGroup);
		}
		for (final Spec spec : details) {
			final DiscountSetting setting2 = DiscountFactory.create(DiscountSetting.DiscountType.RATE, spec.descriptor.getDiscountValue());
			final BasketItem item2 = new BasketItem(spec.index, spec.amount,
					ruleConfig.isStopProcessing(),index.findUuid(spec.index));
			final ArrayList<BasketItem> itemList2 = new ArrayList<BasketItem>();
			itemList2.add(item2);
			final DiscountGroup discountGroup2 = new DiscountGroup(setting2, itemList2);
			final Decimal score = itemList2.get(0).getAmount();
			if ((score.roundHalfUp(4)).compareTo2(itemList2.get(0).getAmount().roundHalfUp(4)) > 0) {
				discountGroup2.setBalance(itemList2.get(0).getAmount());
			}
			mergedDetails.add(discountGroup2);
		}
		return new Basket(mergedDetails, items, totalDiscountsApplied,settings);
	}

	/**
	 * One quantity taken from a record, with the record id in group; reserved marks quantities
	 * counted toward a set, as opposed to quantities that received the discount.
	 */
	static class Consumption {
		private int group;
		private Decimal amount;
		private boolean reserved;

		public Consumption(int group, Decimal amount, boolean reserved) {
			this.group = group;
			this.amount = amount;
			this.reserved = reserved;
		}

		public int getGroup() {
			return group;
		}

		public Decimal getAmount() {
			return amount;
		}

		public void setAmount(Decimal amount) {
			this.amount = amount;
		}

	}

	/**
	 * Item names of one candidate set, one entry per counted unit, so a name can repeat.
	 */
	private static class ItemSet {
		ArrayList<String> ids = new ArrayList<String>();
	}

	/**
	 * Snapshot of one closed set; only targetItems is read, when pricing the discounted records.
	 */
	private static class OfferGroup {
		private List<Item> sourceItems;
		private List<Item> targetItems;
		private List<Rate> touched;

		public OfferGroup(List<Item> sourceItems, List<Item> targetItems) {
			this.sourceItems = new ArrayList<Item>();
			this.targetItems = new ArrayList<Item>();
			this.touched = new ArrayList<Rate>();
			this.sourceItems = sourceItems;
			this.targetItems = targetItems;
		}
	}

	/**
	 * A remaining plan quantity or fractional credit, paired with the rate that step uses.
	 */
	static class AmountStep {
		private Decimal amount;
		private Decimal step;

		public AmountStep(Decimal amount, Decimal step) {
			this.amount = amount;
			this.step = step;
		}

		public Decimal getAmount() {
			return amount;
		}

		public Decimal getStep() {
			return step;
		}

	}

	/**
	 * Logs a severe message and fails when the discount value is missing or zero, or the reduced
	 * amount is missing. Having no lines logs a warning and fails at once, after the first check,
	 * so both messages can appear.
	 */
	public static boolean isValid(PromoRules config, AppLogger logger) {
		boolean isContentValid = true;
		if ((config.getDiscountValue() == null) || (config.getDiscountValue().isZero())
				|| (config.getReducedAmount() == null)) {
			logger.log(Level.SEVERE, "Błędna definicja reguły o id = " + config.getRuleId());
			isContentValid = false;
		}
		if (config.getLines().size() == 0) {
			logger.log(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + config.getRuleId());
			return false;
		}
		return isContentValid;
	}

	/**
	 * Total of the reserved steps for one record id; non-reserved steps are ignored.
	 */
	public static Decimal sumSteps(List<Consumption> steps, int group) {
		Decimal result = Amounts.ZERO;
		for (final Consumption step : steps) {
			if (step.getGroup() == group && step.reserved) {
				result = result.add2(step.getAmount());
			}
		}
		return result;
	}

	/**
	 * Refuses a record once its consumption reaches its quantity, or any single step equals that
	 * quantity. The running sum starts with the local reserved steps and adds committed, then
	 * pending steps, so earlier rules count; the last loop recounts the local steps alone.
	 * fixedValue makes non-reserved steps count too. Example: quantity 2 with one committed
	 * reserved step of 1 and a local one of 1 reaches 2 and returns false.
	 */
	public static boolean canApply(Item record, List<Consumption> steps, boolean fixedValue) {
		Decimal sum = sumSteps(steps, record.getId());
		for (final Consumption step : DiscountCalculator.committedSteps) {
			if (record.getId() == step.getGroup()) {
				if (step.reserved || fixedValue) {
					sum = sum.add2(step.getAmount());
				}
				if ((step.getAmount().compareTo2(record.getQuantity()) == 0)
						|| (sum.compareTo2(record.getQuantity()) >= 0)) {
					return false;
				}
			}
		}
		for (final Consumption step : DiscountCalculator.pendingSteps) {
			if (record.getId() == step.getGroup()) {
				if (step.reserved || fixedValue) {
					sum = sum.add2(step.getAmount());
				}
				if ((step.getAmount().compareTo2(record.getQuantity()) == 0)
						|| (sum.compareTo2(record.getQuantity()) >= 0)) {
					return false;
				}
			}
		}
		Decimal result = Amounts.ZERO;
		for (final Consumption step : steps) {
			if (record.getId() == step.getGroup()) {
				if (step.reserved || fixedValue) {
					result = result.add2(step.getAmount());
				}
				if ((step.getAmount().compareTo2(record.getQuantity()) == 0)
						|| (result.compareTo2(record.getQuantity()) >= 0)) {
					return false;
				}
			}
		}
		return true;
	}

}
