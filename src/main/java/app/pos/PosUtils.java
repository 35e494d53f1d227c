/*
 * Static helpers for the point-of-sale code. They read a client id from a card payment
 * description, map database payment types to fiscal Sale payment types and build a
 * SellerInfoAdapter from the stored shop info. loadVatRates builds VatRateItem objects that
 * findVatRate can then search for a receipt row's rate. Most helpers catch exceptions and fall
 * back to null, to an empty or partial array, or to an exception with a fixed message.
 */
package app.pos;

import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.PosDatabase;
import app.receipt.ReceiptPayment;
import app.ui.AppContext;
import fiscal.protocol.Amount;
import fiscal.protocol.Sale;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import rows.RowView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class PosUtils {

	/**
	 * Zwraca ID klienta BrateVex odczytane z opisu płatności kartą obsłużonej przez Hoppay
	 * lub null, jeśli nie udało się go odczytać.
	 */
	public static String getBrateVexClientId(ReceiptPayment rowPlat) {
		try {
			PosDatabase.PaymentType pt = rowPlat.getPaymentForm().getType();
			if (!(pt == PosDatabase.PaymentType.pt02_Card))
				return null;

			// Only card payments whose card payment service maps to the pinpad with this exact
			// name are read; all others give null.
			if (!"Hoppay".equals(TAppAndroPos.getInstance().getPinpad(rowPlat.getPaymentForm().getCardPaymentService()).getName()))
				return null;

			if ((rowPlat.getDescription() == null) || (rowPlat.getDescription().isEmpty()))
				return null;

			// Reads token 2 of the semicolon-separated description, with an empty default; a null
			// or empty token gives null.
			String id = StringUtils.getToken(rowPlat.getDescription(), 2, ";", "");
			if ((id == null) || (id.isEmpty())) {
				return null;
			} else {
				return id;
			}
		} catch (Exception ex) {
			// Any exception in the steps above is logged as a warning, and the method then returns
			// null.
			AppContext.getInstance().getLogger().logWithCause(Level.WARNING, "Magazyn dokumentów BrateVex, błąd odczytu id klienta", ex);
		}

		return null;
	}

	protected static Sale.PaymentType toPaymentMethod(PosDatabase.PaymentType payment) {
		switch (payment) {
			case pt00_Cash:
				return Sale.PaymentType.CASH;
			case pt02_Card:
				return Sale.PaymentType.CARD;
			case pt05_Moneytransfer:
				return Sale.PaymentType.TRANSFER;
			case pt04_Coupon:
				return Sale.PaymentType.COUPON;
			case pt03_Check:
				return Sale.PaymentType.CHECK;
			case pt06_Other:
				return Sale.PaymentType.OTHER;
			// Credit is reported as CARD, the same as card payments; unlisted types fall back to
			// CASH.
			case pt01_Credit:
				return Sale.PaymentType.CARD;
			default:
				return Sale.PaymentType.CASH;
		}
	}

	public static SellerInfoAdapter createSettingsHolder() {
		FiscalSettings s = null;
		try {
			// If reading the shop info throws, the exception is dropped and the adapter is built
			// with null settings.
			s = AppContext.getInstance().getDatabase().readShopInfo();
		} catch (Exception ex) {}
		return new SellerInfoAdapter(s);
	}

	public static Amount findVatRate(Amount[] stawki, RowView row) throws Exception
	{
		try {
			// Returns the first rate in array order that either is included while the row is also
			// included, or has a value equal to the row's rate. For example, a row with rate 23
			// that is not included returns the first rate whose value equals 23.
			for (Amount check : stawki) {
				if (row.isIncluded() && check.isIncluded())
					return check;
				if (row.getRate().equals(check.getValue()))
					return check;
			}
		} catch (Exception g) {
		}

		// Reached both when nothing matches and when the loop throws, so the two cases give the
		// same message.
		throw new Exception("Błąd przypisania stawki VAT");
	}

	public static VatRateItem[] loadVatRates()
	{
		List<VatRateItem> res = new ArrayList<>();
		try {
			VatRateList def = AppContext.getInstance().getDatabase().getVatRates(true, true, false);
			// Rates are visited in getSortedDesc order; each item's letter comes from the list
			// read on the line above.
			for (VatRate rate : AppContext.getInstance().getDatabase().getVatRates(true, true, false).getSortedDesc()) {
				VatRateItem item = new VatRateItem(rate.createView());
				item.setSymbol(def.getLetter(rate));
				res.add(item);
			}
		}
		catch (Exception ex) {
		}

		// A failure keeps the items built so far, possibly none, and returns them as an array.
		return res.toArray(new VatRateItem[res.size()]);
	}
}
//class PosUtils
