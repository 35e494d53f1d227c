/*
 * Shows a preference dialog that lists up to three text printer configurations and lets the user
 * add, remove, edit and test-print them. When the dialog is bound, a PrinterListAdapter is built,
 * which enumerates the available ports, and printers 1 to 3 whose ports pass checkPort are loaded
 * into it. Each row's controls get a PrinterFieldWatcher that copies every edit straight into that
 * row's TextPrinterParams. On OK every listed printer is saved and ids 1 to 3 no longer listed are
 * deleted from config. A test print runs on a worker thread, and the shared testInProgress flag
 * makes the row buttons ignore clicks while one is running.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.commonui.controls.CustomEditText;
import pl.com.galnolix.android.serialport.FtdiDriverSerialPort;
import pl.com.galnolix.android.serialport.SerialPortInfo;
import pl.com.galnolix.android.serialport.TSerialPortNative;
import pl.com.galnolix.android.serialport.UnixPortInfo;
import pl.com.galnolix.android.serialport.UnixSocketSerialPort;
import pl.com.galnolix.android.serialport.UsbAccessorySerialPort;
import pl.com.galnolix.android.serialport.UsbComPort;
import app.printer.NullTemplateSource;
import app.printer.TextPrinter;
import app.printer.TextPrinterParams;
import ui.progress.ProgressDialogReporter;
import fiscal.text.StringUtils;

public class TTextPrintersPreference extends DialogPreference {

	/**
	 * Started by a row's test button on its own thread; the finally block clears testInProgress
	 * and releases the progress dialog even when the print throws, so a failed test does not block
	 * later ones.
	 */
	private class TestPrintRunnable implements Runnable {

		private final ProgressDialogReporter progress;
		private TextPrinter printTask;

		private TestPrintRunnable(TextPrinter printTask, ProgressDialogReporter progress) {

			this.progress = progress;
			this.printTask = printTask;
		}

		@Override
		public void run() {

			try {
				testInProgress = true;
				progress.setStageDescription(context.getResources().getString(R.string.lt_dialog_textprinter_printTest_progress));

				// dispose the loyalty service before the test print
				TAppAndroPos.getLoyaltySessions().dispose();

				// perform test print
				printTask.printTestPage(new NullTemplateSource());

			} catch (Exception ex) {
				ex.printStackTrace();
				// The error dialog casts context to Activity, so this preference must be created
				// with an Activity context.
				AppContext.getDialogs().showError((Activity) context,
						context.getResources().getString(R.string.lt_dialog_textprinter_testPrintError),
						ex.getMessage());
			} finally {
				testInProgress = false;
				progress.release();
			}
		}

	}

	/**
	 * Replaced on every onBindDialogView, so each opening of the dialog starts again from saved
	 * config and edits from a cancelled session are not carried over; onDialogClosed reads this
	 * instance.
	 */
	private PrinterListAdapter adapter = null;
	private ListView printerList;
	/**
	 * Set and cleared by TestPrintRunnable and read by the test button handler to refuse a second
	 * concurrent test.
	 */
	private Boolean testInProgress = false;
	private Context context;
	AttributeSet attributes;

	public TTextPrintersPreference(Context context, AttributeSet attributes) {
		super(context, attributes);

		// The layout must provide lv_printerList, lt_temp and btnAdd, which onBindDialogView looks
		// up and uses without null checks.
		setDialogLayoutResource(R.layout.lt_configurable_text_printers_params);
		setPositiveButtonText(R.string.app_ok);
		setNegativeButtonText(R.string.app_cancel);
		this.context = context;
		this.attributes = attributes;
	}

	/**
	 * The order of the added lists sets the order of the port spinner entries, shifted by one
	 * because the adapter puts a placeholder entry at index 0.
	 */
	private List<SerialPortInfo> loadAvailablePorts() {

		List<SerialPortInfo> devices = new ArrayList<SerialPortInfo>();
		// Non-terminal devices collect FTDI, USB accessory, USB COM and native ports; terminals
		// list only the Unix socket ports.
		if (!AppContext.getInstance().getDeviceInfo().isTerminal()) {
			devices.addAll(FtdiDriverSerialPort.listDevices(context));
			devices.addAll(UsbAccessorySerialPort.listAccessories(context));
			devices.addAll(UsbComPort.listPorts(context));
			devices.addAll(TSerialPortNative.listPorts(context));
		} else {
			devices.addAll(UnixSocketSerialPort.listPorts(context));
		}
		return devices;
	}

	/**
	 * Tries ids 1 to 3 and loads only printers whose port passes checkPort; it must run after
	 * adapter has been created.
	 */
	private void addConfiguredPrinters() {

		for (int printerId = 1; printerId <= 3; printerId++) {
			TextPrinterParams p = new TextPrinterParams("TextPrinter", printerId);
			if (p.checkPort()) {
				p.loadFromConfig();
				adapter.add(p);
			}
		}
	}

	/**
	 * Sizes the ListView to the sum of its row heights plus the dividers, so the list never
	 * scrolls inside the dialog; e.g. three 120 px rows with a 2 px divider give 360 + 2 * 2 = 364
	 * px. Returns false when no adapter is set.
	 */
	public static boolean adjustListHeight(ListView lv) {

		// Get list's adapter
		ListAdapter mAdapter = lv.getAdapter();
		if (null == mAdapter) {
			return false;
		}

		// Calculate total list height
		int height = 0;
		int numItems = mAdapter.getCount();
		View itemView = null;
		for (int i = 0; i < numItems; i++) {
			// Passing null as the convertView inflates a fresh row for each measurement instead of
			// reusing a displayed one; measure(0, 0) is an unspecified measure spec, so each row
			// reports its natural height.
			itemView = mAdapter.getView(i, null, lv);
			itemView.measure(0, 0);
			height += itemView.getMeasuredHeight();
		}
		int totalDividersHeight = lv.getDividerHeight() * (numItems - 1);
		height += totalDividersHeight;

		// Setup list's view params
		ViewGroup.LayoutParams mParams = lv.getLayoutParams();
		// The list must already have layout params, i.e. be attached to a parent, or this line
		// throws.
		mParams.height = height;
		lv.setLayoutParams(mParams);
		lv.requestLayout();
		return true;
	}

	/**
	 * Uses the same checkPort test as addConfiguredPrinters but loads nothing, so the result is
	 * always between 0 and 3.
	 */
	public int countConfiguredPrinters() {

		int availablePrinters = 0;
		for (int printerId = 1; printerId <= 3; printerId++) {
			TextPrinterParams p = new TextPrinterParams("TextPrinter", printerId);
			if (p.checkPort())
				availablePrinters++;
		}
		return availablePrinters;
	}

	@Override
	public void onBindDialogView(View v) {

		adapter = new PrinterListAdapter(getContext());
		printerList = (ListView)v.findViewById(R.id.lv_printerList);
		printerList.setAdapter(adapter);
		EditText tmp = (EditText) v.findViewById(R.id.lt_temp);
		// The lt_temp field from the layout is hidden.
		tmp.setVisibility(View.GONE);
		addConfiguredPrinters();

		Button b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new View.OnClickListener() {
			// Both sets are rebuilt from the current adapter contents on every click, so removed
			// rows free their id and slot again.
			Set<Integer> usedPrinterNumbers = new HashSet<Integer>();
			Set<Integer> usedSlots = new HashSet<Integer>();

			// Returns the lowest printerNo from 1 to 3 not used by any row, e.g. 2 when rows use 1
			// and 3; when all three are taken it falls back to 1.
			private int firstFreeSlot() {

				for (int i = 1; i <= 3; i++) {
					if (!usedSlots.contains(i))
						return i;
				}
				return 1;
			}

			@Override
			public void onClick(View v) {
				usedPrinterNumbers.clear();
				usedSlots.clear();
				// printerId names the config entry and printerNo the slot picked in the number
				// spinner; the two are tracked separately because they can differ.
				for (int i = 0; i < adapter.getCount(); i++) {
					TextPrinterParams s = adapter.getItem(i);
					usedPrinterNumbers.add(s.printerId);
					usedSlots.add(s.printerNo);
				}

				// The new row takes the lowest unused id, e.g. 2 when rows 1 and 3 exist; only
				// when all three ids are in use does the warning appear.
				for (int i = 1; i <= 3; i++) {
					if (!usedPrinterNumbers.contains(i)) {
						TextPrinterParams newPrinter;
						newPrinter = new TextPrinterParams("TextPrinter", i);
						newPrinter.printerNo = firstFreeSlot();
						adapter.add(newPrinter);
						return;
					}
				}
				AppContext.getDialogs().showWarning((Activity) context,
						context.getResources().getString(R.string.lt_dialog_textprinter_warrning),
						context.getResources().getString(R.string.lt_dialog_textprinter_noFreePrinter));
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		// Only OK saves. If a save throws, the exception is logged and swallowed, and the
		// remaining rows and deletions are skipped.
		if (positiveResult) {
			try {
				Set<Integer> printerIds = new HashSet<Integer>();
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).saveToConfig();
					printerIds.add(adapter.getItem(i).printerId);
				}
				// Deleting ids 1 to 3 that are absent from the list is what makes the remove
				// button permanent, since removing a row only touches the adapter.
				for (int i = 1; i <= 3; i++) {
					if (!printerIds.contains(i)) {
						TextPrinterParams clearPrinterParams = new TextPrinterParams(
								"TextPrinter", i);
						clearPrinterParams.deleteFromConfig();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * View holder kept as the row view's tag, so a recycled row skips the findViewById lookups.
	 */
	private class RowViews {
		private Button testButton;
		private Button removeButton;
		private Button paramsButton;
		private Spinner numberSpinner;
		private Spinner connTypeSpinner;
		private Spinner formatSpinner;
		private Spinner rs232Spinner;
		private TextView nameText;

		private CustomEditText ethernetIp;
		private CustomEditText ethernetPort;
		private TableRow paramsRow;
		private CustomEditText seqNormal;
		private CustomEditText seqCondensed;
		private CustomEditText seqDoubleWidth;
		private CustomEditText seqBold;
		private CustomEditText seqCarriageReturn;
		private CustomEditText seqNextLine;
		private CustomEditText seqNextPage;
		private CustomEditText seqInitPrinter;
		private CustomEditText linesPerPage;
		private CustomEditText seqOpenDrawer;
		private Spinner charsetSpinner;
	}

	/**
	 * One instance is made per getView call for the bound printer; any spinner selection or text
	 * change re-reads every control in the row and rewrites all of the printer's fields, not only
	 * the changed one.
	 */
	protected class PrinterFieldWatcher implements TextWatcher, AdapterView.OnItemSelectedListener {

		TextPrinterParams printer;
		RowViews rowViews;
		List<String> deviceNames, formatNames;

		public PrinterFieldWatcher(TextPrinterParams printer, RowViews rowViews, List<String> devicesNames, List<String> formats) {
			this.printer = printer;
			this.rowViews = rowViews;
			this.deviceNames = devicesNames;
			this.formatNames = formats;
		}

		private void applyRowValues() {

			if (rowViews.connTypeSpinner.getSelectedItemPosition() == 0) {
				// deviceNames is the adapter's address list, aligned index by index with the
				// spinner labels, so position 0 maps to the placeholder entry.
				printer.port = deviceNames.get(rowViews.rs232Spinner.getSelectedItemPosition());
			}
			else if (rowViews.connTypeSpinner.getSelectedItemPosition() == 1) {
				printer.port = "TCPIP:"+ rowViews.ethernetIp.getText().toString().trim()+";"+ rowViews.ethernetPort.getText().toString().trim();
			}

			printer.format = formatNames.get(rowViews.formatSpinner.getSelectedItemPosition());
			// Spinner positions 0 to 2 map to printerNo 1 to 3, the inverse of
			// setSelection(item.printerNo - 1) in getView.
			printer.printerNo = rowViews.numberSpinner.getSelectedItemPosition()+1;

			printer.normalSequence = rowViews.seqNormal.getText().toString().trim();
			printer.condensedSequence = rowViews.seqCondensed.getText().toString().trim();
			printer.doubleWidthSequence = rowViews.seqDoubleWidth.getText().toString().trim();
			printer.boldSequence = rowViews.seqBold.getText().toString().trim();
			printer.carriageReturnSequence = rowViews.seqCarriageReturn.getText().toString().trim();
			printer.nextLineSequence = rowViews.seqNextLine.getText().toString().trim();
			printer.nextPageSequence = rowViews.seqNextPage.getText().toString().trim();
			printer.initSequence = rowViews.seqInitPrinter.getText().toString().trim();
			printer.linesPerPage = rowViews.linesPerPage.getText().toString().trim();
			printer.openDrawerSequence = rowViews.seqOpenDrawer.getText().toString().trim();

			// The charset is stored as the selected item's text, not as an index.
			printer.charset = rowViews.charsetSpinner.getItemAtPosition(rowViews.charsetSpinner.getSelectedItemPosition()).toString().trim();
		}

		@Override public void afterTextChanged(Editable s) { /* not used */}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* not used */}

		@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { applyRowValues();	}

		@Override public void onNothingSelected(AdapterView<?> parent) {/* not used */}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { applyRowValues();	}
	}

	/**
	 * Builds the spinner data once per dialog binding; port enumeration happens in this
	 * constructor, so ports attached while the dialog is open are not listed.
	 */
	private class PrinterListAdapter extends ArrayAdapter<TextPrinterParams> {

		/**
		 * Backs the port spinner (rs232Spinner) with deviceLabels, despite its name.
		 */
		private ArrayAdapter<String> connTypeAdapter = null;
		/**
		 * deviceLabels holds what the spinner shows and deviceAddresses the matching port keys
		 * stored in printer.port; both start with a placeholder entry at index 0.
		 */
		private List<String> deviceLabels = null;
		private List<String> deviceAddresses = null;
		private List<String> charsetNames = null;
		private List<String> formatNames = null;
		private ArrayAdapter<String> numberAdapter = null;
		List<String> numberLabels = null;

		public PrinterListAdapter(Context context) {
			// Resource 0 is passed because getView inflates its own row layout.
			super(context, 0);
			deviceLabels = new ArrayList<String>();
			deviceAddresses = new ArrayList<String>();

			deviceLabels.add(TTextPrintersPreference.this.context.getResources().getString(R.string.lt_dialog_textprinter_empty));
			deviceAddresses.add(new String());
			for (SerialPortInfo portInfo : loadAvailablePorts()) {
				// The label is derived from the port address while the stored value is the port
				// key.
				deviceLabels.add(UnixPortInfo.fromAldelinPath(portInfo.getAddress()));
				deviceAddresses.add(portInfo.getKey());
			}
			connTypeAdapter = new ArrayAdapter<String>(TTextPrintersPreference.this.context, android.R.layout.simple_spinner_item, deviceLabels);
			connTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			formatNames = Arrays.asList(TTextPrintersPreference.this.context.getResources()
					.getStringArray(R.array.preferences_textprinter_printFormat_listValues) );

			charsetNames = Arrays.asList(TTextPrintersPreference.this.context.getResources()
					.getStringArray(R.array.list_printer_charset) );

			// Labels "1" to "3", one for each printer slot.
			numberLabels = new ArrayList<String>();
			for (int i=1; i<=3; ++i) {
				numberLabels.add(Integer.toString(i));
			}
			numberAdapter = new ArrayAdapter<String>(TTextPrintersPreference.this.context, android.R.layout.simple_spinner_item, numberLabels);
			numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final TextPrinterParams item = getItem(position);
			RowViews holder;

			// A new row is inflated and its holder cached only when the list does not supply a
			// recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_configurabletextprinter, parent, false);

				holder = new RowViews();
				holder.testButton = (Button) convertView.findViewById(R.id.btnTest);
				holder.removeButton = (Button) convertView.findViewById(R.id.btnRemove);
				holder.paramsButton = (Button) convertView.findViewById(R.id.btnParams);
				holder.numberSpinner = (Spinner) convertView.findViewById(R.id.spNumber);
				holder.connTypeSpinner = (Spinner) convertView.findViewById(R.id.spConnType);
				holder.formatSpinner = (Spinner) convertView.findViewById(R.id.spPrintFormat);
				holder.rs232Spinner = (Spinner) convertView.findViewById(R.id.spRS232);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

				holder.ethernetIp = (CustomEditText) convertView.findViewById(R.id.etEthernetIP);
				holder.ethernetPort = (CustomEditText) convertView.findViewById(R.id.etEthernetPort);

				holder.paramsRow = (TableRow) convertView.findViewById(R.id.tbParams);
				holder.seqNormal = (CustomEditText) convertView.findViewById(R.id.et_SeqNormal);
				holder.seqCondensed = (CustomEditText) convertView.findViewById(R.id.et_SeqCondensed);
				holder.seqDoubleWidth = (CustomEditText) convertView.findViewById(R.id.et_SeqDoubleWidth);
				holder.seqBold = (CustomEditText) convertView.findViewById(R.id.et_SeqBold);
				holder.seqCarriageReturn = (CustomEditText) convertView.findViewById(R.id.et_SeqCarriageReturn);
				holder.seqNextLine = (CustomEditText) convertView.findViewById(R.id.et_SeqNextLine);
				holder.seqNextPage = (CustomEditText) convertView.findViewById(R.id.et_SeqNextPage);
				holder.seqInitPrinter = (CustomEditText) convertView.findViewById(R.id.et_SeqInitPrinter);
				holder.linesPerPage = (CustomEditText) convertView.findViewById(R.id.et_LinesPerPage);
				holder.seqOpenDrawer = (CustomEditText) convertView.findViewById(R.id.et_SeqOpenDrawer);
				holder.charsetSpinner = (Spinner) convertView.findViewById(R.id.sp_Charset) ;

				convertView.setTag(holder);
			}
			else { holder = (RowViews) convertView.getTag();}

			// Watchers are cleared before the fields are refilled and the new watcher is added
			// only after the setText calls, so refilling a recycled row does not feed its text
			// into a watcher bound to a printer shown there earlier.
			holder.ethernetIp.clearTextWatchers();
			holder.ethernetPort.clearTextWatchers();

			holder.seqNormal.clearTextWatchers();
			holder.seqCondensed.clearTextWatchers();
			holder.seqDoubleWidth.clearTextWatchers();
			holder.seqBold.clearTextWatchers();
			holder.seqCarriageReturn.clearTextWatchers();
			holder.seqNextLine.clearTextWatchers();
			holder.seqNextPage.clearTextWatchers();
			holder.seqInitPrinter.clearTextWatchers();
			holder.linesPerPage.clearTextWatchers();
			holder.seqOpenDrawer.clearTextWatchers();
			final RowViews _holder = holder;

			holder.paramsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the extra parameters row, then re-measures the list because its
					// height is fixed to its content.
					int vis = _holder.paramsRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
					_holder.paramsRow.setVisibility(vis);
					adapter.notifyDataSetChanged();
					adjustListHeight(printerList);
				}
			});
			// The row title uses printerId, not the slot number chosen in the number spinner.
			holder.nameText.setText(context.getResources().getString(R.string.lt_dialog_textprinter_printerNo, item.printerId));
			holder.numberSpinner.setAdapter(numberAdapter);
			holder.rs232Spinner.setAdapter(connTypeAdapter);

			holder.testButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignores the click while another test print is running.
					if (testInProgress)
						return;

					DelayedProgressDialog progressDialog = new DelayedProgressDialog(context);
					progressDialog.setTitle(R.string.lt_dialog_textprinter_printTest);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
					ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, (Activity) context);
					// The test uses the in-memory item, including edits not yet saved, rather than
					// the stored config.
					TextPrinter printTask = new TextPrinter(item);
					TestPrintRunnable run = new TestPrintRunnable(printTask, progress);
					// The print runs off the UI thread; the runnable reports through the progress
					// reporter.
					Thread thread = new Thread(run, "TTextPrintersPreference#TPrintRunnable");
					thread.start();
				}
			});

			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { remove(item); }
			});

			// The "TCPIP:" prefix is stripped and the rest is split on ";"; the IP and port fields
			// are filled only when exactly two parts result.
			if (item.port.startsWith("TCPIP:")) {
				holder.connTypeSpinner.setSelection(1);
				String[] ipPort = StringUtils.split(item.port.replace("TCPIP:",""), ";");
				if (ipPort.length == 2) {
					holder.ethernetIp.setText(ipPort[0]);
					holder.ethernetPort.setText(ipPort[1]);
				}
			}
			else {
				holder.connTypeSpinner.setSelection(0);
				// Selects the entry whose key equals the stored port; when none matches,
				// setSelection is not called.
				for (int i = 0; i < deviceAddresses.size(); i++) {
					if (deviceAddresses.get(i).equals(item.port))
						holder.rs232Spinner.setSelection(i);
				}
				holder.ethernetIp.setText("");
				holder.ethernetPort.setText("");
			}

			for (int i = 0; i < formatNames.size(); i++) {
				if (formatNames.get(i).equals(item.format))
					holder.formatSpinner.setSelection(i);
			}
			// printerNo must lie between 1 and 3 to map to a valid spinner position.
			holder.numberSpinner.setSelection(item.printerNo -1);
			holder.seqNormal.setText(item.normalSequence);
			holder.seqCondensed.setText(item.condensedSequence);
			holder.seqDoubleWidth.setText(item.doubleWidthSequence);
			holder.seqBold.setText(item.boldSequence);
			holder.seqCarriageReturn.setText(item.carriageReturnSequence);
			holder.seqNextLine.setText(item.nextLineSequence);
			holder.seqNextPage.setText(item.nextPageSequence);
			holder.seqInitPrinter.setText(item.initSequence);
			holder.linesPerPage.setText(item.linesPerPage);
			holder.seqOpenDrawer.setText(item.openDrawerSequence);
			for (int i = 0; i < charsetNames.size(); i++) {
				if (charsetNames.get(i).equals(item.charset))
					holder.charsetSpinner.setSelection(i);
			}
			// Shares deviceAddresses and formatNames with the adapter so that spinner positions
			// index the same lists.
			PrinterFieldWatcher watcher = new PrinterFieldWatcher(item, holder, deviceAddresses, formatNames);

			holder.numberSpinner.setOnItemSelectedListener(watcher);
			holder.rs232Spinner.setOnItemSelectedListener(watcher);
			holder.connTypeSpinner.setOnItemSelectedListener(watcher);
			holder.formatSpinner.setOnItemSelectedListener(watcher);

			holder.ethernetIp.addTextChangedListener(watcher);
			holder.ethernetPort.addTextChangedListener(watcher);

			holder.seqNormal.addTextChangedListener(watcher);
			holder.seqCondensed.addTextChangedListener(watcher);
			holder.seqDoubleWidth.addTextChangedListener(watcher);
			holder.seqBold.addTextChangedListener(watcher);
			holder.seqCarriageReturn.addTextChangedListener(watcher);
			holder.seqNextLine.addTextChangedListener(watcher);
			holder.seqNextPage.addTextChangedListener(watcher);
			holder.seqInitPrinter.addTextChangedListener(watcher);
			holder.linesPerPage.addTextChangedListener(watcher);
			holder.seqOpenDrawer.addTextChangedListener(watcher);
			holder.charsetSpinner.setOnItemSelectedListener(watcher);

			// On SunmiPortrait and Pax devices the dialog window is set to full width and 1300 px
			// high, and this is redone each time a row is bound.
			if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax))
				TTextPrintersPreference.this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 1300);

			// Return the completed view to render on screen
			return convertView;
		}
	}
}
