/*
 * Drives one text printer. Port, format and printer number are read either from a preference
 * section or from a parameter object. The port text is parsed, a communication port is opened for
 * its type, and that port is wrapped in a print driver. The test and kitchen templates for the
 * chosen format are then loaded. Printing looks up a template by key and hands it, with the
 * caller's data, to the driver; dispose releases the driver.
 */
package app.printer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.printer2.PrinterFactory;
import app.report.PrefStore;
import app.resources.ErrorMessages;
import app.ui.AppContext;
import comm.CommPort;
import pl.com.galnolix.android.serialport.SerialPortFactory;
import pl.com.galnolix.android.serialport.SerialPortInfo;
import print.document.PrinterDriver;
import service.Bundle2;
import service.Executor;

public class TextPrinter implements Printer {

	private Map<String, Bundle2> templates = new HashMap<String, Bundle2> ();
	private String port = "";
	private String format = "";
	private int printerNo = 0;
	/**
	 * Both widths stay at 32 when a template fails to load, because loadTemplates sets them only
	 * after both templates are loaded.
	 */
	private int columns = 32;
	private int doubleWidthColumns = 32;
	private String sectionName;

	private Executor printEngine = null;

	public TextPrinter(String sectionName) {
		this.sectionName = sectionName;
		PrefStore prefs = AppContext.getInstance().basicSettings(this.sectionName);

		port = prefs.readStringOr("Port","TCPIP:192.168.0.100;1000");
		format = prefs.readStringOr("Format","48_characters");
		printerNo = prefs.readIntOr("PrinterNo",0);

		SerialPortInfo portInfo = SerialPortFactory.parsePort(port);
		CommPort comPort = SerialPortFactory.createPortForDriver(AppContext.getInstance().getContext(), portInfo.getType(), AppContext.getInstance().getLogger());
		printEngine =
				new PrinterDriver(prefs, AppContext.getInstance().getLogger(), comPort);

		templates = loadTemplates(format);
	}

	/**
	 * Unlike the section constructor, this one leaves sectionName null and passes the parameter
	 * object itself to the driver.
	 */
	public TextPrinter(TextPrinterParams params) {
		port = params.port;
		format = params.format;
		printerNo = params.printerNo;

		SerialPortInfo portInfo = SerialPortFactory.parsePort(port);
		CommPort comPort = SerialPortFactory.createPortForDriver(AppContext.getInstance().getContext(), portInfo.getType(), AppContext.getInstance().getLogger());
		printEngine =
				new PrinterDriver(params, AppContext.getInstance().getLogger(), comPort);

		templates = loadTemplates(format);
	}

	/**
	 * Picks two templates and the line widths by format name. An unknown name falls back to the
	 * 48-column templates, but with 32 double-width columns instead of 34. A load failure is
	 * printed and leaves entries missing from the map, which printTemplate then reports.
	 */
	private Map<String, Bundle2> loadTemplates(String format) {
		Map<String, Bundle2> templates = new HashMap<String, Bundle2>();
		try {
			if (format.equals("48_characters")) {
				templates.put("Test", PrinterFactory.loadFormat(ErrorMessages.TEST_48));
				templates.put("KitchenDoc", PrinterFactory.loadFormat(ErrorMessages.KITCHEN_48));
				columns = 48;
				doubleWidthColumns = 34;
			} else if (format.equals("42_characters")) {
				templates.put("Test", PrinterFactory.loadFormat(ErrorMessages.TEST_42));
				templates.put("KitchenDoc", PrinterFactory.loadFormat(ErrorMessages.KITCHEN_42));
				columns = 42;
				doubleWidthColumns = 29;
			} else if (format.equals("32_characters")) {
				templates.put("Test", PrinterFactory.loadFormat(ErrorMessages.TEST_32));
				templates.put("KitchenDoc", PrinterFactory.loadFormat(ErrorMessages.KITCHEN_32));
				columns = 32;
				doubleWidthColumns = 21;
			} else {
				templates.put("Test", PrinterFactory.loadFormat(ErrorMessages.TEST_48));
				templates.put("KitchenDoc", PrinterFactory.loadFormat(ErrorMessages.KITCHEN_48));
				columns = 48;
				doubleWidthColumns = 32;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return templates;
	}

	private void printTemplate(TemplateContext dataSource, String key) throws TemplateException {
		final Bundle2 bundle = templates.get(key);
		// A missing template becomes a TemplateException naming the key, for example
		// KitchenDoc.xml.
		if (bundle == null) {
			throw new TemplateException("Brak formatu wydruku "+key+".xml");
		}
		printEngine.execute(
				bundle,
				dataSource,
				null);
	}

	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public int getPrinterNo() {
		return printerNo;
	}

	@Override
	public void print(TemplateContext data) throws TemplateException {
		printTemplate(data, "KitchenDoc");
	}

	@Override
	public int getDoubleWidthColumns() {
		return doubleWidthColumns;
	}

	@Override
	public void dispose() {
		printEngine.dispose();
	}

	/** Prints the test template with an empty data source. */
	public void printTestPage(TemplateContext dataSource) throws TemplateException {
		printTemplate(new NullTemplateSource(), "Test");
	}

}
