package fiscal.printer2;

import app.display.Display2;
import app.print.template.TemplateContext;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommException;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.AdditionalInfo.PrintLineType;
import fiscal.printer2.FiscalPrinter.Address;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Payment2;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.text.StringUtils;
import service.Executor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class FiscalPrinterDriver extends BasePrinter implements Display2, Executor {
	
	boolean dirtyFlag = false;
	private int displayRow = 0;
	private int displayColumn = 0;			
	private String[] displayLines = new String[4];
	
	private final int lineWidth;
	private final int columnWidth;	
	private final boolean cutEnabled;
	
    protected String formatAddressBlock(Address address_, Address address1_, int len)
    {
    	String s = new String();
        List list = new ArrayList();
        String cityLine = address_.getStreet() + ", " + address_.getPostalCode() + " " + address_.getCity();
        if(address_.getName().length() > len && cityLine.length() <= len)
        {
            String as[] = StringUtils.wrap(address_.getName(), len);
            list.add(as[0]);
            list.add(as[1]);
        } else
        {
            list.add(StringUtils.pad(address_.getName(), len, len, ' '));
            list.add(StringUtils.pad(address_.getStreet() + ",", len, len, ' '));
            cityLine = StringUtils.pad(address_.getPostalCode() + " " + address_.getCity(), len, len, ' ');
        }
        list.add(cityLine);
        list.add(StringUtils.pad("" + address_.getTaxId(), len, len, ' '));
        list.add(StringUtils.pad(" Odbiorca:", len, len, ' '));
        cityLine = address1_.getStreet() + ", " + address1_.getPostalCode() + " " + address1_.getCity();
        if(address1_.getName().length() > len && cityLine.length() <= len)
        {
            String as1[] = StringUtils.wrap(address1_.getName(), len);
            list.add(as1[0]);
            list.add(as1[1]);
        } else
        {
            list.add(StringUtils.pad(address1_.getName(), len, len, ' '));
            list.add(StringUtils.pad(address1_.getStreet() + ",", len, len, ' '));
            cityLine = StringUtils.pad(address1_.getPostalCode() + " " + address1_.getCity(), len, len, ' ');
        }
        list.add(cityLine);
        String line;
        for(Iterator iterator = list.iterator(); iterator.hasNext(); s = s + line + "\r")
            line = (String)iterator.next();

        if(s.endsWith("\r"))
            s = s.substring(0, s.length() - 1);
        return encodeText(s);
    }
    
    /**
  	 * ustawienie wiersza i kolumny na wyświetlaczu klienta
  	 */    
    @Override
    public void setCursor(int row, int column)
    {
        displayRow = row;
        displayColumn = column;
    }    
    
    /** Zwraca tekst pierwszej pozycji typu RECEIPT_ADVANCE_ID albo pusty tekst */
    protected String findReceiptAdvanceText(AdditionalInfo[] additionalInfo_) {
    	
    	String result = "";
    	for (AdditionalInfo info: additionalInfo_) {
    		if (info.getType() == PrintLineType.RECEIPT_ADVANCE_ID) {
    			result =  info.getText();
    			
    			break;
    		}
    	}
		return result;
	}
    
    @Override
    public void printSignedCardPayment(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTerminalReceipt(200, transactionData_, false);

                // drukujemy stopke
                if (transactionData_.getFooterText() != null && transactionData_.getFooterText().length() > 0) {
                    printEmptyLine(200);
                    String[] footerLines = StringUtils.wrap(transactionData_.getFooterText(), getPrintWidth());

                    for (String footerLineSplit_ : footerLines) {
                        printTextLine(200, 0, encodeText(footerLineSplit_), false, false, 0, true, 0);
                    }

                    printEmptyLine(200);
                }

                printEmptyLine(200);

                // podpis nie jest wymagany
                if (transactionData_.getSignatureCode().compareTo("") == 0) {
                    printTextLine(200, 0, encodeText("Signature not required"), false, false, 0, true, 0);
                }

                // karta zbliżeniowa
                if (transactionData_.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printTextLine(200, 0, encodeText("Contactless"), false, false, 0, true, 0);
                }

                // drukujemy szczegoly danej transakcji
                printEmptyLine(200);
                printCardDetails2(200, transactionData_, sendPinToTlv_);
            } finally {
                endPrintout(200);
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }    

    @Override
    public void printCorrectionHeader(Payment2[] payment2_, Cashier cashier_, String cashierNumber) throws PrinterException {
        this.openPort();
        CalendarDate clock = this.getClock();
        String cashCheck = this.cashCheck;
        String cashierText = "";
        if (cashCheck != null && this.operatorSpinner != null) {
        	cashierText = String.format("", new Object[]{
                    StringUtils.truncate(cashCheck, 8), StringUtils.truncate(this.encodeText(this.getCashierName(this.operatorSpinner)), 17)});
        }
        if (cashier_ != null && cashierNumber != null && cashierNumber.length() > 0) {
        	cashierText = String.format("", new Object[]{
                    StringUtils.truncate(cashierNumber, 8), StringUtils.truncate(this.encodeText(this.getCashierName(cashier_)), 17)});
        }
        this.sendDocumentHeader(this.appendChecksum(String.format("", new Object[]{clock.getYear() % 2000, clock.getMonth(), clock.getDayOfMonth(), cashierText})));

        try {
            this.syncClock(true);
        } catch (PrinterException e) {
            this.logger.log(Level.WARNING, MessageBundle.getInstance().getString("TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + e.getMessage());
        }

    }    

    @Override
    public void printPinVerified(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
        
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTerminalReceipt(200, transactionData_, false);
            	
                printEmptyLine(200);

                // podpis nie jest wymagany
                if (transactionData_.getSignatureCode().compareTo("") == 0) {
                    printTextLine(200, 0, encodeText("Signature not required"), false, false, 0, true, 0);
                }
                
                // pin verified
                printTextLine(200, 0, encodeText("PIN Verified"), false, false, 0, true, 0);

                // drukujemy szczegoly karty uzyte w transakcji
                printEmptyLine(200);
                printCardDetails2(200, transactionData_, sendPinToTlv_);
            }         
            finally {
                endPrintout(200);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }    

	protected String substitutePlaceholders(String input, String systemNo, String accountName, String accountNo) {
		String result = "@" + input;

		if (result.contains("@systemNo")) {
			result = result.replaceAll("@systemNo", systemNo != null ? systemNo : "");
		}

		if (result.contains("@accountName")) {
			result = result.replaceAll("@accountName", accountName != null ? accountName : "");
		}
		if (result.contains("")) {
			result = result.replaceAll("", accountNo != null ? accountNo : "");
		}
		result = StringUtils.truncate(result, 120);
		return StringUtils.convert(result, StringUtils.Encoding.UTF8, StringUtils.Encoding.ASCII);

	}
        
    @Override
    public void printSignatureCheck(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
	    	
    	try {
	        beginPrintout(200, 0, 12);	
	
	        try {
	            // drukujemy dane powiazane z terminalem
	        	printTerminalReceipt(200, transactionData_, false);
	        	
	            printEmptyLine(200);
	
	            // podpis potwierdzony albo miejsce na podpis posiadacza karty
	            if (sendPinToTlv_) {
	                printTextLine(200, 0, encodeText("Signature is correct"), false, false, 0, true, 0);
	            } else {
	                printEmptyLine(200);
	                printEmptyLine(200);
	                printTextLine(200, 0, encodeText("  ..................................  "), false, false, 0, false, 0);
	                printTextLine(200, 0, encodeText("Cardholder signature"), false, false, 0, true, 0);
	            }
	
	            // drukujemy szczegoly karty uzyte w transakcji
	            printEmptyLine(200);
	            printCardDetails2(200, transactionData_, sendPinToTlv_);   
	        }
	        finally {
	            endPrintout(200);
	        }            	
    	}
      catch (PrinterException e) {
          throw new PaymentProcessException(e.getMessage(), e);
      }
    }      
    
    /**
     * Wydruk potwierdzenia płatności kartą
     */    
	@Override
	public void printPayment(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
				
		// obie kwoty podane i niezerowe: wydruk jak w printSignedCardPayment
		if (transactionData_.getForeignAmount() != null && !transactionData_.getForeignAmount().isZero() && transactionData_.getExchangeRate() != null && !transactionData_.getExchangeRate().isZero()) {
			printSignedCardPayment(transactionData_, sendPinToTlv_);
			return;
		}
		
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTransactionSlip(200, transactionData_, false);
            	
               // drukujemy stopke
                if (transactionData_.getFooterText() != null && transactionData_.getFooterText().length() > 0) {
                	
                    printEmptyLine(200);     

                    String[] footerLines = StringUtils.wrap(transactionData_.getFooterText(), getPrintWidth());

                    for (String footerLine : footerLines) {
                        printTextLine(200, 0, encodeText(footerLine), false, false, 0, true, 0);
                    }
                }
                
            	printEmptyLine(200);
            	printTextLine(200, 0, encodeText(MessageBundle.getInstance().getString("TFiscalPrinterAldelinK17.Transakcja_potwierdzona")), false, false, 0, true, 0);

            	// karta zbliżeniowa
                if (transactionData_.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printTextLine(200, 0, encodeText(MessageBundle.getInstance().getString("TFiscalPrinterAldelinK17.Karta_bezstykowa")), false, false, 0, true, 0);
                }
                
                // drukujemy szczegoly danej transakcji
                printCardDetails(200, transactionData_, sendPinToTlv_);
            }
            finally {
                endPrintout(200);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }	
		
	}
	
    /**
     * Podstawienie zmiennej specjalnej na wydruku
     * 
     * @param field zmienna do rozbicia
     * @param section sekcja wydruku
     * @return wartość albo pusty tekst przy błędzie
     */
    @Override
    protected String evaluateVariable(String field, String section, int substitutedLinesNr, TemplateContext tc) {

        try {
            if (!field.startsWith("@") || !field.endsWith("@")) {
                throw new Exception();
            }

            // Zmienna ma postać <parametr>,<długość>,<lista zmiennych i stringów>.
            // Elementy listy łączy się znakiem +, stringi muszą być ujęte w apostrofy.

            String inner = field.substring(1, field.length() - 1).replace("','", "@separator@");
            String operators[] = StringUtils.split(inner, ",");

            if (operators.length != 3) {
                throw new Exception();
            }
            int length = Integer.valueOf(operators[1].trim());

            operators = StringUtils.split(operators[2].trim().replace("@separator@", "','"), "[+]");

            String newValue;
            if (operators.length == 1) {

                String operand = operators[0].trim();

                if (operand.startsWith("'") && operand.endsWith("'")) {
                    newValue = operand.substring(1, operand.length() - 1);
                } else {
                    newValue = resolveVariable(tc, section, operand, substitutedLinesNr);
                }

            } else {

                StringBuilder calculateVar = new StringBuilder();

                for (String operator : operators) {

                    String operand = operator.trim();

                    if (operand.startsWith("'") && operand.endsWith("'")) {
                        calculateVar.append(operand.substring(1, operand.length() - 1));
                    } else {
                        calculateVar.append(resolveVariable(tc, section, operand, substitutedLinesNr));
                    }
                }

                newValue = calculateVar.toString();

            }

            // Przycięcie do zadanej długości
            newValue = StringUtils.truncate(newValue, length);

            // Wyrównanie
            if (field.startsWith("")) {
                newValue = StringUtils.pad(newValue, length, length, ' ');
            } else if (field.startsWith("")) {
                while (newValue.length() < length) {
                    newValue = " " + newValue;
                }
            } else if (field.startsWith("")) {
                int spaceQty = length - newValue.length();
                if (spaceQty > 0) {
                    for (int i = 0; i < spaceQty / 2; i++) {
                        newValue = newValue + " ";
                    }
                    while (newValue.length() < length) {
                        newValue = " " + newValue;
                    }
                }
            }
            return newValue;
        } catch (Throwable e) {
            String errMsg = String.format("Błąd podstawienia zmiennej na wydruku.\nField: %s, Section: %s, LineNo: %d\n%s", field, section, substitutedLinesNr, e.getMessage());
            logger.logWithCause(Level.SEVERE, errMsg, e);
            return "";
        }
    }	
	
    @Override
    protected void printLine(String line, String newline, int txtAlign) {
        super.printLine(line, maskSensitiveData(newline), txtAlign);
    }
	
	/**
	 * Pobiera parametry konfiguracji kasy fiskalnej<br />
	 * 
	 * @throws PrinterException
	 */
	@Override
	protected void readStatus() throws PrinterException {
		try {
			this.status.reset();
			this.sendCommand(this.appendChecksum(""));
			String reply = this.readReply("");
			String firstToken = StringUtils.getToken(reply, 0, ";/");
			firstToken = firstToken.replace("", "");
			this.status.mode = Integer.valueOf(firstToken);
			this.status.lastError = Integer.valueOf(StringUtils.getToken(reply, 1, ";/"));
			this.status.fiscalMode = Integer.valueOf(StringUtils.getToken(reply, 2, ";/"));
			this.status.transactionState = Integer.valueOf(StringUtils.getToken(reply, 3, ";/"));
			this.status.paperState = Integer.valueOf(StringUtils.getToken(reply, 4, ";/"));
			this.status.resetCount = Integer.valueOf(StringUtils.getToken(reply, 6, ";/"));
			this.status.vatChangeCount = Integer.valueOf(StringUtils.getToken(reply, 7, ";/"));
			this.status.reportCount = Integer.valueOf(StringUtils.getToken(reply, 8, ";/"));

			for (int x = 1; x <= 7; ++x) {
				this.status.vatRates[x - 1] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			this.status.receiptCount = Integer.valueOf(StringUtils.getToken(reply, 16, ";/"));

			int x;
			for (x = 9; x <= 15; ++x) {
				this.status.vatTotals[x - 9] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			x = StringUtils.countTokens(reply, ";/");
			this.status.cashTotal = Amounts.parse(StringUtils.getToken(reply, x - 2, ";/"));
			String uniqueToken = StringUtils.getToken(reply, x - 1, ";/");
			this.status.uniqueNumber = uniqueToken.substring(0, uniqueToken.length() - 4);
			this.sendCommand(this.appendChecksum(""));
			reply = this.readReply("");

			for (x = 9; x <= 15; ++x) {
				this.status.vatTaxes[x - 9] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			this.sendCommand(this.appendChecksum(""));
			reply = this.readReply("");

			try {
				if (StringUtils.countTokens(reply, "/") == 7) {
					this.status.dailyReportNumber = Integer.valueOf(StringUtils.getToken(reply, 2, ";/\r"));
					this.status.lastReceiptNumber = Integer.valueOf(StringUtils.getTokenOrDefault(reply, 0, ";/\r", "").substring(5));
				} else {
					this.status.dailyReportNumber = Integer.valueOf(StringUtils.getToken(reply, 1, ";/\r"));
					this.status.lastReceiptNumber = this.status.dailyReportNumber +
							Integer.valueOf(StringUtils.getTokenOrDefault(reply, 0, ";/\r", "").substring(5));
				}
			} catch (Exception e) {
				this.status.dailyReportNumber = -1;
				this.status.lastReceiptNumber = -1;
			}
		} catch (NumberFormatException e) {
			throw new PrinterException(e.getMessage(), e);
		}
	}

	protected void printAdditionalText(AdditionalInfo[] additionalInfo_) {
        try {
            for (AdditionalInfo info : additionalInfo_) {
                if (info.getType() == PrintLineType.ADDITIONAL_TEXT || info.getType() == PrintLineType.MARKETING_TEXT) {
                    String[] lines = info.isDoubleWidth() ? StringUtils.wrap(info.getText(), 19) : StringUtils.wrap(info.getText(), 38);

                    for (String line : lines) {
                        printTextLine(200, 0, encodeText(line), info.isDoubleWidth(), info.isBold(), 0, info.isCentered(), 0);
                    }
                }

                if (info.getType() == PrintLineType.GTU_GROUPS) {
                    String groups = info.getText();
                    printTextLine(200, 0, StringUtils.pad("Grupy GTU:", 38 - groups.length(), 38 - groups.length(), ' ') + groups, false, false, 0, false, 0);
                }

                if (info.getType() == PrintLineType.PHRASE_TRAIN) {
                    String train = info.getText();
                    printTextLine(200, 0, StringUtils.pad("Pociąg:", 38 - train.length(), 38 - train.length(), ' ') + train, false, false, 0, false, 0);
                }
            }
        } catch (Exception e) {
            this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }

    }
	
	@Override
	public void clearLine2(int lineNr_) {

        if (lineNr_ < 4) {
    		displayLines[lineNr_] = "";
        }
        
        sendAllLinesToDisplay2();
	}

    /**
     * Wysyła dane do drukarki operującej na komendach tekstowych.
     *
     * @param str_ dane do wysłania.
     * @throws PrinterException
     */
    protected void sendText(String str_) throws PrinterException {
        this.sendAndWait(str_, 4000);
    }

    @Override
    public void prepare() {
        try {
            sendCommand(appendChecksum(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Wysyła komendę i sprawdza, czy drukarka ją przyjęła (najwyżej dwie próby).
     * Kończy się bez wyjątku tylko po potwierdzeniu przyjęcia komendy.
     *
     * @param cmd_ komenda do wysłania na drukarke
     */
    protected void waitForPrinterReady(String cmd_) {
        try {
            int ret = 0;

            for (int attempt = 0; attempt < 2; attempt++) {
                sendCommand(cmd_);
                waitUntilReady();

                byte stat;
                try {
                    // context zgłasza CommException bez deklaracji
                    if (false) {
                        throw (CommException) null;
                    }
                    while (true) {
                        printLine("", "", 0);
                        context.send((byte) 5, true);
                        // pomija bajty o wartości 17 (0x11)
                        do {
                            stat = context.get();
                        } while (stat == 17);
                        if (context.getReceivedCount() != 0) {
                            break;
                        }
                        printLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        waitUntilReady();
                    }
                } catch (CommException e) {
                    throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            this.createErrorInfo(PrinterException.ErrorCode.IO_ERROR, 0));
                }

                boolean printerReady = (stat & 0x04) != 0;
                printLine("", String.format("%s (CMD=%b)", Integer.toString(stat, 2), printerReady), 0);
                if (printerReady) {
                    return; // printer is ready to process sent data
                }

                ret = readErrorCode();

                if (ret != 0x02 && ret != 0x04 && ret != 0) {
                    try {
                        // sendCommand zgłasza PrinterException bez deklaracji
                        if (false) {
                            throw (PrinterException) null;
                        }
                        sendCommand(appendChecksum(""));
                    } catch (PrinterException e) {
                    }
                    throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                            this.createErrorInfo(PrinterException.ErrorCode.TRANSACTION_ERROR, ret));
                }
            }

            if (ret != 0) {
                throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        this.createErrorInfo(PrinterException.ErrorCode.TRANSACTION_ERROR, ret));
            }
            throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    this.createErrorInfo(PrinterException.ErrorCode.IO_ERROR, 0));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }
	
    @Override
    public void open() {
           if(dirtyFlag == false) {

            try {
               super.open();
           } catch (PrinterException e) {
               logger.logWithCause(Level.WARNING, "Błąd podczas inicjalizacji drukarki", e);
           }

            try {
                sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(1)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "", e);
           }

            StringUtils.sleep(150);

           try {
               int cutterValue = 0;

               if (cutterMode.equals(PrinterSettings.CutterMode.DISABLED)) {
                  cutterValue = 0;
               } else if (cutterMode.equals(PrinterSettings.CutterMode.FULL)) {
                  cutterValue = 1;
               } else if (cutterMode.equals(PrinterSettings.CutterMode.PARTIAL)) {
                  cutterValue = 2;
               }

               sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(cutterValue)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji parametrów obcinacza", e);
           }

            StringUtils.sleep(150);

           try {
               sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji numeru unikatowego", e);
           }

            StringUtils.sleep(150);

           try {
               sendCommand(printerInfoOnInvoice ? appendChecksum(String.format("", new Object[]{Integer.valueOf(1)}))
                       : appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji opcji wydruku faktury", e);
           }

            StringUtils.sleep(150);

           try {
               // opcja kontroli wykonania raportu dobowego
               if(!cutEnabled){
                   sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
               }

           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji opcji kontroli wykonania rap. dobowego", e);
           }


            StringUtils.sleep(150);

            for(int i = 0; i < displayLines.length; ++i) {
                this.displayLines[i] = "                      ";
            }

           dirtyFlag = true;
        }
        
    }

	@Override
	public boolean isFullRedraw() {
		return true;
	}

    protected void printItemLine(SaleItem saleItem_, Decimal amount_) {
        if (saleItem_ != null) {
            String s = String.format("", new Object[]{saleItem_.getQuantity().format("#.####"), amount_.divideHalfUp(saleItem_.getQuantity(), 2).format("#.##"), saleItem_.getUnitQuantity().format("#.###"), "0.00"});
            sendCommand(appendChecksum(s));
        }
    }

	@Override
	public void clear() {
        try {
            // sendCommand zgłasza PrinterException bez deklaracji
            if (false) {
                throw (PrinterException) null;
            }
            logger.log(Level.FINER, "-> clear()");
    		String stext = String.format("");
    		sendCommand(appendChecksum(stext));
    		logger.log(Level.FINER, "<- clear()");
        } catch (PrinterException e) {
        	logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            logger.log(Level.FINER, "<-! clear()");
            e.printStackTrace();
        }
	}
    
	@Override
	public void dispose() {

	}

	/**
	 * liczba wyświetlanych kolumn w linii
	 */
	@Override
	public int getWidth() {
		return 21;
	}  
	
}
