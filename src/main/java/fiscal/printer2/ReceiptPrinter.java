/*
 * Prints the closing part of a fiscal receipt. finishReceipt records whether pending lines or
 * totals exist, then printReceiptBody checks the discount, builds the address, payment and
 * pending-line fields into one header frame, sends it with sendCloseCommand and passes the payment
 * strings to printFooterLines. printFooterLines sends follow-up frames for pending lines and
 * totals, payments, change, extra customer fields, any receipt discount and a closing line,
 * logging each failure as a warning and going on. printPaymentSummary splits the parallel payment
 * strings into one frame per non-zero payment. Superclass state such as pendingLines,
 * pendingTotals, receiptLineTotal and currentTransaction is read across these steps, and
 * currentTransaction is cleared for a cancelled sale or after a completed print.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

class ReceiptPrinter extends AldelinReceiptPrinter {

  ReceiptPrinter(
      PrefStore prefs,
      PrefStore prefs2,
      AppLogger logDevice,
      CommPort commDevice)
  {
    super(prefs, prefs2, logDevice, commDevice);
  }

  /** Set when pending lines or totals exist; payments are then printed with the received cash. */
  private boolean paymentsDiffer = false;

  @Override
  public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt paragon,
      Decimal kwota,
      FiscalPrinter.Discount rabat, FiscalPrinter.SaleItem[] FPselling,
      FiscalPrinter.AdditionalInfo[] customFields) throws PrinterException {
    // Must be set before printing, because printFooterLines, reached through printReceiptBody,
    // reads this flag to decide whether received cash gets its own payment frame.
    paymentsDiffer = !pendingLines.isEmpty() || !pendingTotals.isEmpty();
    printReceiptBody(paragon, kwota, rabat, FPselling, customFields);
    // Reached only when printReceiptBody returns normally, which includes its early return for a
    // cancelled sale.
    return PrinterFactory.createReport();
  }
  
   /**
    * Sends received cash first, when it is non-zero, as its own frame with payment number 0 and an
    * empty description. After that it sends one frame per field of three parallel strings, where
    * field i of Paytype (';'-separated), Paydescription ('\r'-separated) and Paywaluta
    * ('/'-separated) describe one payment. For example, "1;2;", "visa\rCHK1\r" and "20.00/5.00/"
    * give a type 1 frame for 20.00 with "visa" and a type 2 frame for 5.00 with "CHK1".
    */
   @Override
  protected void printPaymentSummary(String Paytype, String Paydescription, String Paywaluta, Decimal cash) throws PrinterException
    {
      if (!cash.isZero())
        sendCommand(buildFrame(String.format("\u001bP1;%s$b%s/%s\r",0,cash.format("0.00"),""))); // in cash
      
      // The number of payments comes from Paytype alone, and the other two strings are read at the
      // same index i.
      int size = StringUtils.countFields(Paytype, ";");
      for (int i = 0; i < size; i++)
      {
       String NumerPlatnosci = StringUtils.fieldAt(Paytype, i, ";");
       String OpisPlatnosci = StringUtils.fieldAt(Paydescription, i, "\r");
       String KwotaPlatnosci = StringUtils.fieldAt(Paywaluta, i, "/");
          // The amount text is parsed only to skip zero entries; the frame carries the original
          // text KwotaPlatnosci unchanged.
          Decimal PayWaluta = Amounts.parse(KwotaPlatnosci);
          if(PayWaluta.isZero()) 
              continue;
          else
       sendCommand(buildFrame(String.format("\u001bP1;%s$b%s/%s\r",NumerPlatnosci,KwotaPlatnosci,OpisPlatnosci))); 
      }
      
    }
  
 /**
  * Sends the frames that follow the receipt header in a fixed order: pending lines, pending
  * totals, payments, change, extra customer fields, the receipt discount and a closing line. Each
  * group has its own try block, so a PrinterException is logged as a warning and the later groups
  * are still sent. The method declares no checked exception.
  */
 @Override
 protected void printFooterLines(
      FiscalPrinter.AdditionalInfo[] customFields,
      String payLinesStrings,
      String payDescriptionString, String payTotalsString,
      Decimal gotowka, Decimal reszta)
  {
        String cashRow;     
        //  2. Drukowanie linii opakowan
       try {
       // One try covers both loops, so a failure on one frame skips every remaining pending line
       // and pending total.
       for(int i=0; i<pendingLines.size(); i++){
                  // Each pending line is sent with an empty text field, its amount and its total,
                  // both formatted to two decimals.
                  String line=String.format("\u001bP4$z%s\r%s\r%s/","",pendingLines.get(i).getAmount().format("0.00"),pendingLines.get(i).getTotal().format("0.00"));
                  sendCommand(buildFrame(line));
                                                  }
      for(int i=0; i<pendingTotals.size(); i++){
                  // Pending totals use the same layout under a different leading code.
                  String line=String.format("\u001bP8$z%s\r%s\r%s/","",pendingTotals.get(i).getAmount().format("0.00"),pendingTotals.get(i).getTotal().format("0.00"));
                  sendCommand(buildFrame(line));
                                                  }
                   } catch (fiscal.printer2.PrinterException e) {
                       logger.logWithCause(Level.WARNING,MessageBundle.getInstance().
                               getText(
                              "TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_linii_opakowan"),e);
                                                                }
      
      
         // With pending lines or totals, the received cash is sent as its own frame as well.
         // Otherwise zero is passed so that frame is skipped, and payments are printed only when
         // some cash was received.
         if(paymentsDiffer == true){
          try {
             //  4. Drukowanie platnosci
             printPaymentSummary(payLinesStrings,payDescriptionString,payTotalsString,gotowka);
                } catch (fiscal.printer2.PrinterException e) {
                      logger.logWithCause(
                            Level.WARNING,
                            MessageBundle.getInstance().
                                  getText(
                              "TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_linii_platnosci"),
                            e);
                                                              }
          }
          else if (!gotowka.isZero()) {
                  try {
                      printPaymentSummary(payLinesStrings,payDescriptionString,payTotalsString,Amounts.ZERO);
                         }
                  catch (fiscal.printer2.PrinterException e) {
                 logger.logWithCause(
                            Level.WARNING,
                            MessageBundle.getInstance().
                                  getText(
                              "TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_linii_platnosci"),
                            e);
                                                                   }
                                    }
          
          // 4. Drukowanie reszty
        try       {
                   // Change is printed only when positive; a zero or negative reszta sends
                   // nothing.
                   if (reszta.isPositive()) {
                        // The %1$s specifier puts the same change amount into both of its slots in
                        // the frame.
                        cashRow=String.format("\u001bP1;8;;;1;0$b%1$s/\r10000\r%1$s/", reszta.format("0.00"));
                        sendCommand(buildFrame(cashRow));
                                            }
                  }
        catch (fiscal.printer2.PrinterException e) {
                                                      logger.logWithCause(Level.WARNING,
                                                      MessageBundle.getInstance().getText(
                                   "TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_reszty"),e);
                                                    }
        String textLine;
                      int nCodeLine = -1;
                      boolean bIsBdo = false;
                      boolean bIsNumberKitchen = false;
        //  5. Drukowanie dodatkowych linii pod paragonem
        for (FiscalPrinter.AdditionalInfo cf : customFields) {
            // The code and both flags are reset for every field, so values from the previous field
            // do not carry over.
            nCodeLine = -1;
            bIsBdo = false;
            bIsNumberKitchen = false;
            // Field types not listed here keep code -1 and are skipped below.
            switch(cf.getType())
            {
            case CUSTOMER_CARD:
                nCodeLine = 6;
                break;
            case LS_POINTS:
                nCodeLine = 1;
                break;
            case LS_POINTS_TOTAL:
                nCodeLine = 2;
                break;
            case NIP_NUMBER:
                // When printNipOnCashier is set, the NIP goes into the header's cashier line
                // instead, so no footer line is made for it here.
                if(printNipOnCashier == true)
                    break;
                nCodeLine = 25;
                break;
            case CAR_LICENSE_PLATE:
                nCodeLine = 3;
                break;
            case CAR_DRIVER_NAME:
                nCodeLine = 4;
                break;
            case CAR_MILEAGE:
                nCodeLine = 12;
                break;
            // A BDO number is printed only when printBdo is set; otherwise the field is skipped.
            case BDO_NUMBER:
                if(printBdo == true)
                {
                    nCodeLine = 25;
                    bIsBdo = true;
                }
                break;
            case ORDER_KITCHEN_NUMBER:
                nCodeLine = 25;
                bIsNumberKitchen = true;
                break;
                
            }
            
            if(nCodeLine >= 0)
            {
              try {
                      // Code 25 is shared by kitchen order, BDO and NIP lines, told apart by the
                      // flags. The kitchen line gets an encoded prefix. The BDO line keeps only
                      // the digits and dots of the value, so "ab-12.3" becomes "BDO 12.3". The NIP
                      // line is prefixed "NIP ". Every line is fitted to 25 characters.
                      if((nCodeLine == 25) && (bIsNumberKitchen == true))
                            textLine=String.format("\u001bP20;%d$z%s\r",nCodeLine,StringUtils.fitWidth(encodeText("zam\u00f3wienia ")+cf.getValue(),25));
                      else 
                      if((nCodeLine == 25) && (bIsBdo == true))
                           textLine=String.format("\u001bP20;%d$z%s\r",nCodeLine,StringUtils.fitWidth("BDO "+cf.getValue().replaceAll("[^\\d.]", ""),25));                           
                      else         
                      if(nCodeLine == 25)
                           textLine=String.format("\u001bP20;%d$z%s\r",nCodeLine,StringUtils.fitWidth("NIP "+cf.getValue(),25));
                      else
                           textLine=String.format("\u001bP20;%d$z%s\r",nCodeLine,StringUtils.fitWidth(cf.getValue(),25));

                      // Each field is sent in its own try, so one failed line does not stop the
                      // others.
                      sendCommand(buildFrame(textLine));
                        } catch (fiscal.printer2.PrinterException e) {
                                                                          logger.logWithCause(Level.WARNING,
                                                                            MessageBundle.getInstance().
                                          getText("TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),e);
                                                                        }
                      }
        }
        // 6. Drukowanie rabatu z karty klienta
        if(!receiptDiscountTotal.isZero()){
            // Only a non-zero receiptDiscountTotal is printed: a message line with code 24 fitted
            // to 40 characters, followed by the amount with code 17.
            try{
                textLine=String.format("\u001bP20;%d$z%s\r",24,StringUtils.fitWidth(encodeText(MessageBundle.getInstance().
                                                getText("TFiscalPrinterAldelinDelio300SP05.UDZIELONO_RABATU")),40));
                sendCommand(buildFrame(textLine));
                textLine=String.format("\u001bP20;%d$z%s\r",17,receiptDiscountTotal.format("0.00"));
                sendCommand(buildFrame(textLine));
               }
             catch (fiscal.printer2.PrinterException e) {
                                                                          logger.logWithCause(Level.WARNING,
                                                                            MessageBundle.getInstance().
                                          getText("TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),e);
                                                            }            
        }
       // 8. Linie 28
       String line28=String.format("\u001bP28;0$z");
       
       // This closing frame is sent on every call, whatever happened to the groups above.
       try{
         sendCommand(buildFrame(line28));
        } catch (fiscal.printer2.PrinterException e) {
                                                                          logger.logWithCause(Level.WARNING,
                                                                            MessageBundle.getInstance().
                                          getText("TFiscalPrinterAldelinDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),e);
                                                    }
  }

  /**
   * Builds and sends the receipt close as one header frame. It then prints the footer, a flight
   * ticket when flightData is set, and calls closeLine. paragon is cast to FiscalSale, so it must
   * be one, and rabat must not be null. A PrinterException from the discount check or
   * sendCloseCommand propagates before currentTransaction is cleared.
   */
  protected void printReceiptBody(FiscalPrinter.Receipt paragon,
      Decimal kwota, 
      FiscalPrinter.Discount rabat, FiscalPrinter.SaleItem[] FPselling,
       FiscalPrinter.AdditionalInfo[] customFields) throws PrinterException {

    String payMessage;payMessage="";
    String line_04;
    String postLine;
    Decimal gotowka=Amounts.fromInt(0);
    Decimal paragonSprzedazy=Amounts.fromInt(0); 
    Decimal paragonPlatnosci=Amounts.fromInt(0);
    Decimal reszta=Amounts.ZERO;
    

    if (paragon != null) {
      FiscalSale sale = (FiscalSale) paragon;
      // A cancelled sale prints nothing and its transaction is simply dropped.
      if (sale.cancelled) {
        currentTransaction = null;
        return;
      }
    }

    checkTransaction(paragon);

    logFine("", MessageBundle.getInstance().getText
            ("TFiscalPrinterAldelinDelio300SP05.###_TOTAL_przyslany_z_paragonu_")
            + kwota,0);
    logFine("", MessageBundle.getInstance().getText
            ("TFiscalPrinterAldelinDelio300SP05.###_TOTAL_obliczony_przez_sterownik_")
            + receiptLineTotal,0);
    
    if (!pendingTotals.isEmpty()) {
        logFine("", MessageBundle.getInstance().getText
            ("TFiscalPrinterAldelinDelio300SP05.###_OPAK_ZWR._obliczone_przez_sterownik_")
            + pendingTotals.total(),0);
                                 } 
    if (!pendingLines.isEmpty()) {
        logFine("", MessageBundle.getInstance().getText
            ("TFiscalPrinterAldelinDelio300SP05.###_OPAK_SPRZ._obliczone_przez_sterownik_")
            + pendingLines.total(),0);
                                 }

    // adres
    int iLines = 0;
    // Up to three non-empty address lines are encoded, fitted to 40 characters and ended with \r.
    // iLines counts them for the header's first field. Each addressLines entry must be non-null.
    if (addressLines[0].length() != 0) {
      postLine = StringUtils.fitWidth(encodeText(addressLines[0]), 40)+"\r";
      iLines++;

    } else {
      postLine = "";
    }
    if (addressLines[1].length() != 0){
       postLine+=StringUtils.fitWidth(encodeText(addressLines[1]),40)+"\r";
          iLines ++;}
        
    if (addressLines[2].length() != 0){
        postLine+=StringUtils.fitWidth(encodeText(addressLines[2]),40)+"\r";
         iLines ++;}
       
    // tresc paragonu
    int type;

    // The discount kind and sign select the header's type code. NONE is 0 and must carry a zero
    // value. RATE is 1 for a positive value and 2 otherwise, and VALUE is 3 or 4 the same way, so
    // a VALUE discount of -5.00 gives 4 and a RATE of zero gives 2.
    switch (rabat.getType())
    {
      case NONE:
      {
        // A NONE discount with a non-zero value is refused with OPERATION_NOT_POSSIBLE before any
        // frame is sent.
        if (!rabat.getValue().isZero())
          throw new PrinterException(MessageBundle.getInstance().getText(
              "TFiscalPrinterAldelinDelio300SP05.Niezdefiniowany_rodzaj_rabatu"),
              createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        type = 0;
        break;
      }
      case RATE:
      {
        if (rabat.getValue().signum() > 0)
          type = 1;
        else
          type = 2;
        break;
      }
      case VALUE:
      {
        if (rabat.getValue().signum() > 0)
          type = 3;
        else
          type = 4;
        break;
      }
      default:
      {
        type = 0;
      }
    }
    int taxRates = 0;
    String payTypes, descriptions, waluta, paytotal;
         payTypes=""; descriptions=""; waluta=""; paytotal="";
    // The body runs exactly once, because the break after printFooterLines ends the loop.
    do {
      
      int k=0;
   line_04="";
   String y="";
   String lineTotals="";
   // Each pending line adds one \r to line_04 and to y. Its price times amount, rounded with
   // roundHalfUp(2) and ended by '/', is added to lineTotals, so a price of 0.50 and an amount of
   // 3 add "1.50/".
   while(k<pendingLines.size()){
       
         line_04+="\r";
         y+="\r";
         lineTotals+=pendingLines.get(k).getPrice().
                 multiply(pendingLines.get(k).getAmount()).roundHalfUp(2).format("0.00")+"/";
     k++;}
   int r=0;
   String totalLines="";
   String line_05="";
   paytotal="";
   // Pending totals fill totalLines, line_05 and paytotal the same way.
   while(r<pendingTotals.size())
                                {
                                totalLines+="\r";
                                line_05+="\r";
                                paytotal+=pendingTotals.get(r).getPrice().
                                multiply(pendingTotals.get(r).getAmount()).
                                roundHalfUp(2).format("0.00")+"/";
                                r++;
                                }
      // Only the first default-currency item is read for payments; the break at the end of its
      // block skips any later one.
      for (FiscalPrinter.SaleItem document : FPselling) {
        
      if(document.isDefaultCurrency() ){
        
           // reszta is taken from this item even when it holds no cash.
           reszta=document.getChange();
          // Cash resets payTypes, descriptions and waluta to its own entry and taxRates to 1, so
          // when present it comes first in the parallel strings.
          if(!document.getCash().isZero()){
                                          gotowka=document.getCash();
                                          payTypes="0;";
                                          descriptions=""+MessageBundle.getInstance().getText(
                                          "TFiscalPrinterAldelinDelio300SP05.gotowka");
                                          waluta=document.getCash().format("0.00")+"/";
                                          taxRates=1;
                                                    }
          // Each card adds payment type 1. Its name is lowercased, a leading "karta " is removed,
          // and the rest is encoded and fitted to 16 characters. taxRates is raised once for every
          // payment entry added.
          if(!document.getCard().isZero()){
          for (FiscalPrinter.NamedAmount t : document.getCards())
          {                                     taxRates++;
                                                payTypes+="1;";
                                                String description = t.getName().toLowerCase();
                                                if ( description.startsWith("karta "))
                                                description = description.replaceFirst("karta ", "");
                                                descriptions+=String.format("%s\r", StringUtils
                                             .fitWidth(encodeText(description), 16));
                                                waluta+=t.getValue().format("0.00")+"/";
                                                                  }
                                              }
          // Checks are type 2, described by the check number fitted to 16 characters.
          if(!document.getCheck().isZero()){
                                                    taxRates++;
                                                    payTypes+="2;";
                                                    descriptions+=StringUtils.fitWidth(encodeText(document.getCheckNumber()),16)+"\r";
                                                    waluta+=document.getCheck().format("0.00")+"/";   
                                                    }
                
           // Each coupon adds type 3, with its name handled like a card name but with a leading
           // "bon " removed.
           if(!document.getCoupon().isZero()){
           for (FiscalPrinter.NamedAmount t : document.getCoupons()){
                                                               
                                                               taxRates++;
                                                               payTypes+="3;";
                                                               String description = t.getName().toLowerCase();
                                                               if ( description.startsWith("bon "))
                                                               description = description.replaceFirst("bon ", "");
                                                               descriptions+=String.format("%s\r", StringUtils
                                                                              .fitWidth(encodeText(description), 16));
                                                               waluta+=t.getValue().format("0.00")+"/";
                                                            }
                                                    }
           // Money transfer and residual amounts both use type 4, and the residual entry has an
           // empty description.
           if(!document.getMoneyTransfer().isZero()){                                          
                                                    taxRates++;
                                                    payTypes+="4;";
                                                    descriptions+=MessageBundle.getInstance().getText(
                                                    "TFiscalPrinterAldelinDelio300SP05.przelew");
                                                    waluta+=document.getMoneyTransfer().format("0.00")+"/";                                      
                                                    }
            if(!document.getResidual().isZero()){                                          
                                                    taxRates++;
                                                    payTypes+="4;";
                                                    descriptions+="\r";
                                                    waluta+=document.getResidual().format("0.00")+"/";                                      
                                                    }   
           // Credit is type 5, described by the credit card code.
           if(!document.getCredit().isZero()){
                                                    taxRates++;
                                                    payTypes+="5;";
                                                    descriptions+=StringUtils.fitWidth(encodeText(document.getCreditCardCode()),16)+"\r";
                                                    waluta+=document.getCredit().format("0.00")+"/";
                                                 }
                         break;                   
                                                              }
       }
       
      Iterator<FiscalPrinter.SaleItem> paragon2;
      // Each item in another currency adds a type 4 entry when its currency total is non-zero. Its
      // description is the foreign amount, the currency code, 'x' and the rate, fitted to 16
      // characters, while waluta gets the item's total.
      paragon2=Arrays.asList(FPselling).iterator();
      while(paragon2.hasNext())
                               {
                               FiscalPrinter.SaleItem item = paragon2.next();
                               
                               if (item.isDefaultCurrency())
                                       {
                                       continue;
                                       }
                               if(!item.getTotalInCurrency().isZero())
                                                              {
                                                               
                                                               taxRates++;
                                                               payTypes+="4;";
                                                               descriptions+=StringUtils.fitWidth(String.format("%s%sx%s",item.getTotalInCurrency().
                                                               format("#.##"),item.getCurrencyCode(),item.getCurrencyRate().format("#.####")),16)+"\r";
                                                               waluta+=item.getTotal().format("0.00")+"/";
                                                               }
                              }
                   Decimal total=Amounts.copyOf(receiptLineTotal);
      
      
      // rabatAll is the line total combined with the pending lines total through add2, less the
      // pending totals total. A negative result sets the header's fourth numeric field to 1, and
      // only its absolute value is printed.
      Decimal rabatAll=total.add2(pendingLines.total()).subtract(pendingTotals.total());
     int kasa=0;
         int numberReceipt = 1;

      int first_line=3;
      String trzecia_fizycznie;
      Decimal RabatCalkowity=rabat.getValue();
      // The third header line is the sale number, or, with printBarcodeSystemNo, a '#' followed by
      // the number formatted with the ECR and shop numbers.
      if(printBarcodeSystemNo){
          String temp=AbstractFiscalPrinter.formatDateNumber(((FiscalSale)paragon).number,receiptEcrNumber,receiptShopNumber,null);
          trzecia_fizycznie="#"+temp;
      }
      else
        {
        trzecia_fizycznie=((FiscalSale)paragon).number;
        }
       // Eleven numeric fields come before payTypes. In order they are the address line count,
       // first_line 3, kasa 0, the rabatAll sign flag, the discount type, the counts of pending
       // lines and totals, numberReceipt 1, taxRates, kasa again and 1. After them come the ECR
       // number fitted to 8, the cashier line, the third line, the address, the payment
       // descriptions and the pending-line fields. The '/'-ended amounts follow: total, absolute
       // rabatAll, absolute discount value, cash, the payment amounts, 0.00 and the per-line
       // pending totals.
       String comand_header=String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
              iLines,
              first_line,
              kasa,
              rabatAll.signum() == -1 ? 1 : 0,
                      
              type,
              pendingLines.size(),
              pendingTotals.size(),
              numberReceipt,
              taxRates,
              kasa,
              1,
             
              payTypes,StringUtils.fitWidth(receiptEcrNumber, 8),
              (printNipOnCashier && formatNipLine(customFields, 17, true) != null) ?
                      formatNipLine(customFields, 17, true)
                      : StringUtils.fitWidth(encodeText(getCashierName(receiptCashier)),17),
              trzecia_fizycznie, postLine, descriptions,line_04,y,line_05,totalLines,payMessage,
              total.format("0.00"),
              rabatAll.abs().format("0.00"),
              RabatCalkowity.abs().format("0.00"),
              gotowka.format("0.00"),
              waluta,
              "0.00",
              lineTotals,paytotal); 
      sendCloseCommand(comand_header);

        // The footer gets the same parallel payment strings used in the header, so its payment
        // frames match the header's entries.
        printFooterLines(customFields, payTypes, descriptions,waluta,gotowka, reszta);
      break;
    } while (true);

    // The flight ticket follows the footer only when flightData is set.
    FiscalPrinter.Flight ch = flightData;
    if (ch != null)
      printFlightTicket(ch);

    closeLine();

    logFine("", MessageBundle.getInstance().getText
            ("TFiscalPrinterAldelinDelio300SP05.###_Zakonczono_poprawnie"),0);
    
    // Cleared only after the whole receipt has been sent.
    currentTransaction = null;
  }
  


  
}
