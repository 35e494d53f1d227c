package fiscal.printer2;

import app.display.Display2;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.DeviceStatus;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.DocumentMode;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.printer2.FiscalReports.FiscalReportImpl;
import fiscal.printer2.PrinterStatus.State;
import fiscal.text.StringUtils;
import item.Item;
import item.KitchenOrderException;
import java.util.logging.Level;
import service.Executor;
import app.print.template.TemplateContext;

public class FiscalPrinterDriver extends BasePrinter implements Display2, Executor {

	@Override
	public DeviceStatus getFiscalReport(int reps) throws PrinterException {
		DeviceStatus fs = null;
		State st = null;
		boolean zeroRate = false;
		Decimal amt = null;

		Amounts.fromInt(0);
		Amounts.fromInt(0);
		Amounts.fromInt(0);

		// read current status
		readStatus();

		// count VAT rates that are not disabled (101)
		int cnt = 0;
		for (Decimal rate : status.vatRates) {
			if (rate.compareTo2(Amounts.fromInt(101)) != 0) {
				cnt++;
			}
		}
		fs = new FiscalReportImpl(cnt, "Posnet Thermal 1.02");

		// getting general data
		if ((reps & 1) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			st = status;
			frep.transactionCount = st.transactionCount;
			frep.voidedFlag = true;
			if (st.pageCount != -1) {
				frep.pageCount = st.pageCount;
				frep.cancelled = true;
			}
			if (st.subtotalCount != -1) {
				frep.subtotalCount = st.subtotalCount;
				frep.dirty = true;
			}
		}

		// getting record count from the printer reply
		if ((reps & 0x20) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			
			try {
				String s;
				
				s = readReply("");
				frep.recordCount = Integer.valueOf(StringUtils.getField(s, 6, "\r"));
				frep.zeroFlag = true;
			} catch (Exception ee) {
				this.printLine("", ee.getMessage(), 0);
			}
		}
		
		// getting sales total
		if ((reps & 2) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			frep.total = Amounts.copyOf(status.total);
			frep.totalized = true;
		}

		// tax items from the daily totals; rate 100 means zero rate
		if ((reps & 4) > 0) {
			int j = 0;
			for (int i = 0; i < status.vatRates.length; i++) {
				if (status.vatRates[i].compareTo2(Amounts.fromInt(101)) == 0) {
					continue;
				}
				if (status.vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
					amt = Amounts.fromInt(0);
					zeroRate = true;
				} else {
					amt = Amounts.copyOf(status.vatRates[i]);
					zeroRate = false;
				}
				Decimal div = amt.divideHalfUp(Amounts.HUNDRED, 4)
						.add2(Amounts.fromInt(1));
				((FiscalReportImpl)fs).setTaxItemNet(j, amt, zeroRate, (char)('A'+i),
						status.dailyTotals[i].divideHalfUp(div, 2), status.dailyTotals[i]);
				j++;
			}
			((FiscalReportImpl)fs).dailyFlag = true;
		}

		// tax items from the tax totals; rate 100 means zero rate
		if ((reps & 0x10) > 0) {
			int j = 0;
			for (int i = 0; i < status.vatRates.length; i++) {
				if (status.vatRates[i].compareTo2(Amounts.fromInt(101)) == 0) {
					continue;
				}
				if (status.vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
					amt = Amounts.fromInt(0);
					zeroRate = true;
				} else {
					amt = Amounts.copyOf(status.vatRates[i]);
					zeroRate = false;
				}
				Decimal div = amt.divideHalfUp(Amounts.HUNDRED, 4)
						.add2(Amounts.fromInt(1));
				((FiscalReportImpl)fs).setTaxItem(j, amt, zeroRate, (char)('A'+i),
						status.taxTotals[i].divideHalfUp(div, 2), status.taxTotals[i]);
				j++;
			}
			((FiscalReportImpl)fs).printedFlag = true;
		}

		// getting status data
		if ((reps & 8) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			st = status;
			frep.sequence = st.sequence;
			frep.text = st.text;
			frep.copyText = "";
			frep.reportType = st.mode == 1 ? DocumentMode.FISCAL
					: DocumentMode.TRAINING;
			frep.reset = true;
			frep.closed = true;
			frep.paperOut = true;
			frep.cashDrawer = true;
		}

		return fs;
	}

	@Override
	public void printDocument(Receipt rcrd, String text, String cont,
			VatRate dflt, Decimal purch, Decimal sale, Discount disc,
			String[] banner, String copy) throws PrinterException {
		printDocumentInternal(rcrd, text, cont, dflt, purch, sale, disc, banner, copy, false);
	}
	
	@Override
	protected void finalize() {
	}

	@Override
	public void printKitchenOrder(final Item inputItem)
			throws KitchenOrderException {
		boolean freePrinterNumber;
		
		try{
			Item item = inputItem;
	
			String s, s2, s3;
	
			beginPrintout(200, 1);
	
			s = item.getComments().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE";
			printFormatted(200, 0, s, true, false, 0, true, 0);
			printEmptyLine(200);
			freePrinterNumber = item.getPrinterNumber() == -1;
			s = "Kasa: "
					+ StringUtils.padLeft(freePrinterNumber ? "" : item.getSeatNumber()
							+ "", 32, ' ');
			printFormatted(200, 0, s, false, false, 0, false, 0);
			if (item.getComments().length() > 0) {
				s = "Dokument: "
						+ StringUtils.padLeft(item.getDescriptionText(), 30, ' ');
				printFormatted(200, 0, s, false, false, 0, false, 0);
			}
			s = "Czas: "
					+ StringUtils.padLeft(item.getKitchenTime().format(""), 32, ' ');
			printFormatted(200, 0, s, false, false, 0, false, 0);
			if (item.getDescription2() != null && item.getDescription2().length() > 0) {
				s = "Numer pagera: "
						+ StringUtils.padLeft(item.getDescription2(), 26, ' ');
				printFormatted(200, 0, s, false, false, 0, false, 0);
			}
			printEmptyLine(200);
			if (item.getComments().length() > 0) {
				s = "" + (freePrinterNumber ? "" : "Zlecenie nr " + item.getDescription1());
				printFormatted(200, 0, s, true, false, 0, true, 0);
				s = "" + (item.getComments() != null && item.getComments().length() > 0 ? "Stolik nr " + item.getComments() : "");
				printFormatted(200, 0, s, false, false, 0, true, 0);
			}
			s = "" + (item.getDescription5()  != null && item.getDescription5().length() > 0 ? item.getDescription5() : "");
			printFormatted(200, 0, s, false, false, 0, true, 0);

			boolean sold = false;
			if (item.isDeleted()) {
				s = "Anulowano";
				printFormatted(200, 0, s, false, false, 1, true, 0);
				sold = true;
			}
			
			if (item.isChanged() && !item.isDeleted()) {
				s = "Nastąpiły zmiany";
				printFormatted(200, 0, s, false, false, 1, true, 0);
			}
			
			if (item.isFormulaItem()) {
				s = "";
				printFormatted(200, 0, s, false, false, 1, true, 0);
			}
			
			printEmptyLine(200);
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			s = "LP | PRODUKT                   | " + convertText("");
			printText(200, 0, s);
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			item.clearChanges();
			for (int i = 0; i < item.getPriority(); i++) {
				boolean f = false;
				for (int j = 0; j < item.getItems().length; j++) {
					if (item.getItem(i).getDescription1() != null) {
						if (item.getItem(i).getDescription1()
								.equals(item.getItems()[j].getDescription1())) {
							f = true;
						}
					}
				}
				String[] ss = item.getItem(i).getModifiers();
				s = "";
				String s7 = null;
				String sign;

				// 999 means no line number
				if (item.getItem(i).clearChanges() == 999) {
					s3 = "";
				} else {
					s3 = Integer.toString(item.getItem(i).clearChanges());
				}

				s2 = convertText(item.getItem(i).getName());
				if (item.getItem(i).isChanged() == true && f == false) {
					s2 = "## " + s2;
				}
				if (item.getItem(i).isAddition()) {
					s2 = "-" + s2;
				} else if (item.getItem(i).isComponent()) {
					s2 = "-" + s2;
				}

				s7 = "";
				Decimal ileSztuk = item.getItem(i).getQuantity();
				if (ileSztuk != null) {

					if (item.getItem(i).getParentUuid() 
							&& "Normal".equals(item.getItem(i).getKind())
							|| sold) {
						s7 = "anul.";
						sign = "";
					} else {
						if (f) {
							s7 = "";
							sign = "";
						} else {
							if (item.getItem(i).getItemId() == -6) {
								sign = "";
								s7 = "";
							} else if (item.getItem(i).isWeighed()) {
								s7 = "wazone";
								sign = "";
							} else {
								ileSztuk = item.getItem(i).getQuantity();
								sign = "";
								if (item.isChanged()) {
									if (item.getItem(i).getItemName()) {
										ileSztuk = null;
									} else {
										if (ileSztuk.isPositive())
											sign = "+";
										else
											sign = "-";
										if (ileSztuk.isNegative())
											ileSztuk = ileSztuk.negate();
									}
								}
								
								s7 = ileSztuk == null ? "" : ileSztuk
										.format("0.000");
							}
						}
					}
				} else {
					s7 = "";
					sign = "";
				}
				String[] ss2 = s2.trim().length() > 27 ? StringUtils.splitLines(s2
						.trim(), 27) : new String[]{StringUtils.padRight(s2.trim(), 27, 27,' ')};
				for (int zzz = 0; zzz < ss2.length; zzz++) {
					s2 = "";
					s = zzz == 0 ? StringUtils.padRight(s3, 3,  3,' ')
							: StringUtils.padRight("",3,  3,' ');
	
					s2 = s2 + s + "|"
							+ StringUtils.padRight(ss2[zzz], 27,  27,' ') + "|";
					if (zzz == 0) {
						s2 = s2 + sign;
						s2 = s2 + StringUtils.padLeft(s7, 38 - s2.length(), ' ');
					}
					if ("-".equals(sign) || "anul.".equals(s7)) {
						printFormatted(200, 0, s2, false, true, 0,
								false, 0);
					} else {
						printText(200, 0, s2);
					}
				}
				s = item.getItem(i).getNote();
				if (s != null && s.length() > 0) {
					String[] s6 = StringUtils.splitLines(s, 20);
					s3 = "   |  - ";
					for (int j6 = 0; j6 < s6.length; j6++) {
						String up = convertText(s6[j6].replaceAll("", ""));
						printText(
								200,
								0,
								StringUtils.padRight(s3 + up, 28, 28, ' ')
										+ "|        ");
						s3 = "   |    ";
					}
				}
				if (!item.getItem(i).isComponent() && ss != null) {
					for (int j6 = 0; j6 < ss.length; j6++) {
						String up = convertText(ss[j6].replaceAll("", ""));
						printText(200, 0,
								StringUtils.padRight("   |  * " + up, 28, 28,' ') + "|        ");
					}
					
				}
			}
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			String fff = item.getDescription4();
			String xxx = item.getDescription1();
			if (fff != null && fff.length() > 0) {
				printFormatted(200, 0, "", false, false, 0, false, 0);
				fff = convertText(fff);
				String[] sss =  StringUtils.splitLines(fff, 38);
				for (String ss1 : sss) {
					printText(200, 0, ss1);
				}
			}
	
			printEmptyLine(200);
			if (xxx != null && xxx.length() <= 3
					&& !StringUtils.containsAny(xxx, StringUtils.ALPHABET)) {
				int csIdx = StringUtils.parseInt(xxx, 0);
				if (csIdx > 0) {
					String[] arr = StringUtils.bigNumberLines(csIdx, state1_Fiscal ? 3 : -1, 5);
					for (int k = 0; k < arr.length; k++) {
						s = arr[k];
						printFormatted(200, 0, s, true, false, 0, true, 0);
					}
				}
			}
			printEmptyLine(200);
	
			endPrintout(200);
	
		} catch (PrinterException e) {
			throw new KitchenOrderException(
					"Błąd podczas wydruku zamówienia kuchennego", e);
		}
	
	}

	@Override
	protected String readReply(String cmd) throws PrinterException {
		for (;;) {
			sendCommand(cmd);
			try {
				return readResponse();
			} catch (PrinterException ex) {
				waitUntilReady();
			}
		}
	}
	
	@Override
	protected String resolveVariable(TemplateContext tmpl, String suff,
			String var, int num) {
		if (var.equals("PageNo")) {
			return String.valueOf(lineSpacing);
		}
		if (var.equals("CopyName")) {
			return copyName;
		}
		if (num < 0) {
			return tmpl.resolveValue(suff, var);
		} else {
			return tmpl.formatValue(suff, num, 0, var);
		}
	}

	@Override
	public void flush() {
		try {
			final String name = "displaySleep()";

			logger.log(Level.FINER, "-> " + name);
			sendCommand(appendChecksum(String.format("")));
			logger.log(Level.FINER, "<- " + name);
		} catch (PrinterException ex) {
			logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
			logger.log(Level.FINER, "<-! " + "displaySleep()");
			ex.printStackTrace();
		}
		
	}

	protected PrinterHelper helper = null;

	@Override
	public void initHelper() {
		if (enabled) {
			helper = new PrinterHelper(this);
			helper.start2();
		} else {
			helper = null;
		}
	}

	private int lineSpacing;
	private String copyName;

	private final boolean enabled;

}
