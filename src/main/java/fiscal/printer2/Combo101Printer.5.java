package fiscal.printer2;

import datetime.DateUtils;
import decimal.Amounts;
import fiscal.text.StringUtils;
import item.OrderException;
import tax.TaxSummary;

/**
 * Combo101 driver that prints documents through the printer's numbered forms, 38 characters wide
 * for free text.
 */
class Combo101Printer extends AbstractFiscalPrinter {

	/**
	 * Every free-text line of the invoice form is laid out to this width; the fixed column widths
	 * below add up to it.
	 */
	private static final int MAX_LINE_WIDTH_FREE_TEXT = 38;

	// numery formatek drukarki
	private static final int INVOICE_FORM      = 42;
	private static final int ORDER_NUMBER_FORM = 3;

    @Override
    public FiscalPrinter.Document2 printInvoice(PrinterModel model, FiscalPrinter.Invoice[] invoices, boolean copy) throws PrinterException {
    	String text = "";
    	try {
	    	// --- nagłówek ---
	    	beginForm(INVOICE_FORM, 1);
	    	printFormText(INVOICE_FORM, 19, "");
			String[] tokens = StringUtils.wrapText(model.getPostCode() + " " + model.getReference(), MAX_LINE_WIDTH_FREE_TEXT);
    	    for (String line : tokens) {
    	    	// Centering happens after charset conversion, so the width is counted on the text
    	    	// actually sent to the printer.
    	    	line = StringUtils.center(toPrinterCharset(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, line);
    	    }
			// The duplicate line carries the current date at the time of printing, not a date
			// taken from the model.
			if (model.isCardPayment()) {
				text = "DUPLIKAT Z DNIA" + ' ' + DateUtils.now().format("dd.MM.yyyy");
    	    	text = StringUtils.center(toPrinterCharset(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, text);
			}
			if (model.getOperator() != null && model.getOperator().length() > 0) {
				tokens = StringUtils.wrapText(model.getOperator(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(toPrinterCharset(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
			if (model.getAddress() != null && model.getAddress().length() > 0) {
				tokens = StringUtils.wrapText(model.getAddress(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(toPrinterCharset(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
			// The "KSeF nr." caption and the number itself are printed only when the number is
			// non-empty.
			if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
    	    	text = "KSeF nr.";
    	    	text = StringUtils.center(toPrinterCharset(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, text);
				tokens = StringUtils.wrapText(model.getVatNumber(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(toPrinterCharset(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
    		printFormText(INVOICE_FORM, 19, "");
			if (model.getRemark() != null && model.getRemark().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Status KSeF: ") + toPrinterCharset(model.getRemark()));
			}
			if (model.getOwner() != null && model.getOwner().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Data wyst. KSeF: ") + model.getOwner());
			}
			if (model.getPayment() != null) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Data wystawienia: ") + model.getPayment().format("dd-MM-yyyy"));
			}
			if (model.getRefund() != null) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Data dokonania dostawy"));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("lub wykonania usługi: ") + model.getRefund().format("dd-MM-yyyy"));
			}
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Numer kasy: ") + model.getCompany()   );
			if (model.getFooter() != null && !model.getFooter().isEmpty()) {
				// Continuation lines are indented by 17 spaces, the length of "Numer systemowy: ",
				// so each piece is wrapped to 38 - 17 = 21 characters. Adding a space after each
				// comma gives the wrapper break points in comma-separated lists.
				tokens = StringUtils.wrapText(model.getFooter().replace(",", ", "), MAX_LINE_WIDTH_FREE_TEXT - 17);
				for (int i = 0; i < tokens.length; i++) {
					String line = tokens[i];
					if (i == 0) {
			    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Numer systemowy: ") + line);
					} else {
			    		printFormText(INVOICE_FORM, 19, toPrinterCharset("                 ") + line);
					}
				}
			}
			if (model.getKind() != null && !model.getKind().isEmpty()) {
				// The width is 38 - 15 = 23 because "Typ sprzedaży: " is 15 characters; later
				// lines are indented by the same 15 spaces.
				tokens = StringUtils.wrapText(model.getKind(), MAX_LINE_WIDTH_FREE_TEXT - 15);
				for (int i = 0; i < tokens.length; i++) {
					String line = tokens[i];
					if (i == 0) {
			    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Typ sprzedaży: ") + line);
					} else {
			    		printFormText(INVOICE_FORM, 19, toPrinterCharset("               ") + line);
					}
				}
			}
    		printFormText(INVOICE_FORM, 19, "");
    		// Exactly one of KOPIA or ORYGINAŁ is printed, chosen by the copy flag.
    		if (copy) {
	    	    text = "KOPIA";
	        	text = StringUtils.center(toPrinterCharset(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	    		printFormText(INVOICE_FORM, 19, text);
    		} else {
	    	    text = "ORYGINAŁ";
	        	text = StringUtils.center(toPrinterCharset(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	    		printFormText(INVOICE_FORM, 19, text);
    		}
    		printFormText(INVOICE_FORM, 19, "");

	    	// --- sprzedawca ---
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("Sprzedawca:"));
    	    tokens = StringUtils.wrapText(model.getSummary().getName(), MAX_LINE_WIDTH_FREE_TEXT);
    	    for (int i = 0; i < tokens.length; i++) {
    	        printFormText(INVOICE_FORM, 19, toPrinterCharset(tokens[i]));
    	    }
            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getSummary().getAddress(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getSummary().getCityLine(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, toPrinterCharset("NIP: " + model.getSummary().getTaxId()));
            // The bank account and BDO lines are optional and are skipped when null or empty.
            if (model.getSummary().getBankAccount() != null && model.getSummary().getBankAccount().length() > 0) {
                printFormText(INVOICE_FORM, 19, toPrinterCharset("Numer konta bankowego:"));
                printFormText(INVOICE_FORM, 19, toPrinterCharset(model.getSummary().getBankAccount()));
            }
            if (model.getSummary().getBdoNumber() != null && model.getSummary().getBdoNumber().length() > 0) {
                printFormText(INVOICE_FORM, 19, toPrinterCharset("Numer rejestrowy BDO: " + model.getSummary().getBdoNumber()));
            }

	        // The third-party block is printed only when getMode returns an object.
	        if (model.getMode() != null) {
	            printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
	            printFormText(INVOICE_FORM, 19, toPrinterCharset(model.getMode().getTitle() + ":"));
	        	tokens = StringUtils.wrapText(model.getMode().getName(), MAX_LINE_WIDTH_FREE_TEXT);
	            for (int i = 0; i < tokens.length; i++) {
	                printFormText(INVOICE_FORM, 19, toPrinterCharset(tokens[i]));
	            }
	            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getMode().getAddress(), MAX_LINE_WIDTH_FREE_TEXT)));
	            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getMode().getCityLine(), MAX_LINE_WIDTH_FREE_TEXT)));
	            printFormText(INVOICE_FORM, 19, toPrinterCharset("NIP: " + model.getMode().getTaxId()));
	        }

	    	// --- nabywca ---
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
    		printFormText(INVOICE_FORM, 19, toPrinterCharset(model.getReceiptDetails().getTitle() + ":"));
        	tokens = StringUtils.wrapText(model.getReceiptDetails().getName(), MAX_LINE_WIDTH_FREE_TEXT);
            for (int i = 0; i < tokens.length; i++) {
                printFormText(INVOICE_FORM, 19, toPrinterCharset(tokens[i]));
            }
            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getReceiptDetails().getAddress(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(model.getReceiptDetails().getPostCode() + " " + model.getReceiptDetails().getCity(), MAX_LINE_WIDTH_FREE_TEXT)));
    		// Each optional buyer field prints only when non-null and non-empty. Remarks are cut
    		// to the 38-character line width.
    		if (model.getReceiptDetails().getDriver() != null && !model.getReceiptDetails().getDriver().isEmpty())
    			printFormText(INVOICE_FORM, 19, toPrinterCharset("Kierowca: " + model.getReceiptDetails().getDriver()));
    		if (model.getReceiptDetails().getRegistrationNumber() != null && !model.getReceiptDetails().getRegistrationNumber().isEmpty())
    			printFormText(INVOICE_FORM, 19, toPrinterCharset("Numer rejestracyjny: " + model.getReceiptDetails().getRegistrationNumber()));
    		if (model.getReceiptDetails().getOdometer() != null && !model.getReceiptDetails().getOdometer().isEmpty())
    			printFormText(INVOICE_FORM, 19, toPrinterCharset("Stan licznika: " + model.getReceiptDetails().getOdometer()));
    		if (model.getReceiptDetails().getCarType() != null && !model.getReceiptDetails().getCarType().isEmpty())
    			printFormText(INVOICE_FORM, 19, toPrinterCharset("Typ samochodu: " + model.getReceiptDetails().getCarType()));
    		if (model.getReceiptDetails().getRemarks() != null && !model.getReceiptDetails().getRemarks().isEmpty())
    			printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth("Uwagi: " + model.getReceiptDetails().getRemarks(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, toPrinterCharset("NIP: " + model.getReceiptDetails().getTaxId()));
            printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));

	    	// --- pozycje ---
	        if (model.isOpen()) {
	        	printFormText(INVOICE_FORM, 19, toPrinterCharset("Nazwa     Ilość JM *Cena Jedn. Brutto "));
	        } else {
	    	    printFormText(INVOICE_FORM, 19, toPrinterCharset("Nazwa      Ilość JM *Cena Jedn. Netto "));
	        }
    		printFormText(INVOICE_FORM, 19, toPrinterCharset(" Wart.Netto Stawka Podatek Wart.Brutto"));
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
            for (PrinterModel.Line line : model.getLines()) {
            	// długa nazwa towaru drukowana w osobnym wierszu
            	String data = line.getName();
                // Item names longer than 18 characters do not fit the name column, so the first 38
                // characters go on a line of their own. Any rest beyond 38 goes back into the
                // 18-wide column below. For example, a 45-character name prints 38 characters
                // alone, then its last 7 in the column. A name of 19 to 38 characters leaves the
                // column empty.
                if (data.length() > 18) {
            		printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight(data, MAX_LINE_WIDTH_FREE_TEXT, MAX_LINE_WIDTH_FREE_TEXT, ' ')));
                	if (data.length() > MAX_LINE_WIDTH_FREE_TEXT)
	                	data = data.substring(MAX_LINE_WIDTH_FREE_TEXT);
	                else
	                	data = "";
                }
            	// With a nonzero discount and discounts enabled, the row shows the base price
            	// (before discount) and a separate Rabat or Narzut row follows. Otherwise the row
            	// shows the final price and no extra row is added.
            	if (!line.getDiscount().isZero() && printDiscounts) {
            		text = StringUtils.padRight(data, 18, 18, ' ');
                	// The row adds up to 18 + 6 + 4 + 2 + 8 = 38 characters, the full form width.
                	// Column widths here must stay in step with the header lines above.
                	text += StringUtils.padLeft(line.getQuantity().formatScaled(3), 6, ' ');
                	text += StringUtils.padLeft(line.getUnit(), 4, ' ');
                	text += " *";
                    if (model.isOpen()) {
                    	text += StringUtils.padRight(line.getBaseGrossPrice().format("0.00"), 8, 8, ' ');
                    } else {
                        text += StringUtils.padRight(line.getBaseNetPrice().format("0.00"), 8, 8, ' ');
                    }
                    printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
                    // A negative discount is a rebate and is printed negated, so it shows as a
                    // positive amount. A positive one is printed as a markup only when
                    // printMarkups is set, again negated, and is silently skipped otherwise.
                    if (line.getDiscount().isNegative()) {
                    	text = StringUtils.padRight("Rabat:", 26, 26, ' ');
                    	text += StringUtils.padRight(line.getDiscount().negate().format("0.00"), 12, 12, ' ');
                        printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
                    } else if (printMarkups) {
                    	text = StringUtils.padRight("Narzut:", 26, 26, ' ');
                    	text += StringUtils.padRight(line.getDiscount().negate().format("0.00"), 12, 12, ' ');
                        printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
                    }
            	} else {
                	text = StringUtils.padRight(data, 18, 18, ' ');
                	text += StringUtils.padLeft(line.getQuantity().formatScaled(3), 6, ' ');
                	text += StringUtils.padLeft(line.getUnit(), 4, ' ');
                	text += " *";
                    if (model.isOpen()) {
                        text += StringUtils.padRight(line.getGrossPrice().format("0.00"), 8, 8, ' ');
                    } else {
                    	text += StringUtils.padRight(line.getNetPrice().format("0.00"), 8, 8, ' ');
                    }
                    printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
            	}
            	// The second row per item adds up to 2 + 9 + 3 + 1 + 8 + 15 = 38 characters,
            	// matching the " Wart.Netto Stawka Podatek Wart.Brutto" header.
            	text = "  " + StringUtils.padRight(line.getNetValue().format("0.00"), 9, 9, ' ');
            	text += StringUtils.padLeft(line.getVatRate(), 3, ' ');
            	text += '%';
            	text += StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
            	text += StringUtils.padLeft(line.getGrossValue().format("0.00"), 15, ' ');
                printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
            }
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));

    		// --- podsumowanie podatków ---
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
            for (int i = 0; i < model.getTaxRates().length; i++) {
                TaxSummary summary = model.getTaxRates()[i];
            	// The tax summary row adds up to 3 + 12 + 11 + 12 = 38 characters. The rate name
            	// plus '%' is cut or padded to exactly 3.
            	text = StringUtils.padRight(summary.getRate().getName() + '%', 3, 3, ' ');
            	text += StringUtils.padLeft(summary.getNet().format("0.00"), 12, ' ');
            	text += StringUtils.padLeft(summary.getVat().format("0.00"), 11, ' ');
            	text += StringUtils.padLeft(summary.getGross().format("0.00"), 12, ' ');
                printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
            }
        	// The totals row leaves the 3-character rate column blank, so its figures line up
        	// under the per-rate columns.
        	text = "   " + StringUtils.padLeft(model.getNet().format("0.00"), 12, ' ');
        	text += StringUtils.padLeft(model.getBalance().format("0.00"), 11, ' ');
        	text += StringUtils.padLeft(model.getSubtotal().format("0.00"), 12, ' ');
            printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
            printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
        	String amount = model.getCashAmount().format("0.00");
    	    // Right-aligns the amount by padding the label to 38 minus the amount length. For
    	    // example, "1234.56" (7 characters) pads "Razem: " to 31, giving a 38-character line.
    	    printFormText(INVOICE_FORM, 19, StringUtils.padRight("Razem: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount);

    		// --- opakowania zwrotne ---
	        if (!model.getTotal().isZero() || !model.getRounding().isZero()) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("        Opakowania zwrotne            "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
	        	if (!model.getTotal().isZero())
		            for (PrinterModel.Payment payment : model.getItems()) {
		            	// A packaging row is 6 + 12 + 4 + 1 + 7 + 8 = 38 characters. Returns print
		            	// quantity and value with the sign flipped, while sales print them as
		            	// stored.
		            	text = "Zwrot " + StringUtils.padRight(payment.getName(), 12, 12, ' ');
		            	text += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, ' ') + "*";
		            	text += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
		            	text += StringUtils.padLeft(payment.getValue().negate().format("0.00"), 8, ' ');
		                printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
		            }
	        	if (!model.getRounding().isZero())
		            for (PrinterModel.Payment payment : model.getPayments()) {
		            	text = "Sprz. " + StringUtils.padRight(payment.getName(), 12, 12, ' ');
		            	text += StringUtils.padLeft(payment.getQuantity().format("0"), 4, ' ') + "*";
		            	text += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
		            	text += StringUtils.padLeft(payment.getValue().format("0.00"), 8, ' ');
		                printFormText(INVOICE_FORM, 19, toPrinterCharset(text));
		            }
	        	amount = model.getChange().format("0.00");
	    	    printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Razem: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(),
	    	    		MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("--------------------------------------"));
	        }

	    	// --- do zapłaty ---
    		printFormText(INVOICE_FORM, 19, "");
        	amount = model.getHeader().format("0.00");
	    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Do zapłaty: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(),
	    			MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
        	// The split-payment lines are printed only when both the net and VAT parts are
        	// nonzero.
        	if (!model.getTax().isZero() && !model.getGross().isZero()) {
	    		printFormText(INVOICE_FORM, 19, StringUtils.padRight(toPrinterCharset("W tym minimum podzieloną płatnością:"), MAX_LINE_WIDTH_FREE_TEXT, MAX_LINE_WIDTH_FREE_TEXT, ' '));
		    	printFormText(INVOICE_FORM, 19, toPrinterCharset(padRightText("Netto: " + model.getTax().format("0.00"), "VAT: " + model.getGross().format("0.00"), MAX_LINE_WIDTH_FREE_TEXT)));
	    	}

	    	// --- część słowna ---
	    	printFormText(INVOICE_FORM, 19, toPrinterCharset("Słownie:"));
	        // The amount in words is cut to a single 38-character line.
	        printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.fitToWidth(Amounts.toPolishWords(model.getHeader()), MAX_LINE_WIDTH_FREE_TEXT)));

    		// --- rabat lub narzut ---
	    	printFormText(INVOICE_FORM, 19, "");
    		// A zero deposit prints nothing. A negative one is labelled Rabat, otherwise Narzut.
    		// Unlike the per-item rebate, the amount keeps its own sign.
    		if (!model.getDeposit().isZero()) {
	        	amount = model.getDeposit().format("0.00");
	        	if (model.getDeposit().isNegative())
	        		text = StringUtils.padRight("Rabat: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount;
	        	else
	        		text = StringUtils.padRight("Narzut: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount;
	    		printFormText(INVOICE_FORM, 19, text);
	    	}
			// The due date line appears only when a date is set. PeriodType DAY selects the "on
			// the day" wording, and any other type selects "within the term" wording.
			if (model.getDiscount() != null) {
				if (model.getPeriodType().equals(PrinterModel.PeriodType.DAY)) {
		        	amount = model.getDiscount().format("dd.MM.yyyy");
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Płatne w dniu: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
				else {
		        	amount = model.getDiscount().format("dd.MM.yyyy");
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Płatne w terminie: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}
        	amount = model.getQuantity().format("0.00");
	    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Zapłacono: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));

			// A null or zero amount skips this line; otherwise the terminal id becomes its label.
			if (model.getAmount() != null && !model.getAmount().isZero()) {
				amount = model.getAmount().format("0.00");
		    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight(model.getTerminalId() + ":", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
			}
			printFormText(INVOICE_FORM, 19, toPrinterCharset("Forma płatności:"));
		    tokens = StringUtils.wrapText(model.getCardNumber(), MAX_LINE_WIDTH_FREE_TEXT );
		    for (String line : tokens) {
				printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
			}

	    	// --- adnotacje --
    		if (model.getCashier() != null && model.getCashier().length() > 0) {
				// Up to 28 characters fit on one line after the 10-character label. Longer values
				// get the label on its own line and the value cut into fixed 38-character pieces.
				if (model.getCashier().length() > 28) {
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset("Grupy GTU:"));
					tokens = StringUtils.splitFixed(model.getCashier(), MAX_LINE_WIDTH_FREE_TEXT );
				    for (String line : tokens) {
						printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
					}
				} else {
					amount = model.getCashier();
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Grupy GTU:", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}
			if (model.getCode() != null && model.getCode().length() > 0) {
				// Same 28-character threshold as above, but long comments are wrapped rather than
				// cut at fixed positions.
				if (model.getCode().length() > 28) {
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset("Komentarz:"));
					tokens = StringUtils.wrapText(model.getCode(), MAX_LINE_WIDTH_FREE_TEXT);
				    for (String line : tokens) {
						printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
					}
				} else {
					amount = model.getCode();
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.padRight("Komentarz:", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}

    		printFormText(INVOICE_FORM, 19, "");
            // The signature area is printed only when printSignatures is set.
            if (printSignatures) {
            	// --- miejsca na podpisy ---
            	printFormText(INVOICE_FORM, 19, toPrinterCharset(StringUtils.center(model.getLabel(), MAX_LINE_WIDTH_FREE_TEXT, ' ')));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("  ..................................  "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("     imię, nazwisko, podpis osoby     "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(" upoważnionej do wystaw. faktury VAT  "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("  ..................................  "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("     imię, nazwisko, podpis osoby     "));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(" upoważnionej do odbioru faktury VAT  "));
            }

	    	// --- weryfikacja w KSeF --
			if (model.getCity() != null && model.getCity().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("        Sprawdź fakturę w KSeF:       "));
				// The check value is cut into fixed 38-character pieces, so it prints exactly as
				// given, split only at the line width.
				tokens = StringUtils.splitFixed(model.getCity(), MAX_LINE_WIDTH_FREE_TEXT);
			    for (String line : tokens) {
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
				}
				// The KSeF number printed in the header is repeated here, directly under the check
				// value, and only when that value is present.
				if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
					tokens = StringUtils.splitFixed(model.getVatNumber(), MAX_LINE_WIDTH_FREE_TEXT);
				    for (String line : tokens) {
				    	printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
					}
				}
			}
			if (model.getGroup() != null && model.getGroup().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset(""));
	    		printFormText(INVOICE_FORM, 19, toPrinterCharset("        Sprawdź wystawcę w KSeF:      "));
				tokens = StringUtils.splitFixed(model.getGroup(), MAX_LINE_WIDTH_FREE_TEXT);
			    for (String line : tokens) {
			    	printFormText(INVOICE_FORM, 19, toPrinterCharset(line));
				}
			}
	        endForm(INVOICE_FORM);
	    } catch (PrinterException ex) {
	    	throw new PrinterException("Błąd podczas wydruku faktury", ex);
	    }
        return FiscalPrinterFactory.createReport();
    }

    @Override
    public void printOrderNumber(int order, String operator, String table) throws OrderException {
    	try {
			beginForm(ORDER_NUMBER_FORM, 0);
	    	try {
	    		printFormText(ORDER_NUMBER_FORM, 0, "", "");
	    		printFormText(ORDER_NUMBER_FORM, 0, "", toPrinterCharset("     NUMER ZAMÓWIENIA     "));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Data:    " + DateUtils.now().format("dd.MM.yyyy HH:mm"));
		        // Label and padded value come to 25 characters, one less than the 26 columns the
		        // big digits are centred in.
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Kasjer:" + StringUtils.padLeft(operator, 18, ' '));
		        if (table != null && table.length() > 0)
		        	printFormText(ORDER_NUMBER_FORM, 0, "", "Numer stolika:" + StringUtils.padLeft(table, 12, ' '));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
		        // With shortOrderNumber, the number is limited to its last 2 digits; otherwise
		        // every digit is printed.
		        String[] lines = StringUtils.bigNumberLines(order, (shortOrderNumber ? 2 : -1), 5);
		        for (int i = 0; i < lines.length; i++) {
					printFormText(ORDER_NUMBER_FORM, 0, "", StringUtils.center(lines[i], 26, ' '));
		        }
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
				String hial = Integer.toString(order);
		        // Keeps the last two digits when the number is longer than 2. For example, 1234
		        // prints "34", and 7 prints "7" unchanged.
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Numer: " + StringUtils.padLeft((shortOrderNumber ? hial.substring(hial.length() > 2 ? hial.length() - 2 : 0) : hial), 17, ' '));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
			} finally {
			    endForm(ORDER_NUMBER_FORM);
			}
	    } catch (PrinterException ex) {
	        throw new OrderException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
	    }
    }

}
