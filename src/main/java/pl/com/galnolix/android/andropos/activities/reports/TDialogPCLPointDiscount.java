/*
 * A dialog fragment where the user enters a loyalty discount amount for the current sale. init
 * must run before a(Bundle), which reads discountSource to prefill the amount and to set up the
 * plus and minus step buttons from the nominal. The OK button and the Enter key both call
 * applyDiscount, which checks the amount with validateDiscount, asks the loyalty service to
 * recalculate, and then refreshes the sale's receipt. The step listener adds or subtracts the
 * nominal, and it writes the result back only if that result passes the same validation.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.loyalty.Customer;
import pl.com.galnolix.android.andropos.loyalty.LoyaltyCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.loyalty.client.LoyaltyDiscounts;
import pl.com.galnolix.loyalty.client.service.PcLoyaltyService;
import pl.com.galnolix.tools.money.Amount;
import decimal.Amounts;

/**
 * Okno wprowadzenia wartości rabatu.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TDialogPCLPointDiscount extends AK17KbdDialogFragment  {
	/**
	 * The parent for every message dialog, and the target of refreshReceipt after a successful
	 * recalculation.
	 */
	private ActivitySale sale;
	private Customer discountModel;
	/**
	 * Supplies the maximum value, nominal, default value and rule used for prefilling, stepping
	 * and validation. It is set only by init.
	 */
	private LoyaltyDiscounts.DiscountSource discountSource;
	private EditText amountField;
	/**
	 * Assigned only when the full-screen branch in L() runs.
	 */
	private Window window;


	/** Sprawdza wpisaną kwotę i nalicza rabat na paragonie. */
	private void applyDiscount() {
		// The amount is read from the field text each time, so typed values and stepped values go
		// through the same checks.
		final Amount discountAmount = Amounts.parse(amountField.getText().toString());
		// On rejection, validateDiscount has already shown the reason, and returning leaves the
		// dialog open for correction.
		if( !validateDiscount( discountAmount ) ) return;

		// Inicjuj serwis
		final TAppAndroPos app = TAppAndroPos.getInstance();
		final PcLoyaltyService service = app.getLoyaltyModule().getService();
		try{
			// Przelicz wartość paragonu z rabatem
			service.recalculate( new LoyaltyCallback( discountModel ), discountModel.getLoyaltyAccount(), discountAmount
					,discountSource.getDiscountId()
					,discountSource.getRule().getId()
			);
		} catch (Exception e) {
			// Poinformuj że przeliczenie nie powidodło się
			AppServices.getDialogs().showMessage(sale, "Błąd", "Nie udało się przeliczyć wartości paragonu");
			// A failed recalculation skips refreshReceipt, so the receipt view is not reloaded.
			return;
		}
		// If refreshing throws, the error is only logged as a warning and a() is not reached.
		try {
			sale.refreshReceipt();
			a();				// Zamknij okno
		} catch (Exception e){
			// Wystąpił problem. Zapisz ostrzeżenie w logu i kontynuuj
			AppServices.getLogger().log(
					Level.WARNING
					,"Błąd przy przypiswaniu kuponów odo systemu lojalnościowego"
					, e
			);
		}
	}

    /** W trybie pełnoekranowym ukrywa paski systemowe przed pokazaniem okna. */
    @Override
    public void L() {
		// Immersive flags are applied only when full screen is enabled and KITKAT is supported,
		// and always before super.L().
		if( AppServices.getSettings().getDisplay().isFullScreen()
				&& TAppAndroPos.getInstance().supportsApi(android.os.Build.VERSION_CODES.KITKAT) ){
			// Ukryj używając trybu immersion
			window = f().getWindow();
			int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setFlags(flags, flags);
			// Sticky immersive mode hides the status and navigation bars, which come back hidden
			// after a swipe reveals them.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		super.L();
    }

	// FragmentDialog ******************************************************************************

	@Override
	public Dialog a(Bundle savedInstanceState) {
		final Dialog dialog = super.a(savedInstanceState);

		dialog.setContentView( R.layout.lt_dialog_discount_pclpoints );
		dialog.setTitle(R.string.dlg_PCLPointDiscount);

		// The prefill is the rule value when it is positive, otherwise the default value. For
		// example, a rule value of 0.00 with a default of 5.00 shows "5.00".
		final Amount stepAmount = discountSource.getRule().getValue().isPositive() ? discountSource.getRule().getValue() : discountSource.getDefaultValue();
		amountField = (EditText)dialog.findViewById(R.id.etEnterValue );
		amountField.setText(stepAmount.format("0.00"));
		focusedEditText = amountField;

		// Przyciski krocznikowe
		if( !discountSource.getNominal().isPositive() )
			dialog.findViewById(R.id.dlg_discount_pclpoints_buttons).setVisibility(View.GONE);
		((Button)dialog.findViewById(R.id.btnPlus)).setOnClickListener( new StepClickListener(discountSource.getNominal()) );
		((Button)dialog.findViewById(R.id.btnMinus)).setOnClickListener( new StepClickListener(discountSource.getNominal().negate()) );

		// Przycisk WYJDŹ
		((Button)dialog.findViewById(R.id.dlg_mem_btnCancel) ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a();
			}
		});

		// Przycisk OK
		((Button)dialog.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDiscount();
			}
		});

		dialog.show();
		// Touches outside dismiss the dialog only when usesCustomKeyboard() returns true.
		dialog.setCanceledOnTouchOutside( usesCustomKeyboard() );
		return dialog;
	}

	// AK17KbdDialogFragment ***********************************************************************


	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		// empty
	}

	@Override
	protected void onEscapeKey() {
		// Escape behaves like the cancel button.
		a();
	}

	@Override
	protected void onEnterKey() {
		// Enter runs the same validation and recalculation as the OK button.
		applyDiscount();
	}

	// **********************************************************************************************

	public void init(ActivitySale sale, Customer discountModel, final LoyaltyDiscounts.DiscountSource discountSource) {
		// Nothing here checks for null, and a(Bundle) dereferences discountSource, so this must be
		// called before the dialog is created.
		this.sale = sale;
		this.discountModel = discountModel;
		this.discountSource =  discountSource;
	}

	/**
	 * An amount is accepted when it is not negative, not above the maximum, and either the nominal
	 * is not positive, the amount is zero, or it is at least the nominal and an exact multiple of
	 * it. With a nominal of 5.00 and a maximum of 20.00, 15.00 and 0.00 pass, 25.00 fails the
	 * maximum, 3.00 fails as below the nominal, and 12.00 fails as not a multiple.
	 */
	public boolean validateDiscount( final Amount discountAmount ){
		// Kwota rabatu nie może być ujemna
		if( discountAmount.isNegative() ){
			AppServices.getDialogs().showMessage( sale
					,"Wartość rabatu nie może być ujemna"
					,"Wartość rabatu nie może być ujemna"
			);
			return false;
		}
		// Jeśli warunki pułapu i nominału są spełnione, OK
		if(    discountAmount.compare(
									discountSource.getMaxValue()
							) <= 0
				&& (
						!discountSource.getNominal().isPositive()		// Nominał nie jest ustawiony
						|| discountAmount.isZero()						// Rabat jest wyzerowany
						|| (		discountAmount.compare(discountSource.getNominal()) >= 0
								&& discountAmount.divideAndRemainder(discountSource.getNominal() )[1].isZero()
							 )
				   )
		 ) return true;
		// Jeśli nie, powiadom o błędzie
		if(  discountAmount.compare(
				discountSource.getMaxValue() ) > 0
		 )
			AppServices.getDialogs().showMessage( sale
					,"Błąd"
					,"Maksymalna dopuszczalna wartość rabatu: "
					+ discountSource.getMaxValue().format("0.00")
			);
		else if( discountAmount.compare(discountSource.getNominal()) < 0 )
			AppServices.getDialogs().showMessage( sale
					,"Błąd"
					,"Wartość rabatu nie może być mniejsza niż nominał. Nominał rabatu: "
					+ discountSource.getNominal().format("0.00")
			);
		else
			AppServices.getDialogs().showMessage( sale
					,"Błąd"
					,"Wartość rabatu może być wyłącznie wielokrotnością nominału: "
					+ discountSource.getNominal().format("0.00")
			);
		// Each rejection shows exactly one message, and exceeding the maximum is reported before
		// either nominal rule.
		return false;
	}

	/**
	 * Listener kroczników.
	 * <p>
	 * Pobiera kwotę rabatu i zwiększa ją o przekazany przyrost. Następnie umieszcza wartość
	 * na polu kwoty wprowadzonej.
	 */
	private class StepClickListener implements View.OnClickListener {
		/**
		 * Signed step: the nominal for plus and its negation for minus.
		 */
		private Amount amount = null;
		/** Konstruktor. */
		public StepClickListener( final Amount amount ){
			this.amount = amount;
		}
		/** Implementacja interfejsu {@link View.OnClickListener} */
		@Override
		public void onClick(View v) {
			final Amount discountAmount = Amounts.parse( amountField.getText().toString() );
			// Steps that would go negative or above the maximum are ignored without any message.
			Amount newAmount = discountAmount.add( amount );
			// Kwota rabatu nie może być ujemna
			if( newAmount.isNegative() ) return;
			// Jeśli przekroczone zostały warunki pułapu
			if( newAmount.compare(discountSource.getMaxValue()) > 0 ) return;
			// This can still show a message. For example, with a nominal of 5.00, stepping from
			// 3.00 gives 8.00, which reports the multiple rule and leaves the field unchanged.
			if( validateDiscount(newAmount) ){
				// Recomputes the same sum as above, so the value written equals the one that was
				// validated.
				newAmount = discountAmount.add( amount );
				// Written in the same "0.00" format as the prefill.
				amountField.setText(newAmount.format("0.00"));
			}
		}
	}
}
