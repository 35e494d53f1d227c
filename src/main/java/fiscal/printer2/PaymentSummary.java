/*
 * Groups payment-form entries under an id, with a count and total fixed at construction. addItem
 * appends entries, and they are never used to recompute count or total.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import app.db.PosDatabase;

public class PaymentSummary implements FiscalPrinter.Group {
		private int id = 0;
		private int count = 0;
		private Decimal total = Amounts.ZERO;
		
		private ArrayList<FiscalPrinter.PaymentFormEntry> items = new ArrayList<FiscalPrinter.PaymentFormEntry>();
		
		
		public PaymentSummary(int id, int count, Decimal total) {
			this.id = id;
			this.count = count;
			this.total = total;
		}

		@Override
		public FiscalPrinter.PaymentFormEntry[] getItems() {
			// Returns a new array on each call, so callers cannot change the list through it; the
			// entries themselves are shared.
			return items.toArray(new FiscalPrinter.PaymentFormEntry[0]);
		}
		
		@Override
		public int getId() {
			return id;
		}

		/**
		 * Entries keep insertion order, and duplicates are kept.
		 */
		public void addItem(String name, String code, PosDatabase.PaymentType type, int count, Decimal amount) {
			PaymentItem item = new PaymentItem();
			item.description = name;
			item.code = code;
			item.paymentType = type;
			item.count = count;
			item.amount = amount;
			
			items.add(item);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Decimal getValue() {
			return total;
		}

		/**
		 * addItem sets every field, so the defaults here are always replaced, even by null when
		 * null is passed.
		 */
		private static class PaymentItem implements FiscalPrinter.PaymentFormEntry {
			String description = "";
			String code = "";
			PosDatabase.PaymentType paymentType = PosDatabase.PaymentType.pt00_Cash;
			int count = 0;
			Decimal amount = Amounts.ZERO;

			@Override
			public String getCode() {
				return code;
			}

			@Override
			public PosDatabase.PaymentType getPaymentType() {
				return paymentType;
			}

			@Override
			public String getDescription() {
				return description;
			}


			@Override
			public int getCount() {
				return count;
			}

			@Override
			public Decimal getValue() {
				return amount;
			}
			
		}
	}
