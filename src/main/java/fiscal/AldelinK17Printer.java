package fiscal;

import android.os.Looper;
import comm.CommException;
import decimal.Amounts;
import decimal.Decimal;
import app.display.Display2;
import service.Executor;
import fiscal.text.StringUtils;

public class AldelinK17Printer extends BasePrinter implements Display2, Executor {

    boolean             hasNoInvoiceCheck = false;
    protected String    vatCommonCheck;

    @Override
    public void printReceipt(FiscalPrinter.Receipt receipt, Decimal _receiptListView,
                             FiscalPrinter.Discount discount,
                             FiscalPrinter.SaleItem[] fp_opis, FiscalPrinter.AdditionalInfo[] additionalInfo)
        throws PrinterException
    {
        Integer zero = 0;
        Decimal cash = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        // A cancelled receipt returns before anything is logged or sent. A null receipt goes on,
        // but later casts to FiscalSale use it.
        if ((receipt != null) && ((FiscalSale)receipt).cancelled)
            return;                       //upewnij się że paragon nie jest anulowany

        Integer xyz_stat, xyz_opak, xyz_zwrot, xyz_lista;
        String  idOperT, idOperN, idOperK;
        Decimal total, cr;
        checkTransaction(receipt);
        printLine("", MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.###_TOTAL_przyslany_z_paragonu_") + _receiptListView, 0);
        printLine("", MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.###_TOTAL_obliczony_przez_sterownik_") + receiptListView, 0);
        if (!pendingTotals.isEmpty())
            printLine("", MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.getValue(), 0);
        if (!pendingLines.isEmpty())
            printLine("", MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.getValue(), 0);


        switch (discount.getType()) {
        case NONE:
            if (!discount.getValue().isZero())
              throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.Niezdefiniowany_rodzaj_rabatu"),
                  createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
            xyz_zwrot = 0;
            break;
        case RATE:
            // Codes: 1 or 2 for a rate with positive or non-positive value, 3 or 4 for an amount,
            // 0 for none. A NONE discount with a nonzero value is rejected.
            xyz_zwrot = (discount.getValue().signum() > 0) ? 1 : 2;
            break;
        case VALUE:
            xyz_zwrot = (discount.getValue().signum() > 0) ? 3 : 4;
            break;
        default:
            xyz_zwrot = 0;
        }

        //---- liczenie: płatności ----
        idOperT = idOperN = idOperK = "";
        // Only the first included item is read for payments, because of the break at the end of
        // the loop. An empty array leaves all three payment strings empty and cash at zero.
        for (FiscalPrinter.SaleItem milk: fp_opis) {
            if (!milk.isIncluded())
                continue;

            if (!milk.getCash().isZero())
                cash = milk.getCash();

            if (!milk.getCardTotal().isZero())
                for (FiscalPrinter.NamedAmount e1: milk.getCardPayments())
                {
                    // The three strings grow in step: a type code ending in ';' in idOperT, a
                    // 16-character name ending in CR in idOperN, and a "0.00" amount ending in '/'
                    // in idOperK. Entry i of one string belongs with entry i of the others.
                    idOperT += "1;";
                    String bill = e1.getName();
                    // The "karta " prefix is matched case-insensitively and cut off the original
                    // name, so the 6 removed characters are exactly that prefix.
                    if (e1.getName().toLowerCase().startsWith("karta "))
                        bill = bill.substring(6);
                    idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                    idOperK += e1.getValue().format("0.00")+"/";
                }

            if (!milk.getCheckAmount().isZero())
            {
                idOperT += "2;";
                idOperN += StringUtils.fitToWidth(encodeText(milk.getCheckName()), 16)+"\r";
                idOperK += milk.getCheckAmount().format("0.00")+"/";
            }

            if (!milk.getVoucherTotal().isZero())
                for (FiscalPrinter.NamedAmount e1: milk.getVouchers())
                {
                    idOperT += "3;";
                    String bill = e1.getName();
                    if (e1.getName().toLowerCase().startsWith("bon "))
                        bill = bill.substring(4);
                    idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                    idOperK += e1.getValue().format("0.00")+"/";
                }

            if (!milk.getTransferAmount().isZero())
            {
                idOperT += "4;";
                // Unlike the other names, this one is neither fitted to 16 characters nor
                // terminated with CR here, so the bundle string itself has to supply both.
                idOperN += MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.przelew");
                idOperK += milk.getTransferAmount().format("0.00")+"/";
            }


            if (!milk.getOtherAmount().isZero())
            {
                FiscalPrinter.NamedAmount[] others = milk.getOthers();
                // Without named entries the whole other amount becomes one line with an empty
                // name. With named entries only their own values are sent, not getOtherAmount().
                if (others == null || others.length == 0)
                {
                    idOperT += "4;";
                    idOperN += "\r";
                    idOperK += milk.getOtherAmount().format("0.00")+"/";
                }
                else
                    for (FiscalPrinter.NamedAmount e1: others)
                    {
                        idOperT += "4;";
                        String bill = e1.getName();
                        if (e1.getName().toLowerCase().startsWith("inna "))
                            bill = bill.substring(5);
                        idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                        idOperK += e1.getValue().format("0.00")+"/";
                    }
            }

            if (!milk.getOnAccountAmount().isZero())
            {
                idOperT += "5;";
                idOperN += StringUtils.fitToWidth(encodeText(milk.getOnAccountName()), 16)+"\r";
                idOperK += milk.getOnAccountAmount().format("0.00")+"/";
            }

            // only the first included item carries the payments
            break;
        }

        // Items that are not included and have a nonzero quantity are listed as extra type-4
        // lines, each with its own value. The label is, for example, "2kgx3.5" cut to 16
        // characters.
        for (FiscalPrinter.SaleItem milk: fp_opis) {
          if (milk.isIncluded() || milk.getQuantity().isZero())
            continue;
          idOperT += "4;";
          idOperN += StringUtils.fitToWidth(String.format("%s%sx%s",
                                         milk.getQuantity().format("#.##"),
                                         milk.getUnit(),
                                         milk.getUnitPrice().format("#.####")),
                                       16)+"\r";
          idOperK += milk.getValue().format("0.00")+"/";
        }

        total = Amounts.copyOf(receiptListView);
        // Amount due after packaging: for example total 10.00, packaging sold 1.50 and returned
        // 2.00 gives 9.50. A negative result sets xyz_stat, and only its absolute value is sent.
        cr = total.add(pendingLines.getValue()).subtract(pendingTotals.getValue());

        xyz_stat = (cr.signum() == -1) ? 1 : 0;
        xyz_lista = (pendingLines.size() > 0) ? 1 : 0;
        xyz_opak = 1;
        String transactionId;
        // The three cases are tried in this order, so hasNoInvoiceCheck wins over refresh.
        if(hasNoInvoiceCheck) {
            transactionId = substitutePlaceholders(vatCommonCheck, ((FiscalSale)receipt).text, operatorList, lastOperatorPosition);
        }else if(refresh){
            transactionId = "#" +AbstractFiscalPrinter.formatDateNumber(((FiscalSale)receipt).text, operatorList, receiptShopNumber, null);
        } else {
            transactionId = ((FiscalSale)receipt).text;
        }

        //---- drukowanie nagłówka i totalu paragonu ----
        String command = String.format("\u001bP%d;3;0;%d;%d;%d;%d;%d;0;0;1;%d$y%s\r%s\r%s\r%s%s%s%s%s/%s/%s/%s/%s/%s%s",
                            zero,
                            xyz_stat,
                            xyz_zwrot,
                            xyz_lista,
                            (pendingTotals.size() > 0) ? 1 : 0,
                            xyz_opak,
                            zero,
                            StringUtils.fitToWidth(operatorList, 8),
                            StringUtils.fitToWidth(encodeText(getCashierName(receiptAdapter)), 17),
                            transactionId,
                            "",
                            pendingLines.size() > 0 ? "\r\r" : "",
                            pendingTotals.size() > 0 ? "\r\r" : "",
                            "",
                            total.format("0.00"),
                            cr.abs().format("0.00"),
                            discount.getValue().abs().format("0.00"), //rabat
                            cash.format("0.00"),
                            "0.00",
                            pendingLines.size() > 0 ? pendingLines.getValue().format("0.00")+"/": "",
                            pendingTotals.size() > 0 ? pendingTotals.getValue().format("0.00")+"/": "");

        //---- drukowanie linii platnosci ----
        printPaymentSummary(idOperT, idOperN, idOperK, cash);

        //---- przesyłanie komendy wydruku paragonu fiskalnego ----
        sendReceiptCommand(command, receipt);

        //---- komendy dodatkowe ----
        printAdditionalText(additionalInfo);

        //---- drukowanie stopki ----
        printFooter();
        // currentTransaction is cleared only after the footer and finish succeed. An exception
        // leaves it set.
        finish();
        printLine("", MessageBundle.getInstance().getString("TFiscalPrinterAldelinDelio403.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
    }

    /** Polls the printer status with DLE until it is online without errors.
        @return whether a message was shown to the user while waiting. */
    @Override
    protected boolean waitUntilReady()
        throws PrinterException
    {
        openPort();
        boolean waitMessage = false;
        long t0 = System.currentTimeMillis();
        int errorCount = 0;
        try
        {
            while (true)
            {
                printLine("PC:", "<DLE>", 1);
                byte xyz;                        //odbierz status drukarki
                context.send((byte) 16, true);   // DLE
                // Bytes of value 17 (XON) are skipped so that the next byte read is the status
                // reply.
                do {
                    xyz = context.get();
                } while (xyz == 17);
                // Zero available bytes right after the read is treated as "printer not answering".
                if (context.getAvailableBytes() == 0)
                {
                    printLine("DF:", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                    throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
                }

                // Status bits: bit 0 is error, bit 1 is paper or battery, bit 2 is online. Only
                // online with the other two clear ends the loop.
                boolean
                    ERR  = (xyz & 1) != 0,
                    PEAN = (xyz & 2) != 0,
                    ONL  = (xyz & 4) != 0;

                printLine("DF:", String.format("%s (ONL=%b, PE/AKK=%b, ERR=%b)", Integer.toString(xyz, 2), ONL, PEAN, ERR), 0);

                if (ERR)
                {
                    if (owner != null)
                        owner.open();
                    printLine("PC:", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
                    StringUtils.sleep(300);
                    // After more than 10 error replies, about 300 ms apart, it gives up instead of
                    // polling forever.
                    if (++errorCount > 10)
                    {
                      printLine("PC:", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
                      throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_od_dluzszego_czasu_zglasza_blad_(DLE/ERRtrue)"),
                        createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
                    }
                }
                else if (PEAN)
                {
                    if (owner != null)
                        owner.open();
                    printLine("PC:", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
                    listener.show(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"), true);
                    waitMessage = true;

                    // do not block the main thread for too long
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()
                        && System.currentTimeMillis() > t0+3500)
                        throw new PrinterException("Drukarka blokowa\u0142a w\u0105tek 'main' przez zbyt d\u0142ugi czas");
                    StringUtils.sleep(500);
                }
                else if (!ONL)
                {
                    if (owner != null)
                        owner.open();
                    // The unlock message is shown only after 3 s offline, so short offline replies
                    // pass without showing it.
                    if (System.currentTimeMillis() > t0+3000)
                    {
                        printLine("PC:", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
                        listener.show(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Odblokuj_drukarke"), true);
                        waitMessage = true;
                    }

                    // do not block the main thread for too long
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()
                        && System.currentTimeMillis() > t0+3500)
                        throw new PrinterException("Drukarka blokowa\u0142a w\u0105tek 'main' przez zbyt d\u0142ugi czas");
                    StringUtils.sleep(500);
                }

                if (ONL && !PEAN && !ERR)
                    return waitMessage;
            }
        }
        catch (CommException e)
        {
            throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
        }
    }

    @Override
    public int getLineWidth4()
    {
      int xy = getStatus();
      // Integer division: a status of 81 gives 40.
      return (xy/2);
    }
}
