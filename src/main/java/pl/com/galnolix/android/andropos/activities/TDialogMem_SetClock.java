/*
 * Lets the operator read and set the fiscal printer's clock. The read button loads the printer
 * clock into the text view and both pickers. The write button shows a spinner and starts a
 * background thread. That thread builds a date from the pickers and asks for confirmation. It
 * writes the date to the printer only on YES, then redraws the views on the UI thread, and it
 * closes the progress connection in every case.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.datetime.calc.DateCalculationException;
import pl.com.galnolix.datetime.calc.DateCalculator;
import pl.com.galnolix.datetime.calc.DateCalculatorFactory;
import pl.com.galnolix.errors.AppException;
import pl.com.galnolix.tasks.TaskCompletion;

/**
 * 
 * Modyfikacja zegara.
 * 
 */
public class TDialogMem_SetClock extends TDialogMem_Base {

	public TDialogMem_SetClock() {
		super();
		this.l(true);
	}

	/**
	 * These views are set in the dialog-building method. showClock and buildClockValue read them,
	 * so both buttons depend on that method having run.
	 */
	private TextView timeView = null;
	private TimePicker timePicker = null;
	private DatePicker datePicker = null;

	/**
	 * Writes the date both as yyyy-MM-dd HH:mm text and into the pickers. DatePicker months count
	 * from 0, while this code treats calculator months as 1-based, hence the minus one: calculator
	 * month 3 becomes picker month 2.
	 */
	private void showClock(final DateCalculator c) {
		String d = c.format("yyyy-MM-dd HH:mm");
		timeView.setText(d);

		datePicker.updateDate(c.getYear(), c.getMonth() - 1, c.getDay());

		timePicker.setCurrentHour(c.getHour());
		timePicker.setCurrentMinute(c.getMinute());
	}

	/**
	 * Reads the printer clock on the calling thread and shows it. An AppException becomes an error
	 * dialog and leaves the views unchanged.
	 */
	private void showBlurredBackground() {
		try {
			DateCalculator c = TAppAndroPos.getInstance().getDeviceManager().getFiscalPrinter().readClock();
			showClock(c);
		} catch (final AppException e) {
			/* Wypisujemy komunikat o błędzie */
			AppServices.getDialogs().showError(this.u(),
					this.a(R.string.alertUi_error), e.getMessage());
		}
	}

	/**
	 * Reverses showClock's month shift, so picker month 0 becomes 1. A date the factory rejects
	 * throws DateCalculationException, which the worker thread's general catch reports.
	 */
	private DateCalculator buildClockValue() throws DateCalculationException {
		return DateCalculatorFactory.create(datePicker.getYear(),
				datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
	}

	private void writeClock() {

		final AppProgressDialog progressDialog = new AppProgressDialog(
				this.u());
		progressDialog.setTitle(R.string.lt_dialog_mem_sc_title);
		progressDialog.setIndeterminate(true);
		// The user cannot dismiss the spinner.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setActivity(this.u());
		progressDialog.show();

		/* Utworzenie okna na komunikację ze stanowiskiem fiskalnym */
		final TaskCompletion connection = new ProgressCallback(progressDialog,
				this.u());

		/* Rozpoczęcie protokołu komunikacji ze stanowiskiem fiskalnym */
		final Thread setClockThread = new Thread(new WriteClockRunnable(
				connection), "TWriteTimeRunnable");
		// The prompt and the printer work run on this thread, so the click handler returns at
		// once.
		setClockThread.start();

	}

	private class WriteClockRunnable implements Runnable {
		private final TaskCompletion connection;

		/* Konstruktor */
		private WriteClockRunnable(final TaskCompletion connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			// The inner try closes the connection whether the user declines, the write succeeds,
			// or something throws. The outer catches then report any failure.
			try {
				try {

					final DateCalculator c = buildClockValue();

					String q = a(R.string.lt_dialog_mem_sc_question, new Object[] { c.format(
							"yyyy-MM-dd HH:mm") });

					DialogManager.DialogAnswer ans = AppServices.getDialogs().ask(u(),
							a(R.string.lt_dialog_mem_sc_question_title), q,
							false);

					// The printer clock is written only after the user confirms with YES. Any
					// other answer leaves the display as it was.
					if (ans == DialogManager.DialogAnswer.YES) {
						/* Rozpoczecie komunikacji sterownika ze stanowiskiem */
						connection.showStatus(a(R.string.lt_dialog_mem_sc_commOnWork));

						TAppAndroPos.getInstance().getDeviceManager().getFiscalPrinter().writeClock(c);

						// Views may only be touched on the UI thread. After the write this shows the
						// value now on the printer's clock.
						u().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showClock(c);
							}
						});
					}
				} finally {
					this.connection.close();
				}
			} catch (final AppException e) {
				// An AppException shows the printer-error text followed by the error's description
				// in double quotes. Any other exception shows its own message.
				AppServices
						.getDialogs()
						.showError(u(),
								a(R.string.alertUi_error),
								a(R.string.lt_dialog_mem_sc_fperror)
										+ "\"" + e.getError().getDescription() + "\"");
			} catch (final Exception e) {
				AppServices.getDialogs().showError(u(),
						a(R.string.alertUi_error), e.getMessage());
			}
		}
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		Dialog d = super.a(savedInstanceState);
		/*
		 * Control do wyświetlenia aktualnego czasu i daty
		 */
		this.timeView = (TextView) d.findViewById(R.id.tvScTime);
		// The buttons are looked up on the Dialog d without null checks, so its layout must
		// contain them.
		final Button btnScRead = (Button) d.findViewById(R.id.btnScRead);
		btnScRead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBlurredBackground();
			}
		});
		final Button btnScWrite = (Button) d.findViewById(R.id.btnScwrite);
		btnScWrite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writeClock();
			}
		});

		this.timePicker = (TimePicker) d.findViewById(R.id.tmScPicker);
		// 24-hour mode matches the HH shown in the text view.
		this.timePicker.setIs24HourView(true);

		this.datePicker = (DatePicker) d.findViewById(R.id.dtScPicker);

		return d;
	}

	@Override
	protected int isPaymentTerminal() {
		// Theme attribute for this dialog's layout.
		return R.attr.alt_dialog_mem_setclock;
	}

	@Override
	protected String registerKeyboardListener() {
		// Title text for the dialog, also used as the progress dialog title while writing.
		return a(R.string.lt_dialog_mem_sc_title);
	}

	@Override
	protected void applyWindowFlags() {
	}
}
