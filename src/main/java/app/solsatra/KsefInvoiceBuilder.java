/*
 * Builds the FA invoice structure (Faktura) for the KSeF service out of a point-of-sale receipt,
 * an invoice-issue dialog, or both. The two request builders create the date values, then fill the
 * header, seller, buyer, optional third party, the Fa body and the footer in that order, and wrap
 * the result in a send or validate request. fillInvoiceFa assembles the Fa body: it sums VAT-rate
 * groups into the P_13, P_14 and P_15 totals, then adds annotations, invoice lines, the settlement
 * of returnable packages and the payment section. Most fill methods catch and log their own
 * exceptions and still attach what they built, so a failure usually leaves a partly filled element
 * rather than an exception. The static packageTotal links fillSettlement to fillPayment, so the
 * settlement has to be filled before the payment for the same receipt.
 */
package app.solsatra;

import android.annotation.SuppressLint;
import android.os.Build;

import datetime.CalendarDate;
import datetime.DateUtils;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import fiscal3.InvoiceType;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import app.catalog.Customer;
import app.catalog.CustomerDescription;
import app.catalog.EntityList;
import app.catalog.ProductType;
import app.catalog.VatRate;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.receipt.ReceiptVat;

import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptEditorItem;

import app.ui.AppContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.datatype.XMLGregorianCalendar;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.ksef.KsefService;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TAdnotacje;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TAdres;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TDaneKontaktowe;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFa;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFaWiersz;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFakturaPodmiot1;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFakturaPodmiot2;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFakturaPodmiot3;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TGTU;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TInformacje;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKluczWartosc;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKodFormularza;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKodKraju;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKodWaluty;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TNaglowek;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TNaglowekKodFormularza;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TNoweSrodkiTransportu;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TObciazenia;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TOdliczenia;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPMarzy;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPlatnosc;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPodmiot1;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPodmiot2;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPodmiot3;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TRachunekBankowy;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TRodzajFaktury;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TRozliczenie;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TStopka;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TTerminOpis;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TTerminPlatnosci;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZaplataCzesciowa;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZwolnienie;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageSendInvoice;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageValidateInvoice;

/**
 * NewApi lint warnings are suppressed for the whole class, which uses java.time types and lambda
 * forEach calls.
 */
@SuppressLint("NewApi")
public class KsefInvoiceBuilder {

    /**
     * Application singleton, used for localized error strings. fillHeader shadows it with a local
     * obtained the same way.
     */
    static TAppAndroPos app = TAppAndroPos.getInstance();
    /**
     * Every caught exception here is logged through this KSF-prefixed logger at SEVERE, except the
     * third-party check in buildSendInvoiceRequest, which writes to the application logger at
     * WARNING.
     */
    static AppLogger logger = Loggers.createPrefixed("KSF", AppContext.getLogger());
    /**
     * Shared between calls. Only the no-dialog branch of fillSettlement sets it, to the sum of
     * package and DRS amounts found on related package-rotation documents. sumItemValues reads it
     * only with isBiller true and no dialog, which is fillPayment's underpayment path.
     * fillInvoiceFa calls fillSettlement before fillPayment, so the value read belongs to the
     * receipt being built. A call that bypasses fillSettlement would see the value left by the
     * previous receipt.
     */
    private static Decimal packageTotal = Amounts.ZERO;


    /**
     * Adds a key/value entry to the Fa DodatkowyOpis list. An entry is added only when the flag is
     * exactly 1 and the text is non-empty. Higher flag values are handled as footer line numbers
     * by fillFooter instead, so a comment goes either into Fa or into the footer, never into both.
     */
    private static void addAdditionalDescription(int addInfoFlag, TFa faData, String descriptionKey, String description, int addRowInfoFlag, String rowDescription) {
        if (addInfoFlag == 1 && description != null && !description.isEmpty()) {
            TKluczWartosc kluczWartosc = new TKluczWartosc();
            kluczWartosc.setKlucz(descriptionKey);
            kluczWartosc.setWartosc(description);
            faData.getDodatkowyOpis().add(kluczWartosc);
        }
        if (addRowInfoFlag == 1 && rowDescription != null && !rowDescription.isEmpty()) {
            TKluczWartosc kluczWartosc = new TKluczWartosc();
            kluczWartosc.setNrWiersza(BigInteger.valueOf(1));
            kluczWartosc.setKlucz("");
            kluczWartosc.setWartosc("");
            faData.getDodatkowyOpis().add(kluczWartosc);
        }
    }


    /**
     * Fills the Fa element and attaches it to invoiceContainer. With a dialog, amounts and lines
     * come from the dialog's selected items, or from its sale receipt when the order type is not
     * normal. Without a dialog they come from receipt's active items. The validate path passes a
     * null receipt together with a dialog, so every receipt access here is guarded by a dialog
     * null check.
     */
    public static void fillInvoiceFa(PosDatabase database,
                                     InvoiceIssueDialog dialog,
                                     Receipt receipt,
                                     CalendarDate serviceDate,
                                     CalendarDate issueDate,
                                     Faktura invoiceContainer,
                                     FiscalSettings fiscalSettings,
                                     int addInfoFlag,
                                     int addRowInfoFlag) {
        // Payments, P_6 and annotations read this receipt. It is replaced by the dialog's sale
        // receipt when a dialog is given, so the validate path, which has no receipt, still has
        // one.
        Receipt saleReceipt = receipt;
        try {
            // Built locally and attached by setFa only as the last step. An exception anywhere in
            // between is logged and leaves invoiceContainer with no Fa at all.
            TFa faData = new TFa();

            // Paragon sprzedaży bierzemy z dialogu, jeżeli dialog jest podany
            if (dialog != null)
                saleReceipt = dialog.getSale().getReceipt();

            //region Kod Waluty - KodWaluty

            faData.setKodWaluty(TKodWaluty.valueOf("PLN"));

            //endregion

            //region Rodzaj Faktury - RodzajFaktury

            faData.setRodzajFaktury(TRodzajFaktury.VAT);

            //endregion

            //region Znacznik FP

            faData.setFP((byte) 1);

            //endregion

            //region Info Dodatkowe - Numer paragonu

            addAdditionalDescription(addInfoFlag, faData, app.getString(R.string.ksef_prepareData_keyReceiptComment), getRelatedReceiptText(database, dialog, receipt), addRowInfoFlag, "");

            //endregion

            //region P_1

            faData.setP_1(KsefXmlUtils.toXmlDate(LocalDate.of(serviceDate.getYear(), serviceDate.getMonth(), serviceDate.getDayOfMonth())));

            //endregion

            //region Numer faktury - P_2

            faData.setP_2(dialog != null ? dialog.getSale().getReceipt().getLabel() : receipt.getLabel());

            //endregion

            //region P_6 - ustawiane przy płatności przelewem

            for (ReceiptPayment receiptPayment : saleReceipt.getPayments()) {
                // P_6 is set to the service date once a single money-transfer payment is found.
                // Further payments cannot change it.
                if (receiptPayment.getPaymentForm().getType() == PosDatabase.PaymentType.pt05_Moneytransfer) {
                    faData.setP_6(KsefXmlUtils.toXmlDate(LocalDate.of(serviceDate.getYear(), serviceDate.getMonth(), serviceDate.getDayOfMonth())));
                    break;
                }
            }
            //endregion

            //region Kwoty - P_13_1,P_13_2,P_13_3,P_13_4,P_13_7,P_13_6_1

            int selectedItemsCount;
            if (dialog != null)
                selectedItemsCount = dialog.getSelectedItems().size();
            else
                selectedItemsCount = receipt.getActiveItems().size();


            // Stays empty for a non-normal dialog receipt. Every sumMatching call below then
            // returns zero and no P_13 or P_14 field is set; only P_15 is filled.
            List<ReceiptVat> vatRate = Collections.emptyList();
            if (dialog != null) {
                // groupByVatRate is called with filterDiscounts false. It therefore keeps only
                // items whose isDiscountAllowed() is false and leaves out package items.
                if (isNormalReceipt(dialog))
                    vatRate = groupByVatRate(false, false, dialog.getSelectedItems(), dialog.getSale());
            } else
                vatRate = receipt.groupItemsByOwner(false, false);


            // sumMatching with vatMode true and useAmountMinusVat false returns the net total of
            // the groups whose rate, rounded to 2 decimals, equals the target. A zero result
            // leaves P_13_1 unset rather than writing 0, and so do the rates below.
            Decimal vatRate23 = sumMatching(vatRate, Amounts.fromInt(23), true, false, false);
            if (vatRate23 != null && !vatRate23.isZero())
                faData.setP_13_1(vatRate23.roundHalfUp(4).toBigDecimal());

            Decimal vatRate8 = sumMatching(vatRate, Amounts.fromInt(8), true, false, false);
            if (vatRate8 != null && !vatRate8.isZero())
                faData.setP_13_2(vatRate8.roundHalfUp(4).toBigDecimal());

            Decimal vatRate5 = sumMatching(vatRate, Amounts.fromInt(5), true, false, false);
            if (vatRate5 != null && !vatRate5.isZero())
                faData.setP_13_3(vatRate5.roundHalfUp(4).toBigDecimal());

            Decimal vatRate4 = sumMatching(vatRate, Amounts.fromInt(4), true, false, false);
            if (vatRate4 != null && !vatRate4.isZero())
                faData.setP_13_4(vatRate4.roundHalfUp(4).toBigDecimal());

            // With matchZeroRateOnly the target rate is ignored. The gross amount of every group
            // whose rate reports isZeroRate() is summed into P_13_7.
            Decimal vatRateZw = sumMatching(vatRate, Amounts.fromInt(-1), true, true, false);
            if (vatRateZw != null && !vatRateZw.isZero())
                faData.setP_13_7(vatRateZw.roundHalfUp(4).toBigDecimal());

            // Matches groups whose rate amount rounds to 0.00 and sums their net amount into
            // P_13_6_1.
            Decimal vatRate0 = sumMatching(vatRate, Amounts.fromInt(0), true, false, false);
            if (vatRate0 != null && !vatRate0.isZero())
                faData.setP_13_6_1(vatRate0.roundHalfUp(4).toBigDecimal());

            //endregion

            //region Kwoty - P_14_1,P_14_2,P_14_3,P_14_4

            Decimal vatRateN23 = sumMatching(vatRate, Amounts.fromInt(23), true, false, true);
            // useAmountMinusVat sums gross minus net per group, each rounded to 2 decimals, which
            // is the tax amount. For example, a 23% group with gross 123.00 and net 100.00 gives
            // 23.00 in P_14_1.
            if (vatRateN23 != null && !vatRateN23.isZero())
                faData.setP_14_1(vatRateN23.roundHalfUp(4).toBigDecimal());

            Decimal vatRateN8 = sumMatching(vatRate, Amounts.fromInt(8), true, false, true);
            if (vatRateN8 != null && !vatRateN8.isZero())
                faData.setP_14_2(vatRateN8.roundHalfUp(4).toBigDecimal());

            Decimal vatRateN5 = sumMatching(vatRate, Amounts.fromInt(5), true, false, true);
            if (vatRateN5 != null && !vatRateN5.isZero())
                faData.setP_14_3(vatRateN5.roundHalfUp(4).toBigDecimal());

            Decimal vatRateN4 = sumMatching(vatRate, Amounts.fromInt(4), true, false, true);
            if (vatRateN4 != null && !vatRateN4.isZero())
                faData.setP_14_4(vatRateN4.roundHalfUp(4).toBigDecimal());

            //endregion

            //region Suma - P_15

            Decimal[] totalSelectedItems = new Decimal[1];
            // A one-element array is used so the value could be changed from a lambda, although
            // the code below assigns it directly.
            totalSelectedItems[0] = Amounts.ZERO;

            // Sprawdzenie czy dialog jest wysłany
            if (dialog != null) {
                // Sprawdzenie czy typ paragonu jest inny niż normalny
                if (!isNormalReceipt(dialog)) {
                    // For a non-normal dialog receipt P_15 is the gross total of all sale-receipt
                    // items, with package items included.
                    for (ReceiptItem synchronizedItem : dialog.getSale().getReceipt().getItems()) {
                        totalSelectedItems[0] = Amounts.sum(totalSelectedItems[0], synchronizedItem.getTotalBrutto());
                    }
                } else {
                    // isBiller false leaves package items out of the sum of the selected dialog
                    // items.
                    totalSelectedItems[0] = sumItemValues(false, dialog, null);
                }
            } else {
                // Without a dialog P_15 is the receipt's getNormalSum, with no package total
                // added.
                totalSelectedItems[0] = sumItemValues(false, null, receipt);
            }
            // P_15 is rounded half-up to 4 decimals, as are the P_13 and P_14 amounts.
            faData.setP_15(totalSelectedItems[0].roundHalfUp(4).toBigDecimal());

            //endregion

            //region Adnotacje - Zwolnienie,NoweSrodkiTransportu,PMarzy

            fillAnnotations(saleReceipt, faData);

            //endregion

            //region Informacje dodatkowe - Numer faktury, informacje dodatkowe

            addAdditionalDescription(addInfoFlag, faData, app.getString(R.string.ksef_prepareData_keyInvoiceComment), dialog != null ? dialog.getComment() : receipt.getDisplayNumber(), addRowInfoFlag, "");

            //endregion

            //region Wiersze faktur

            addInvoiceLines(dialog, receipt, faData);

            //endregion

            //region Rozliczenie faktury

            fillSettlement(database, faData, dialog, receipt);

            //endregion

            //region Płatności

            fillPayment(database, dialog, saleReceipt, issueDate, fiscalSettings, faData);

            //endregion

            invoiceContainer.setFa(faData);

        } catch (Exception e) {
            // The method name in the message is the label of the Fa section, which lets log
            // entries be matched to the part that failed.
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldFa", e.toString()));
        }

    }

    /**
     * Appends FaWiersz lines to the Fa element. A non-normal dialog receipt gets every
     * sale-receipt item, numbered 1, 2, 3 with no gaps. Selected dialog items and receipt active
     * items skip package products, but the row counter still advances for them. For items A,
     * package, B the lines are numbered 1 and 3.
     */
    public static void addInvoiceLines(InvoiceIssueDialog dialog, Receipt receipt, TFa invoiceContainer) {
        int i;
        int row = 1;

        // Sprawdzanie czy dialog jest nullem
        if (dialog != null) {
            // This branch passes the outer receipt, which is null on the validate path, to
            // buildItemLine. That receipt only decides the split-payment flag, and the call is
            // guarded against null.
            if (!isNormalReceipt(dialog)) {
                int nrWierszaFa = 1;
                // getItems() is called again on every pass, so the item array is re-read from the
                // dialog's sale each time.
                for (i = 0; i < dialog.getSale().getReceipt().getItems().length; i++) {
                    ReceiptItem synchronizedItem = dialog.getSale().getReceipt().getItems()[i];
                    TFaWiersz tFaWiersz = buildItemLine(i, synchronizedItem, nrWierszaFa, receipt);
                    invoiceContainer.getFaWiersz().add(tFaWiersz);
                    nrWierszaFa++;
                }
            } else {
                for (i = 0; i < dialog.getSelectedItems().size(); i++) {
                    ReceiptEditorItem editorItem = dialog.getSelectedItems().get(i);
                    // The package check reads the type of the item's getReceipt(), which is the
                    // same value setItemIndex uses for the product index.
                    if (!editorItem.getReceipt().getType().isPackage()) {
                        TFaWiersz tFaWiersz = buildReceiptLine(i, editorItem, row, dialog);
                        invoiceContainer.getFaWiersz().add(tFaWiersz);
                    }
                    row++;
                }
            }
        } else {
            // Brak dialogu - pozycje z paragonu
            ArrayList<ReceiptItem> activeItems = receipt.getActiveItems();
            // Index i is passed as well as row. It only feeds the "NONE_i" UUID fallback and
            // setItemIndex, so it counts every active item, packages included.
            for (i = 0; i < activeItems.size(); i++) {
                if (!activeItems.get(i).getProductInfo().getType().isPackage()) {
                    TFaWiersz tFaWiersz = buildItemLine(i, activeItems.get(i), row, receipt);
                    invoiceContainer.getFaWiersz().add(tFaWiersz);
                }
                row++;
            }
        }
    }

    /**
     * Fills the Naglowek header with the form code FA, the system code and form variant from
     * KsefService, the fixed schema version string, the generation time and a SystemInfo text. The
     * header is attached even after an exception, with whatever fields were set before it.
     */
    public static void fillHeader(XMLGregorianCalendar generationTime, Faktura invoiceContainer) {

        TNaglowek naglowek = new TNaglowek();

        try {
            // ********* KOD FUNKCJI - KodFormularza ***********
            TNaglowekKodFormularza kodFormularza = new TNaglowekKodFormularza();
            kodFormularza.setValue(TKodFormularza.valueOf("FA"));
            kodFormularza.setKodSystemowy(KsefService.invoiceSymbol);
            kodFormularza.setWersjaSchemy("1-0E");
            naglowek.setKodFormularza(kodFormularza);

            // ********* KOD WARIANTU FORMULARZA *************
            naglowek.setWariantFormularza((byte) KsefService.invoiceSymbolVersion);

            // ********** DATA WYTWORZENIA PLIKU - DataWytworzeniaFa ***********
            naglowek.setDataWytworzeniaFa(generationTime);

            // ********** IDENTYFIKATOR APLIKACJI WYSTAWIAJĄCEJ FAKTURĘ - SystemInfo *************
            TAppAndroPos app = TAppAndroPos.getInstance();
            String sysInfo;
            // On devices whose profile reports the "next" family, SystemInfo is the Android device
            // model. Elsewhere it is the application's label from the package manager.
            if (app.getDeviceProfile().isNextFamily()) {
                sysInfo = Build.MODEL; // Model urządzenia
            } else {
                sysInfo = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(); // Nazwa aplikacji
            }
            naglowek.setSystemInfo(sysInfo);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldNaglowek", ex.toString()));
        }

        // Placed outside the try, so a header object is always set, possibly partly filled.
        invoiceContainer.setNaglowek(naglowek);

    }

    /**
     * Builds the Platnosc section from the receipt's payments. In one pass it sums payment values,
     * collects ZaplataCzesciowa entries for payments with a non-zero currency value, joins payment
     * names, and flags money-transfer and "other" forms. It then chooses between paid, partly paid
     * and a due date with a bank account. A zero payment total returns from inside the try before
     * setPlatnosc, so the invoice gets no payment section.
     */
    public static void fillPayment(PosDatabase pdb, InvoiceIssueDialog dialog, Receipt receipt, CalendarDate issueDate, FiscalSettings fiscalSettings, TFa faData) {
        TPlatnosc tPlatnosc = new TPlatnosc();
        try {
            // Wartość towarów na paragonie
            Decimal receiptItemsValue = receipt.getNormalSum();
            // Suma płatności na paragonie
            Decimal payAmount = Amounts.fromInt(0);
            boolean hasMoneytransferPayment = false;
            boolean otherPayForm = false;
            StringBuilder payNames = new StringBuilder();

            ArrayList<TZaplataCzesciowa> listZaplataCzesciowa = new ArrayList<>();
            // receipt here is saleReceipt from fillInvoiceFa, which is never null, whether it
            // comes from the dialog or is the receipt passed in.
            for (ReceiptPayment paymentItem : receipt.getPayments()) {
                int payFormCode = -1;
                payAmount = payAmount.add2(paymentItem.getValue());
                String payName = paymentItem.getPaymentForm().getName();


                if (payNames.length() > 0) {
                    payNames.append(", ");
                }

                // Płatność o niezerowej wartości w walucie trafia do zapłat częściowych
                if (!paymentItem.getValueInCurrency().isZero()) {
                    // Only payments whose getValueInCurrency is non-zero become partial-payment
                    // entries. The amount written is getValue, not the currency value.
                    TZaplataCzesciowa element = new TZaplataCzesciowa();

                    // A form's own non-zero KSeF code takes priority. Otherwise the POS payment
                    // type is mapped as cash 1, card 2, coupon 3, check 4, credit 5, transfer 6.
                    // Any other type keeps -1.
                    if (paymentItem.getPaymentForm().getKsefCode() != null && paymentItem.getPaymentForm().getKsefCode() != 0) {
                        payFormCode = paymentItem.getPaymentForm().getKsefCode();
                    } else {
                        switch (paymentItem.getPaymentForm().getType()) {
                            case pt00_Cash:
                                payFormCode = 1;
                                break;
                            case pt02_Card:
                                payFormCode = 2;
                                break;
                            case pt04_Coupon:
                                payFormCode = 3;
                                break;
                            case pt03_Check:
                                payFormCode = 4;
                                break;
                            case pt01_Credit:
                                payFormCode = 5;
                                break;
                            case pt05_Moneytransfer:
                                payFormCode = 6;
                                break;
                            default:
                                break;
                        }
                    }

                    // A code of -1 is written as PlatnoscInna with the form's own name as
                    // description, instead of a FormaPlatnosci number.
                    if (payFormCode > 0)
                        element.setFormaPlatnosci(BigInteger.valueOf(payFormCode));
                    else {
                        element.setPlatnoscInna((byte) 1);
                        element.setOpisPlatnosci(paymentItem.getPaymentForm().getName());
                    }

                    // Every partial payment is dated with the issue date, not with the time of the
                    // payment.
                    element.setDataZaplatyCzesciowej(KsefXmlUtils.toXmlDate(LocalDate.of(issueDate.getYear(), issueDate.getMonth(), issueDate.getDayOfMonth())));
                    element.setKwotaZaplatyCzesciowej(paymentItem.getValue().toBigDecimal());

                    listZaplataCzesciowa.add(element);
                }

                // When the form has a KSeF code, the name shown in payNames is replaced by a fixed
                // Polish label for codes 1 to 7, or a generic "other form" label for any other
                // code. Forms without a code keep their own name.
                if (paymentItem.getPaymentForm().getKsefCode() != null && paymentItem.getPaymentForm().getKsefCode() != 0) {
                    switch (paymentItem.getPaymentForm().getKsefCode()) {
                        case 1:
                            payName = "Gotówka";
                            break;
                        case 2:
                            payName = "Karta";
                            break;
                        case 3:
                            payName = "Bon";
                            break;
                        case 4:
                            payName = "Czek";
                            break;
                        case 5:
                            payName = "Kredyt";
                            break;
                        case 6:
                            payName = "Przelew";
                            break;
                        case 7:
                            payName = "Mobilna";
                            break;
                        default:
                            payName = "Inna forma płatności";
                            break;
                    }
                }

                payNames.append(payName);


                // Only the types pt05 and pt06 set flags. Credit, card and the others influence
                // FormaPlatnosci alone.
                if (paymentItem.getPaymentForm().getType() == PosDatabase.PaymentType.pt05_Moneytransfer)
                    hasMoneytransferPayment = true;
                else if (paymentItem.getPaymentForm().getType() == PosDatabase.PaymentType.pt06_Other)
                    otherPayForm = true;
            }

            // Sprawdzenie czy suma płatności jest zerowa
            if (payAmount.isZero())
                return;

            // Jeżeli płatność na paragonie jest mniejsza niż wartość towarów to biorę faktyczną wartość towarów
            if (payAmount.roundHalfUp(2).compareTo2(receiptItemsValue.roundHalfUp(2)) < 0) {
                // Reached only when the payment total is non-zero and, rounded to 2 decimals,
                // below getNormalSum. The compared value is then replaced by sumItemValues with
                // isBiller true: all selected dialog items including packages, or getNormalSum
                // plus packageTotal. For example, a normal sum of 100.00 with a package return of
                // -5.00 gives 95.00, so a payment of 95.00 counts as full.
                receiptItemsValue = sumItemValues(true, dialog, receipt);
            }

            // Compared at 2 decimals. An overpayment, as with change given back, also counts as
            // fully paid.
            boolean fullyPaid = payAmount.roundHalfUp(2).compareTo2(receiptItemsValue.roundHalfUp(2)) >= 0;

            // Any money-transfer payment skips all paid and partial-payment markers. Such an
            // invoice only gets the form, the due date and the account below.
            if (!hasMoneytransferPayment) {
                if (fullyPaid) {
                    // One or no partial entry counts as a single settled payment: Zaplacono=1
                    // dated with the issue date. Two or more are listed with marker 2. An
                    // underpayment is listed with marker 1.
                    if (listZaplataCzesciowa.size() <= 1) {
                        tPlatnosc.setZaplacono((byte) 1);
                        tPlatnosc.setDataZaplaty(KsefXmlUtils.toXmlDate(LocalDate.of(issueDate.getYear(), issueDate.getMonth(), issueDate.getDayOfMonth())));
                    } else {
                        tPlatnosc.setZnacznikZaplatyCzesciowej((byte) 2);
                        tPlatnosc.getZaplataCzesciowa().addAll(listZaplataCzesciowa);
                    }
                } else {
                    tPlatnosc.setZnacznikZaplatyCzesciowej((byte) 1);
                    tPlatnosc.getZaplataCzesciowa().addAll(listZaplataCzesciowa);
                }
            }

            // Obsługa formy płatności
            if (receipt.getPayments().size() == 1 && !otherPayForm) {
                // Only a single payment that is not pt06 gets a numeric FormaPlatnosci, taken from
                // getPaymentFormCode. Several payments with no pt06 form get neither
                // FormaPlatnosci nor PlatnoscInna.
                tPlatnosc.setFormaPlatnosci(BigInteger.valueOf(getPaymentFormCode(receipt)));
            } else if (otherPayForm) {
                // Any pt06 payment makes the whole section PlatnoscInna, described by all payment
                // names joined with ", ".
                tPlatnosc.setPlatnoscInna((byte) 1);
                tPlatnosc.setOpisPlatnosci(payNames.toString());
            }

            // Obsługa terminu płatności
            if (hasMoneytransferPayment || !fullyPaid) {
                // The due date comes from the receipt's document status. TerminOpis states the
                // number of days from the receipt start time to that date, in days counted from
                // the issue date.
                CalendarDate dueDate = receipt.getDocumentStatus().getPaymentDate();
                TTerminPlatnosci terminPlatnosci = new TTerminPlatnosci();
                terminPlatnosci.setTermin(KsefXmlUtils.toXmlDate(LocalDate.of(dueDate.getYear(), dueDate.getMonth(), dueDate.getDayOfMonth())));
                tPlatnosc.getTerminPlatnosci().add(terminPlatnosci);

                TTerminOpis terminOpis = new TTerminOpis();
                terminOpis.setIlosc(BigInteger.valueOf(dueDate.daysBetween(receipt.getStartTime())));
                terminOpis.setJednostka("dni");
                terminOpis.setZdarzeniePoczatkowe("Od daty wystawienia faktury");
                terminPlatnosci.setTerminOpis(terminOpis);

                // Obsługa rachunku bankowego (opcjonalnie)
                TRachunekBankowy rachunekBankowy = new TRachunekBankowy();
                // Each of the two shop-info values is copied only when non-empty; the first is
                // reduced to digits by normalizeNip. A DatabaseException leaves both unset.
                try {
                    // Pobranie danych o koncie bankowym z bazy
                    String nrRB = pdb.readShopInfo().getCountry();
                    String nazwaBanku = pdb.readShopInfo().getTaxId();

                    if (nrRB != null && !nrRB.isEmpty()) {
                        rachunekBankowy.setNrRB(normalizeNip(nrRB));
                    }
                    if (nazwaBanku != null && !nazwaBanku.isEmpty()) {
                        rachunekBankowy.setNazwaBanku(nazwaBanku);
                    }
                } catch (DatabaseException ex) {
                    // Konto bankowe jest opcjonalne - ignorujemy błąd
                }
                // The RachunekBankowy element is added even when neither field was set.
                tPlatnosc.getRachunekBankowy().add(rachunekBankowy);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldPlatnosc", ex.toString()));
        }

        // Reached after a caught exception as well, with the fields set so far. Not reached after
        // the zero-payment return.
        faData.setPlatnosc(tPlatnosc);

    }

    /**
     * Fills Podmiot1 from the fiscal settings: NIP, name, country code, one address line and
     * contact data. The object is set on the invoice even when an exception stopped it partway.
     */
    public static void fillSeller(FiscalSettings fiscalSettings, Faktura invoiceContainer, String sellerNIP) {
        TFakturaPodmiot1 seller = new TFakturaPodmiot1();
        try {
            // ************ NIP sprzedającego = Identifikator ***********
            TPodmiot1 taxIdentifier = new TPodmiot1();
            // Ujednolicenie NIPu
            sellerNIP = (sellerNIP == null || sellerNIP.equals("-") || sellerNIP.isEmpty()) ? fiscalSettings == null ? "" : fiscalSettings.getNip() : sellerNIP;
            // A null, empty or "-" argument falls back to the NIP from the fiscal settings, and
            // every value is reduced to digits by normalizeNip.
            taxIdentifier.setNIP(normalizeNip(sellerNIP));
            taxIdentifier.setNazwa(fiscalSettings.getName());
            seller.setDaneIdentyfikacyjne(taxIdentifier);

            // ************ Adres sprzedającego = Adres ***********
            TAdres adres = new TAdres();
            // Ujednolicenie kodu kraju
            TKodKraju kodKraju;
            // getPort() is parsed as a country code by TKodKraju.fromValue. An empty value or one
            // that does not parse becomes PL.
            if (fiscalSettings.getPort() != null && !fiscalSettings.getPort().isEmpty()) {
                try {
                    kodKraju = TKodKraju.fromValue(fiscalSettings.getPort());
                } catch (Exception ex) {
                    kodKraju = TKodKraju.PL;
                }
            } else {
                kodKraju = TKodKraju.PL;
            }
            adres.setKodKraju(kodKraju);
            // Ujednolicenie adresu
            String address = (fiscalSettings.getVatRate() == null ||
                    fiscalSettings.getVatRate().isEmpty()) ? fiscalSettings.getHeader() : fiscalSettings.getVatRate();
            // AdresL1 is getCurrency, a space, the address part, a comma and getTimezone. The
            // address part is getVatRate, or getHeader when that is null or empty.
            adres.setAdresL1(fiscalSettings.getCurrency() + " " + address + ", " + fiscalSettings.getTimezone());
            seller.setAdres(adres);


            // ************ Dane kontaktowe sprzedającego ***********
            TDaneKontaktowe tDaneKontaktowe1 = new TDaneKontaktowe();

            if (fiscalSettings.getReceiptNote() != null &&
                    !fiscalSettings.getReceiptNote().isEmpty()) {
                tDaneKontaktowe1.setEmail(fiscalSettings.getReceiptNote());
            }
            if (fiscalSettings.getLanguage() != null && !fiscalSettings.getLanguage().isEmpty()) {
                tDaneKontaktowe1.setTelefon(fiscalSettings.getLanguage());
            }
            // The contact element is added even when neither email nor phone was set.
            seller.getDaneKontaktowe().add(tDaneKontaktowe1);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldPodmiot2", ex.toString()));
        }

        // Set outside the try, so a seller element is always present.
        invoiceContainer.setPodmiot1(seller);
    }

    /**
     * Fills Podmiot2 from the buyer customer, preferring the payer fields printed on the receipt
     * for name, NIP and address. A null buyer returns without setting Podmiot2. JST and GV are
     * written as given, using 1 and 2 as computed by getJstFlag and getVatGroupFlag.
     */
    public static void fillBuyer(Faktura invoiceContainer, Customer buyer, boolean isConsument, int jst, int czlonekGrupyVat, Receipt receipt) {

        if (buyer == null) {
            return;
        }
        TFakturaPodmiot2 buyerPodmiot2 = new TFakturaPodmiot2();
        try {
            String nip;
            String buyername;
            TKodKraju undefinedTKodKraju = null;
            String buyeraddress;
            // Aspekt odbiorcy
            if (receipt != null) {
                // Receipt description values take precedence over the customer record. Empty ones
                // fall back to the customer fields further down.
                buyername = receipt.findDescription(DescriptionType.DescPlatnikDrukNazwa);
                nip = receipt.findDescription(DescriptionType.DescPlatnikDrukNIP);
                String kodPocztowy = receipt.findDescription(DescriptionType.DescPlatnikDrukKod);
                String miasto = receipt.findDescription(DescriptionType.DescPlatnikDrukMiasto);
                // When the city description is empty, the post-office description is used instead.
                if (miasto.isEmpty())
                    miasto = receipt.findDescription(DescriptionType.DescPlatnikDrukPoczta);
                String ulica = receipt.findDescription(DescriptionType.DescPlatnikDrukUlica);
                String nrDomu = receipt.findDescription(DescriptionType.DescPlatnikDrukNrDomu);
                String nrLokalu = receipt.findDescription(DescriptionType.DescPlatnikDrukNrLokalu);
                // The street gets the house number, or "house/flat" when a flat number exists, for
                // example street 5/2. No street means an empty street part even if numbers are
                // present.
                ulica = ulica.isEmpty() ? "" : ulica + " " + (!nrLokalu.isEmpty() ? nrDomu + "/" + nrLokalu : nrDomu);
                String buyerKrajKod = receipt.findDescription(DescriptionType.DescPlatnikDrukKrajKod);


                // An unknown or empty code makes valueOf throw. The country then stays null and is
                // resolved from the customer below.
                try {
                    undefinedTKodKraju = TKodKraju.valueOf(buyerKrajKod);
                } catch (Exception ignored) {

                }

                buyeraddress = "";
                // The receipt address is used only when at least one of postcode, city or street
                // is non-empty. Its form is "postcode city, street".
                if (!(kodPocztowy.isEmpty()) || !(miasto.isEmpty()) || !(ulica.isEmpty())) {
                    buyeraddress = kodPocztowy + " " + miasto + ", " + ulica;
                }

            } else {
                nip = "";
                buyername = "";
                buyeraddress = "";
            }

            //region Identyfikacja numerem NIP, nazwa oraz adres na fakturze - DaneIdentyfikacyjne;

            //NIP - NIP;
            TPodmiot2 taxIdentifier = new TPodmiot2();
            // NIP source order: receipt description, then customer record, then BrakID=1 when
            // neither has one. Both sources are reduced to digits.
            if (!nip.isEmpty()) {
                nip = normalizeNip(nip); // Numer NIP nabywcy (opcjonalny)
                taxIdentifier.setNIP(nip);
            } else {
                if (buyer.getNip() != null && !buyer.getNip().isEmpty()) {
                    nip = normalizeNip(buyer.getNip());
                    taxIdentifier.setNIP(nip);
                } else {
                    taxIdentifier.setBrakID((byte) 1);
                }
            }
            //NazwaPelna;
            taxIdentifier.setNazwa(buyername.isEmpty() ? buyer.getName() : buyername);
            //endregion
            buyerPodmiot2.setDaneIdentyfikacyjne(taxIdentifier);

            //region Adres - Adres;

            TAdres adres = new TAdres();

            // Country order: receipt description, then the code looked up in the customer's
            // country dictionary by country id, then PL when that lookup or valueOf fails.
            if (undefinedTKodKraju == null) {
                try {
                    undefinedTKodKraju = TKodKraju.valueOf(buyer.loadCountryDictionary().getCodeById(buyer.getCountryId()));
                } catch (Exception ex) {
                    undefinedTKodKraju = defaultCountryCode();
                }
            }
            adres.setKodKraju(undefinedTKodKraju);

            // (opcjonalne): dodatkowy opis adresu np. miejscowość, jeżeli brak danych z paragonu
            if (buyeraddress.isEmpty()) {
                // Without a receipt address, AdresL1 is built from the customer as internal id,
                // city and address. The city is getCityName, or getCity when the name is null or
                // empty.
                String miasto = (buyer.getCityName() == null) || buyer.getCityName().isEmpty() ? buyer.getCity() : buyer.getCityName();
                buyeraddress = buyer.getInternalId() + " " + miasto + ", " + buyer.getAddress();

            }
            adres.setAdresL1(buyeraddress);
            //endregion

            buyerPodmiot2.setAdres(adres);

            //region Dane kontaktowe - DaneKontaktowe;

            TDaneKontaktowe tDaneKontaktowe2 = new TDaneKontaktowe();
            if (buyer.getEmail() != null && !buyer.getEmail().isEmpty()) {
                tDaneKontaktowe2.setEmail(buyer.getEmail());
            }
            if (buyer.getPhone() != null && !buyer.getPhone().isEmpty()) {
                tDaneKontaktowe2.setTelefon(buyer.getPhone());
            }
            // Unlike the seller, the buyer gets a DaneKontaktowe entry only when an email or a
            // phone was actually set.
            if ((tDaneKontaktowe2.getEmail() != null && !tDaneKontaktowe2.getEmail().isEmpty()) ||
                    (tDaneKontaktowe2.getTelefon() != null && !tDaneKontaktowe2.getTelefon().isEmpty())) {
                buyerPodmiot2.getDaneKontaktowe().add(tDaneKontaktowe2);
            }

            //endregion

            //region Numer klienta - NrKlienta

            if (buyer.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA) != null &&
                    !buyer.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA).getDescription().isEmpty()) {
                buyerPodmiot2.setNrKlienta(buyer.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA).getDescription());
            }

            //endregion

            //region Identyfikator odbiorcy IDNabywcy, JST, GV
            if (isConsument)
                buyerPodmiot2.setIDNabywcy(buyer.getExternalId());

            // Both callers in this class pass false for isConsument, so IDNabywcy is not set from
            // them.
            buyerPodmiot2.setJST(BigInteger.valueOf(jst));
            buyerPodmiot2.setGV(BigInteger.valueOf(czlonekGrupyVat));
            //endregion

        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldPodmiot2", ex.toString()));
        }
        // Outside the try, so after an exception the invoice still gets the partly built buyer.
        invoiceContainer.setPodmiot2(buyerPodmiot2);
    }

    /**
     * Adds a Podmiot3 entry for the third party, using the same receipt-first rules as fillBuyer
     * but with the plain printed fields instead of the payer ones. It also writes a role and
     * prefers an internal identifier over a NIP. Nothing is added when useThirdParty is false or
     * the customer is null. The entry is appended only after every field is built, so an exception
     * adds nothing.
     */
    public static void fillThirdParty(Faktura invoiceContainer, Customer podmiotTrzeci, boolean useThirdParty, Receipt receipt) {

        if (!useThirdParty || podmiotTrzeci == null) {
            return;
        }
        try {
            String nip;
            String podmiotTrzeciName;
            TKodKraju undefinedTKodKraju = null;
            String podmiotTrzeciAddress;

            // Aspekt odbiorcy
            if (receipt != null) {
                podmiotTrzeciName = receipt.findDescription(DescriptionType.DescDrukNazwa);
                nip = receipt.findDescription(DescriptionType.DescDrukNIP);
                String kodPocztowy = receipt.findDescription(DescriptionType.DescDrukKod);
                String miasto = receipt.findDescription(DescriptionType.DescDrukMiasto);
                if (miasto.isEmpty())
                    miasto = receipt.findDescription(DescriptionType.DescDrukPoczta);
                String ulica = receipt.findDescription(DescriptionType.DescDrukUlica);
                String nrDomu = receipt.findDescription(DescriptionType.DescDrukNrDomu);
                String nrLokalu = receipt.findDescription(DescriptionType.DescDrukNrLokalu);
                ulica = ulica.isEmpty() ? "" : ulica + " " + (!nrLokalu.isEmpty() ? nrDomu + "/" + nrLokalu : nrDomu);
                String buyerKrajKod = receipt.findDescription(DescriptionType.DescDrukKrajKod);


                try {
                    undefinedTKodKraju = TKodKraju.valueOf(buyerKrajKod);
                } catch (Exception ignored) {

                }

                podmiotTrzeciAddress = "";
                if (!(kodPocztowy.isEmpty()) || !(miasto.isEmpty()) || !(ulica.isEmpty())) {
                    podmiotTrzeciAddress = kodPocztowy + " " + miasto + ", " + ulica;
                }


            } else {
                nip = "";
                podmiotTrzeciName = "";
                podmiotTrzeciAddress = "";
            }


            TFakturaPodmiot3 podmiotTrzeciPodmiot3 = new TFakturaPodmiot3();

            //region Rola podmiotu trzeciego Rola;

            String rolaCode = podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO) == null ? "0" : podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO).getDescription();
            // A role classifier whose description is not numeric makes parseInt throw. The outer
            // catch then logs it and no Podmiot3 is added.
            int rolaCodeLiczba = Integer.parseInt(rolaCode);

            // Roles 1 to 11 go to Rola. Any other value sets RolaInna=1 with an OpisRoli naming
            // the number, or an empty description when the role is 0, which includes a missing
            // classifier.
            if (rolaCodeLiczba < 1 || rolaCodeLiczba > 11) {
                // Rola spoza zakresu 1-11
                podmiotTrzeciPodmiot3.setRolaInna((byte) 1);
                podmiotTrzeciPodmiot3.setOpisRoli(rolaCodeLiczba != 0 ? "Przypisany numer roli: " + rolaCodeLiczba : "");
            } else {
                // Przypadek gdy rola jest rolą prawidłową
                podmiotTrzeciPodmiot3.setRola(BigInteger.valueOf(rolaCodeLiczba));
            }
            //endregion

            //region Identyfikacja według numeru NIP lub innego numeru identyfikacyjnego, nazwa oraz adres na fakturze - DaneIdentyfikacyjne;

            TPodmiot3 tPodmiot = new TPodmiot3();

            String idwew = podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.IDENTYFIKATOR_WEWN_Z_NIP_KSEF) == null ? null : podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.IDENTYFIKATOR_WEWN_Z_NIP_KSEF).getDescription();
            // Identifier order: a non-blank internal-id classifier as IDWew, then the receipt NIP,
            // then the customer NIP, then BrakID=1.
            if (!(idwew == null) && !(idwew.trim().isEmpty())) {
                tPodmiot.setIDWew(idwew);
            } else if (!nip.isEmpty()) {
                nip = normalizeNip(nip); // Numer NIP nabywcy (opcjonalny)
                tPodmiot.setNIP(nip);
            } else {
                if (podmiotTrzeci.getNip() != null && !podmiotTrzeci.getNip().isEmpty()) {
                    nip = normalizeNip(podmiotTrzeci.getNip());
                    tPodmiot.setNIP(nip);
                } else {
                    tPodmiot.setBrakID((byte) 1);
                }
            }
            //NazwaPelna;
            tPodmiot.setNazwa(podmiotTrzeciName.isEmpty() ? podmiotTrzeci.getName() : podmiotTrzeciName);
            //endregion

            podmiotTrzeciPodmiot3.setDaneIdentyfikacyjne(tPodmiot);

            //region Adres - Adres;

            TAdres adres = new TAdres();

            if (undefinedTKodKraju == null) {
                try {
                    undefinedTKodKraju = TKodKraju.valueOf(podmiotTrzeci.loadCountryDictionary().getCodeById(podmiotTrzeci.getCountryId()));
                } catch (Exception ex) {
                    undefinedTKodKraju = defaultCountryCode();
                }
            }
            adres.setKodKraju(undefinedTKodKraju);

            // (opcjonalne): dodatkowy opis adresu np. miejscowość, jeżeli brak danych z paragonu
            if (podmiotTrzeciAddress.isEmpty()) {
                String miasto = (podmiotTrzeci.getCityName() == null) || podmiotTrzeci.getCityName().isEmpty() ? podmiotTrzeci.getCity() : podmiotTrzeci.getCityName();
                podmiotTrzeciAddress = podmiotTrzeci.getInternalId() + " " + miasto + ", " + podmiotTrzeci.getAddress();

            }
            adres.setAdresL1(podmiotTrzeciAddress);
            //endregion

            podmiotTrzeciPodmiot3.setAdres(adres);

            //region Dane kontaktowe - DaneKontaktowe;

            TDaneKontaktowe tDaneKontaktowe = new TDaneKontaktowe();
            if (podmiotTrzeci.getEmail() != null && !podmiotTrzeci.getEmail().isEmpty()) {
                tDaneKontaktowe.setEmail(podmiotTrzeci.getEmail());
            }
            if (podmiotTrzeci.getPhone() != null && !podmiotTrzeci.getPhone().isEmpty()) {
                tDaneKontaktowe.setTelefon(podmiotTrzeci.getPhone());
            }
            if ((tDaneKontaktowe.getEmail() != null && !tDaneKontaktowe.getEmail().isEmpty()) ||
                    (tDaneKontaktowe.getTelefon() != null && !tDaneKontaktowe.getTelefon().isEmpty())) {
                podmiotTrzeciPodmiot3.getDaneKontaktowe().add(tDaneKontaktowe);
            }

            //endregion

            //region Numer klienta - NrKlienta

            if (podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA) != null &&
                    !podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA).getDescription().isEmpty()) {
                podmiotTrzeciPodmiot3.setNrKlienta(podmiotTrzeci.findClassifier(CustomerDescription.CustomerDescType.KOD_KONTRAHENTA).getDescription());
            }

            //endregion
            invoiceContainer.getPodmiot3().add(podmiotTrzeciPodmiot3);
        } catch (Exception ex) {
            // Any exception here leaves the invoice without this Podmiot3 entry.
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldPodmiot3", ex.toString()));
        }
    }

    /**
     * Builds the Rozliczenie section for returnable packages and DRS deposits. With a dialog the
     * amounts come from the dialog's package counters. Without one they are summed from documents
     * linked to the receipt as package rotations, and packageTotal is updated along the way. The
     * section is attached only when it holds at least one charge or deduction.
     */
    private static void fillSettlement(PosDatabase pdb, TFa faData, InvoiceIssueDialog dialog, Receipt receipt) {
        TRozliczenie returnValue = new TRozliczenie();
        EntityList<Receipt> listPackagesRotation = null;
        // Totals exclude package items: selected items without packages, or the receipt's
        // getNormalSum. DoZaplaty below starts from this value.
        Decimal totalSelectedItems = dialog != null ? sumItemValues(false, dialog, null) : sumItemValues(false, null, receipt);
        if (dialog != null) {
            // Only the keys PackagesSold and PackagesReturned produce entries. Other keys and zero
            // amounts are skipped by the two add methods.
            dialog.collectPackageCounts().forEach((key, amount) -> {
                addPackageSettlement(returnValue, key, amount);
            });

            dialog.collectDrsPackageCounts().forEach((key, amount) -> {
                addDrsSettlement(returnValue, key, amount);
            });
        } else {
            try {
                // A lookup failure is ignored and leaves the list null, so all four sums stay zero
                // and packageTotal becomes zero.
                listPackagesRotation = pdb.getRelatedDocs(receipt.getDecimals(), receipt.getNumber(), PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt);
            } catch (DatabaseException ignored) {

            }


            Decimal[] packagesSold = new Decimal[]{Amounts.ZERO};
            Decimal[] packagesReturned = new Decimal[]{Amounts.ZERO};
            Decimal[] drsPerGoodsSold = new Decimal[]{Amounts.ZERO};
            Decimal[] drsPerGoodsReturned = new Decimal[]{Amounts.ZERO};

            if (listPackagesRotation != null) {
                listPackagesRotation.getItems().forEach(receipt1 -> {
                    accumulateReceipt(packagesSold, packagesReturned, drsPerGoodsSold, drsPerGoodsReturned, receipt1);
                });
            }
            // Returned amounts come from items with a negative gross value, so they are negative
            // and reduce the total. Sold 5.00 and returned -2.00 give 3.00.
            packageTotal = packagesSold[0].add2(packagesReturned[0]).add2(drsPerGoodsSold[0]).add2(drsPerGoodsReturned[0]);

            // Each non-zero sum becomes one entry rounded to 2 decimals. Sales go to Obciazenia
            // and returns to Odliczenia, each keeping its sign.
            if (packagesSold[0].compareTo2(Amounts.fromInt(0)) != 0) {
                TObciazenia tObciazenia = new TObciazenia();
                tObciazenia.setPowod("Sprzedaż opakowań zwrotnych");
                tObciazenia.setKwota(packagesSold[0].roundHalfUp(2).toBigDecimal());
                returnValue.getObciazenia().add(tObciazenia);
            }
            if (packagesReturned[0].compareTo2(Amounts.fromInt(0)) != 0) {
                TOdliczenia tObciazenia = new TOdliczenia();
                tObciazenia.setPowod("Zwrot opakowań zwrotnych");
                tObciazenia.setKwota(packagesReturned[0].roundHalfUp(2).toBigDecimal());
                returnValue.getOdliczenia().add(tObciazenia);
            }

            if (drsPerGoodsSold[0].compareTo2(Amounts.fromInt(0)) != 0) {
                TObciazenia tObciazenia = new TObciazenia();
                tObciazenia.setPowod("Pobrane kaucje DRS");
                tObciazenia.setKwota(drsPerGoodsSold[0].roundHalfUp(2).toBigDecimal());
                returnValue.getObciazenia().add(tObciazenia);
            }
            if (drsPerGoodsReturned[0].compareTo2(Amounts.fromInt(0)) != 0) {
                TOdliczenia tObciazenia = new TOdliczenia();
                tObciazenia.setPowod("Zwrot kaucji DRS");
                tObciazenia.setKwota(drsPerGoodsReturned[0].roundHalfUp(2).toBigDecimal());
                returnValue.getOdliczenia().add(tObciazenia);
            }
        }

        final BigDecimal[] totalObciazenia = {Amounts.ZERO.toBigDecimal()};
        returnValue.getObciazenia().forEach(tObciazenia -> addCharge(totalObciazenia, tObciazenia));
        // SumaObciazen and SumaOdliczen are written only when their totals are non-zero.
        if (!(totalObciazenia[0] == null) && totalObciazenia[0].compareTo(Amounts.fromInt(0).toBigDecimal()) != 0)
            returnValue.setSumaObciazen(totalObciazenia[0]);

        final BigDecimal[] totalOdliczenia = {Amounts.ZERO.toBigDecimal()};
        returnValue.getOdliczenia().forEach(tOdliczenia -> addDeduction(totalOdliczenia, tOdliczenia));
        if (!(totalOdliczenia[0] == null) && totalOdliczenia[0].compareTo(Amounts.fromInt(0).toBigDecimal()) != 0)
            returnValue.setSumaOdliczen(totalOdliczenia[0]);

        if ((!returnValue.getObciazenia().isEmpty() || !returnValue.getOdliczenia().isEmpty())) {
            // The deduction total is added, not subtracted, so deductions count with the sign they
            // were stored with. Items 100.00, packages sold 5.00 and returned -2.00 in the
            // no-dialog path give DoZaplaty 103.00.
            returnValue.setDoZaplaty(totalSelectedItems.toBigDecimal().add(totalObciazenia[0]).add(totalOdliczenia[0]));
            faData.setRozliczenie(returnValue);
        }
    }

    public static void fillFooter(int p_FLiniaFlag, String p_FLinia, int p_F2LiniaFlag, String p_F2Linia, Faktura invoiceContainer, FiscalSettings fiscalSettings) {
        TStopka tStopka = new TStopka();
        try {


            HashMap<Integer, String> map = new HashMap<>();

            // The second line goes in first, so the first line's text wins if both flags name the
            // same line.
            if (p_F2LiniaFlag > 1 && p_F2Linia != null && !p_F2Linia.isEmpty()) {
                map.put(p_F2LiniaFlag - 1, p_F2Linia);
            }


            if (p_FLiniaFlag > 1 && p_FLinia != null && !p_FLinia.isEmpty()) {
                map.put(p_FLiniaFlag - 1, p_FLinia);
            }


            // Puste linie uzupełniają luki przed kolejnymi liniami stopki
            for (int i = 1; i <= 3; i++) {
                // A slot with no text produces a space only when slot i+1 or i+2 holds text.
                // Trailing empty slots produce nothing.
                if (map.containsKey(i)) {
                    TInformacje informacje = new TInformacje();
                    informacje.setStopkaFaktury(map.get(i));
                    tStopka.getInformacje().add(informacje);
                } else if (map.containsKey(i + 1) || map.containsKey(i + 2)) {
                    TInformacje informacje = new TInformacje();
                    informacje.setStopkaFaktury(" ");
                    tStopka.getInformacje().add(informacje);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldStopka", ex.toString()));
        }
        invoiceContainer.setStopka(tStopka);
    }


    /**
     * Builds a send request for a stored receipt, optionally tied to an invoice-issue dialog. The
     * buyer and the third party are loaded from the database by the receipt's customer and
     * tax-payer ids. Any exception is logged and rethrown as ProcessingException, so the caller
     * never gets a half-built request from here.
     */
    public static RequestMessageSendInvoice buildSendInvoiceRequest(InvoiceIssueDialog p_dialog,
                                                                    Receipt paragon,
                                                                    FiscalSettings fiscalSettings,
                                                                    int p_AddInfoFlag,
                                                                    int p_AddRowInfoFlag,
                                                                    String sellerNIP) throws ProcessingException {
        RequestMessageSendInvoice zadanieWysylkiFaktury = new RequestMessageSendInvoice();

        try {

            PosDatabase database = TAppAndroPos.getInstance().getDatabase2();

            // DATA GENERACJI PLIKU
            java.time.LocalDateTime dateTime = java.time.LocalDateTime.now();
            // The second argument of toXmlDateTime is always true in this class.
            XMLGregorianCalendar faktureGenerationTime = KsefXmlUtils.toXmlDateTime(dateTime, true);

            // Data sprzedaży
            CalendarDate serviceDate = paragon.getStartTime();
            // A missing start time falls back to the current date for both P_1 and P_6.
            serviceDate = serviceDate == null ? DateUtils.now() : serviceDate;

            // Data wystawienia
            CalendarDate issueDate = paragon.getDocumentStatus() == null ? paragon.getStartTime() : paragon.getDocumentStatus().getPaymentDate();
            // The issue date is the document status payment date when a status exists, otherwise
            // the start time, and the current date when that is null too.
            issueDate = issueDate == null ? DateUtils.now() : issueDate;


            Faktura invoiceContainer = new Faktura();

            // Nagłówek
            fillHeader(faktureGenerationTime, invoiceContainer);

            // Podmiot1 - sprzedawca
            fillSeller(fiscalSettings, invoiceContainer, sellerNIP);

            // Podmiot2 - nabywca
            Customer buyer = database.loadDocumentHeader(paragon.getCustomerId(), false);
            // Podmiot3
            Customer podmiotTrzech = database.loadDocumentHeader(paragon.getTaxPayerId(), false);
            // Sprawdzenie czy istnieje podmiot trzeci
            boolean useThirdParty = false;
            try {
                // A null buyer makes getId throw. The catch leaves useThirdParty false, so no
                // third party is used. A third party with the buyer's id is ignored as well.
                useThirdParty = podmiotTrzech != null && podmiotTrzech.getId() != buyer.getId();
            } catch (Exception ex) {
                AppContext.getLogger().log(Level.WARNING, ex.getMessage());
            }
            // Role stays 0 without a third party. A non-numeric classifier also gives 0 through
            // StringUtils.parseInt's default.
            int role = 0;
            if (useThirdParty) // Dodaj podmiot trzeci
                role = podmiotTrzech.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO) == null ? 0 : StringUtils.parseInt(podmiotTrzech.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO).getDescription(), 0);

            // Rola podmiotu trzeciego (JST, członek grupy VAT)
            CustomerDescription.InvoiceRole invoiceRole = CustomerDescription.InvoiceRole.fromCode(role);

            // The JST and GV flags are 1 only when the role from fromCode matches and both
            // customers are distinct saved records. Otherwise they are 2.
            fillBuyer(invoiceContainer, buyer,
                    false,
                    getJstFlag(invoiceRole, buyer, podmiotTrzech),
                    getVatGroupFlag(invoiceRole, buyer, podmiotTrzech), paragon);

            // Podmiot3
            fillThirdParty(invoiceContainer, podmiotTrzech, useThirdParty, paragon);

            // Dane faktury - Fa
            fillInvoiceFa(database, p_dialog,
                    paragon,
                    serviceDate,
                    issueDate,
                    invoiceContainer,
                    fiscalSettings,
                    p_AddInfoFlag,
                    p_AddRowInfoFlag);

            // Stopka
            fillFooter(p_AddInfoFlag, p_dialog != null ? p_dialog.getComment() : paragon.getDisplayNumber(),
                    p_AddRowInfoFlag, "", invoiceContainer, fiscalSettings);

            zadanieWysylkiFaktury.setFaktura(invoiceContainer);


        } catch (Exception e) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareInvoiceDataToSend", e.toString()));
            // Checked only in the outer block. Exceptions the fill methods catch themselves are
            // logged but do not reach here.
            throw new ProcessingException(e);
        }

        return zadanieWysylkiFaktury;
    }

    /**
     * Builds a validate request from the dialog alone. Dates are the current date, the buyer and
     * third party come from the dialog's selections, and no receipt is passed on, so buyer and
     * third-party data use only customer records. A null dialog fails on the first dialog access
     * and is rethrown as ProcessingException.
     */
    public static RequestMessageValidateInvoice buildValidateInvoiceRequest(InvoiceIssueDialog p_dialog,
                                                                            FiscalSettings fiscalSettings,
                                                                            int p_AddInfoFlag,
                                                                            int p_AddRowInfoFlag,
                                                                            String sellerNIP) throws ProcessingException {
        RequestMessageValidateInvoice zadanieWysylkiFaktury = new RequestMessageValidateInvoice();

        try {

            PosDatabase database = TAppAndroPos.getInstance().getDatabase2();

            // DATA GENERACJI PLIKU
            LocalDateTime dateTime = LocalDateTime.now();
            XMLGregorianCalendar faktureGenerationTime = KsefXmlUtils.toXmlDateTime(dateTime, true);

            // Data sprzedaży
            CalendarDate serviceDate = DateUtils.now();

            // Data wystawienia
            CalendarDate issueDate = serviceDate;

            // Same filling order as buildSendInvoiceRequest. fillInvoiceFa takes every path from
            // the dialog, because the receipt is null.
            Faktura invoiceContainer = new Faktura();

            // Nagłówek
            fillHeader(faktureGenerationTime, invoiceContainer);

            // Podmiot1 - sprzedawca
            fillSeller(fiscalSettings, invoiceContainer, sellerNIP);

            // Podmiot2 - nabywca
            Customer buyer = p_dialog.getSelectedCustomer();
            // Podmiot3
            Customer podmiotTrzech = p_dialog.getTaxPayer();
            // Sprawdzenie czy istnieje podmiot trzeci
            boolean useThirdParty = false;
            try {
                // As in the send path, a null buyer is caught here and the third party is then
                // skipped. This path logs it at SEVERE through the KSF logger.
                useThirdParty = podmiotTrzech != null && podmiotTrzech.getId() != buyer.getId();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
            int role = 0;
            if (useThirdParty) // Dodaj podmiot trzeci
                role = podmiotTrzech.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO) == null ? 0 : StringUtils.parseInt(podmiotTrzech.findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO).getDescription(), 0);

            // Rola podmiotu trzeciego (JST, członek grupy VAT)
            CustomerDescription.InvoiceRole invoiceRole = CustomerDescription.InvoiceRole.fromCode(role);

            fillBuyer(invoiceContainer, buyer,
                    false,
                    getJstFlag(invoiceRole, buyer, podmiotTrzech),
                    getVatGroupFlag(invoiceRole, buyer, podmiotTrzech), null);

            // Podmiot3
            fillThirdParty(invoiceContainer, podmiotTrzech, useThirdParty, null);

            // Dane faktury - Fa
            fillInvoiceFa(database, p_dialog,
                    null,
                    serviceDate,
                    issueDate,
                    invoiceContainer,
                    fiscalSettings,
                    p_AddInfoFlag,
                    p_AddRowInfoFlag);

            // Stopka
            fillFooter(p_AddInfoFlag, p_dialog.getComment(),
                    p_AddRowInfoFlag, "", invoiceContainer, fiscalSettings);

            zadanieWysylkiFaktury.setFaktura(invoiceContainer);


        } catch (Exception e) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareInvoiceDataToValidate", e.toString()));
            throw new ProcessingException(e);
        }

        return zadanieWysylkiFaktury;
    }

    // Ujednolicenie NIPu
    private static String normalizeNip(String nip) {
        // Only digits are kept. Removing dashes and spaces first has no extra effect, so "PL
        // 123-456-78-90" becomes "1234567890". A null argument throws.
        return nip.replaceAll("-", "").
                replaceAll(" ", "").
                replaceAll("[^0-9]", "").trim();
    }

    /**
     * Sets Indeks from the product index when it is non-empty. With a dialog the index is taken
     * from the selected item at position index, so index has to be a position in getSelectedItems.
     * Without one it comes from the given item's product info.
     */
    private static void setItemIndex(int index, TFaWiersz tFaWiersz, InvoiceIssueDialog dialog, ReceiptItem synchronizedItem) {
        // Indeks towaru z pozycji dialogu albo z pozycji paragonu
        String indexText = (dialog != null
                ? dialog.getSelectedItems().get(index).getReceipt()
                : synchronizedItem.getProductInfo()).getIndex();
        if (!(indexText == null) && !indexText.isEmpty())
            tFaWiersz.setIndeks(indexText);
    }

    /**
     * PL is the fallback country when a customer's country cannot be resolved.
     */
    private static TKodKraju defaultCountryCode() {
        return TKodKraju.PL;
    }

    /**
     * Builds one invoice line from a selected dialog item: UUID, name from getCode, index, unit,
     * quantity, net unit price after discount, gross value, split-payment flag, rate label and
     * GTU. Exceptions are logged and the partly filled line is still returned. dialog must be
     * non-null, because setItemIndex and the split-payment check both read from it.
     */
    public static TFaWiersz buildReceiptLine(int i, ReceiptEditorItem editorItem, int row, InvoiceIssueDialog dialog) {
        TFaWiersz tFaWiersz = new TFaWiersz();
        tFaWiersz.setNrWierszaFa(BigInteger.valueOf(row));
        try {

            UUID uuid = editorItem.getEditor().getItemUuid(i);
            // The UUID comes from the item's editor at position i. A missing UUID becomes "NONE_"
            // plus the position, for example NONE_2.
            String uuidString = "NONE_" + i;
            if (!(uuid == null)) {
                try {
                    uuidString = uuid.toString();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getFieldWiersz", ex.toString()));
                }
            }
            tFaWiersz.setUUID(uuidString);

            tFaWiersz.setP_7(editorItem.getCode());

            setItemIndex(i, tFaWiersz, dialog, null);

            // P_8A is the unit's getName4 from the unit-name list, looked up by the product's unit
            // id.
            String qCode = AppContext.getInstance().getDatabase().getUnitNames(true, true, true).findById(editorItem.getItem().getProductInfo().getUnitId()).getName4();
            tFaWiersz.setP_8A(qCode);
            tFaWiersz.setP_8B(editorItem.getBaseQuantity().roundHalfUp(6).toBigDecimal());

            // The total discount is spread per unit at 8 decimals and subtracted from the unit
            // price. Price 10.00, discount 3.00 and quantity 4 give 9.25 in P_9B. A zero quantity
            // ends the line here through the catch.
            Decimal discountValue = editorItem.getItem().getTotalDiscount().divideHalfUp(editorItem.getBaseQuantity(), 8);

            tFaWiersz.setP_9B(editorItem.getItem().getPrice().subtract(discountValue).roundHalfUp(8).toBigDecimal());
            tFaWiersz.setP_11A(editorItem.getItem().getTotalBrutto().roundHalfUp(2).toBigDecimal());
            // P_12_Zal_15=1 marks each line when the sale receipt's extended type equals the
            // split-payment invoice type.
            if (dialog.getSale().getReceipt().getExtType() == InvoiceType.tdFakturaVatSplitPayment.getValue()) {
                tFaWiersz.setP_12_Zal_15((byte) 1);
            }

            // Rate cents -1 is written as "zw" and 0 as "0 KR". Other rates are written as their
            // amount formatted with no decimals, for example 23.
            tFaWiersz.setP_12(editorItem.getTaxRate().getValueCents() == -1 ?
                    TaxExemptionCode.zw.getLabel() :
                    editorItem.getTaxRate().getValueCents() == 0 ?
                            TaxExemptionCode.zero.getLabel() :
                            editorItem.getTaxRate().getAmount().format("0"));


            // <GTU> (opcjonalne): grupa towarowa GTU_01 - GTU_13
            if (!(editorItem.getItem().getProductInfo().getGtu() == null) && !(editorItem.getItem().getProductInfo().getGtu().getCode().isEmpty())) {
                String gtu_value = editorItem.getItem().getProductInfo().getGtu().getCode();
                TGTU tGTU;
                // GTU codes "01" to "13" map to the matching enum. Any other non-empty code
                // returns early, but GTU is the last field, so the line is otherwise complete.
                if (gtu_value.equalsIgnoreCase("01")) {
                    tGTU = TGTU.GTU_01;
                } else if (gtu_value.equalsIgnoreCase("02")) {
                    tGTU = TGTU.GTU_02;
                } else if (gtu_value.equalsIgnoreCase("03")) {
                    tGTU = TGTU.GTU_03;
                } else if (gtu_value.equalsIgnoreCase("04")) {
                    tGTU = TGTU.GTU_04;
                } else if (gtu_value.equalsIgnoreCase("05")) {
                    tGTU = TGTU.GTU_05;
                } else if (gtu_value.equalsIgnoreCase("06")) {
                    tGTU = TGTU.GTU_06;
                } else if (gtu_value.equalsIgnoreCase("07")) {
                    tGTU = TGTU.GTU_07;
                } else if (gtu_value.equalsIgnoreCase("08")) {
                    tGTU = TGTU.GTU_08;
                } else if (gtu_value.equalsIgnoreCase("09")) {
                    tGTU = TGTU.GTU_09;
                } else if (gtu_value.equalsIgnoreCase("10")) {
                    tGTU = TGTU.GTU_10;
                } else if (gtu_value.equalsIgnoreCase("11")) {
                    tGTU = TGTU.GTU_11;
                } else if (gtu_value.equalsIgnoreCase("12")) {
                    tGTU = TGTU.GTU_12;
                } else if (gtu_value.equalsIgnoreCase("13")) {
                    tGTU = TGTU.GTU_13;
                } else {
                    return tFaWiersz;
                }
                tFaWiersz.setGTU(tGTU);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getFieldWiersz", ex.toString()));
        }

        return tFaWiersz;
    }

    /**
     * Same fields as buildReceiptLine, taken from a stored receipt item: the product name for P_7,
     * the item's own UUID and quantity, and the split-payment flag from receipt when it is
     * non-null.
     */
    public static TFaWiersz buildItemLine(int i, ReceiptItem synchronizedItem, int row, Receipt receipt) {
        TFaWiersz tFaWiersz = new TFaWiersz();
        tFaWiersz.setNrWierszaFa(BigInteger.valueOf(row));
        try {

            UUID uuid = synchronizedItem.getUuid();
            String uuidString = "NONE_" + i;
            if (!(uuid == null)) {
                try {
                    uuidString = uuid.toString();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getFieldWierszBillerReceipt - uuid", ex.toString()));
                }
            }
            tFaWiersz.setUUID(uuidString);

            // P_7 is the product name here, whereas dialog lines use the editor item's code.
            tFaWiersz.setP_7(synchronizedItem.getProductInfo().getName());
            setItemIndex(i, tFaWiersz, null, synchronizedItem);

            String qCode = AppContext.getInstance().getDatabase().getUnitNames(true, true, true).findById(synchronizedItem.getProductInfo().getUnitId()).getName4();

            tFaWiersz.setP_8A(qCode);
            // P_8B is rounded to 6 decimals, and P_9B below to 8, using the same per-unit discount
            // calculation as for dialog lines.
            tFaWiersz.setP_8B(synchronizedItem.getQuantity().roundHalfUp(6).toBigDecimal());

            Decimal discountValue = synchronizedItem.getTotalDiscount().divideHalfUp(synchronizedItem.getQuantity(), 8);

            tFaWiersz.setP_9B(synchronizedItem.getPrice().subtract(discountValue).roundHalfUp(8).toBigDecimal());
            tFaWiersz.setP_11A(synchronizedItem.getTotalBrutto().roundHalfUp(2).toBigDecimal());
            // The validate path and some dialog paths pass a null receipt, in which case the
            // split-payment flag is never set.
            if (receipt != null && receipt.getExtType() == InvoiceType.tdFakturaVatSplitPayment.getValue()) {
                tFaWiersz.setP_12_Zal_15((byte) 1);
            }

            tFaWiersz.setP_12(synchronizedItem.getVatRate().getValueCents() == -1 ?
                    TaxExemptionCode.zw.getLabel() :
                    synchronizedItem.getVatRate().getValueCents() == 0 ?
                            TaxExemptionCode.zero.getLabel() :
                            synchronizedItem.getVatRate().getAmount().format("0"));


            // <GTU> (opcjonalne): grupa towarowa GTU_01 - GTU_13
            if (!(synchronizedItem.getProductInfo().getGtu() == null) && !(synchronizedItem.getProductInfo().getGtu().getCode().isEmpty())) {
                String gtu_value = synchronizedItem.getProductInfo().getGtu().getCode();
                TGTU tGTU;
                if (gtu_value.equalsIgnoreCase("01")) {
                    tGTU = TGTU.GTU_01;
                } else if (gtu_value.equalsIgnoreCase("02")) {
                    tGTU = TGTU.GTU_02;
                } else if (gtu_value.equalsIgnoreCase("03")) {
                    tGTU = TGTU.GTU_03;
                } else if (gtu_value.equalsIgnoreCase("04")) {
                    tGTU = TGTU.GTU_04;
                } else if (gtu_value.equalsIgnoreCase("05")) {
                    tGTU = TGTU.GTU_05;
                } else if (gtu_value.equalsIgnoreCase("06")) {
                    tGTU = TGTU.GTU_06;
                } else if (gtu_value.equalsIgnoreCase("07")) {
                    tGTU = TGTU.GTU_07;
                } else if (gtu_value.equalsIgnoreCase("08")) {
                    tGTU = TGTU.GTU_08;
                } else if (gtu_value.equalsIgnoreCase("09")) {
                    tGTU = TGTU.GTU_09;
                } else if (gtu_value.equalsIgnoreCase("10")) {
                    tGTU = TGTU.GTU_10;
                } else if (gtu_value.equalsIgnoreCase("11")) {
                    tGTU = TGTU.GTU_11;
                } else if (gtu_value.equalsIgnoreCase("12")) {
                    tGTU = TGTU.GTU_12;
                } else if (gtu_value.equalsIgnoreCase("13")) {
                    tGTU = TGTU.GTU_13;
                } else {
                    return tFaWiersz;
                }
                tFaWiersz.setGTU(tGTU);
            }

        } catch (Exception ex) {
            // Unlike the other handlers, this one logs only the exception message, which may be
            // null.
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getFieldWierszBillerReceipt", ex.getMessage()));
        }

        return tFaWiersz;
    }

    /**
     * Returns 1 when the buyer and third party are both non-null, both have an id other than -1,
     * the ids differ, and the role is VAT-group member. Any other case returns 2.
     */
    public static int getVatGroupFlag(CustomerDescription.InvoiceRole role, Customer buyer, Customer trzeciKontrahent) {
        // 1 tylko gdy nabywca i podmiot trzeci są różnymi, zapisanymi kontrahentami, a rola to członek grupy VAT
        int czlonekGrupyVat;
        // KONTRAHENT POWIĄZANY
        if (!(buyer == null) && !(trzeciKontrahent == null) && !(buyer.getId() == -1) && !(trzeciKontrahent.getId() == -1) && !(buyer.getId() == trzeciKontrahent.getId())) {
            if (role == CustomerDescription.InvoiceRole.rolaptCzlonekGrupyVAT_Odbiorca)
                czlonekGrupyVat = 1;
            else {
                czlonekGrupyVat = 2;
            }
        } else {
            czlonekGrupyVat = 2;
        }
        return czlonekGrupyVat;
    }

    /**
     * Same conditions as getVatGroupFlag, for the JST recipient role. Returns 1 or 2.
     */
    public static int getJstFlag(CustomerDescription.InvoiceRole role, Customer buyer, Customer trzeciKontrahent) {
        // 1 tylko gdy nabywca i podmiot trzeci są różnymi, zapisanymi kontrahentami, a rola to JST
        int jst;

        // KONTRAHENT POWIĄZANY
        if (!(buyer == null) && !(trzeciKontrahent == null) && !(buyer.getId() == -1) && !(trzeciKontrahent.getId() == -1) && !(buyer.getId() == trzeciKontrahent.getId())) {
            if (role == CustomerDescription.InvoiceRole.rolaptJST_Odbiorca)
                jst = 1;
            else {
                jst = 2;
            }
        } else {
            jst = 2;
        }
        return jst;
    }

    /**
     * Only the first payment is looked at, because every branch returns. Cash 1, card or credit 2,
     * coupon 3, check 4, transfer 6, any other type 5. No payments or an exception give -1.
     */
    public static int getPaymentFormCode(Receipt receipt) {
        try {
            // Forma płatności z pierwszej płatności paragonu
            for (ReceiptPayment paymentItem : receipt.getPayments()) {
                PosDatabase.PaymentType paymentType = paymentItem.getPaymentForm().getType();
                if (paymentType == PosDatabase.PaymentType.pt00_Cash) {
                    return 1;
                } else if (paymentType == PosDatabase.PaymentType.pt02_Card ||
                        paymentType == PosDatabase.PaymentType.pt01_Credit) {
                    return 2;
                } else if (paymentType == PosDatabase.PaymentType.pt04_Coupon) {
                    return 3;
                } else if (paymentType == PosDatabase.PaymentType.pt03_Check) {
                    return 4;
                } else if (paymentType == PosDatabase.PaymentType.pt05_Moneytransfer) {
                    return 6;
                } else {
                    return 5;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getPaymentForm", ex.toString()));
        }
        return -1;
    }


    @SuppressLint("UseSparseArrays")
    private static List<ReceiptVat> groupByVatRate(boolean filterDiscounts, boolean includeDisposableServiceItems, List<ReceiptEditorItem> p_items, ReceiptEditor p_editor) {
        // Groups dialog items into ReceiptVat totals keyed by rate cents, so items at the same
        // rate share one entry. The list is returned in descending order.
        Map<Integer, ReceiptVat> map = new HashMap<>();

        for (ReceiptEditorItem item : p_items) {
            // An item is kept only when isDiscountAllowed() equals filterDiscounts.
            if (item.isDiscountAllowed() != filterDiscounts)
                continue;
            // With includeDisposableServiceItems false, items whose getReceipt() type is a package
            // are skipped.
            if (!includeDisposableServiceItems && item.getReceipt().getType().isPackage())
                continue;

            // The first item of a rate creates the entry with the editor's receipt and that rate.
            // Later items at the same rate add their price to it.
            ReceiptVat pvat = map.get(item.getTaxRate().getValueCents());
            if (pvat == null) {
                pvat = new ReceiptVat(p_editor.getReceipt(), item.getTaxRate());
                map.put(item.getTaxRate().getValueCents(), pvat);
            }

            pvat.addAmount(item.getItemPrice());
        }

        List<ReceiptVat> resultVAT = new ArrayList<>(map.values());

        Collections.sort(resultVAT);
        // The second sort alone sets the final descending order by ReceiptVat's natural ordering.
        Collections.sort(resultVAT, Collections.reverseOrder());

        return resultVAT;
    }

    /**
     * Returns the text for the related-receipt entry in DodatkowyOpis. With a dialog it formats
     * the dialog's receipt number and date. Without one it uses the first related document found
     * for the receipt's document-type relation. An empty string, returned on no match or a
     * database error, makes addAdditionalDescription skip the entry.
     */
    private static String getRelatedReceiptText(PosDatabase database, InvoiceIssueDialog invoiceIssueDialog, Receipt paragon) {
        String receiptText;
        if (invoiceIssueDialog != null) {
            String nrParagonu = invoiceIssueDialog.getReceiptNo();
            String dataParagonu = invoiceIssueDialog.getInvoiceDate();
            receiptText = app.getString(R.string.ksef_prepareData_relatedReceiptFiscalNo, nrParagonu, dataParagonu);
        } else {
            EntityList relatedReceipts;
            try {
                relatedReceipts = database.getRelatedDocs(paragon.getDecimals(), paragon.getNumber(), paragon.getDocumentType().getRelation());
            } catch (DatabaseException exc) {
                logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "getRelatedReceiptData", exc.toString()));
                relatedReceipts = null;
            }

            if (relatedReceipts != null && relatedReceipts.size() > 0) {
                // A positive getPrintCopies value of the first related document is formatted as
                // the fiscal-number text with its start date. Otherwise the system-number text is
                // built from its getDecimals, label and start date.
                int fiscalNumber = ((Receipt) relatedReceipts.get(0)).getPrintCopies();
                // Paragon fiskalny - numer fiskalny, w przeciwnym razie numer systemowy
                if (fiscalNumber > 0) {
                    receiptText = app.getString(R.string.ksef_prepareData_relatedReceiptFiscalNo, String.valueOf(fiscalNumber), ((Receipt) relatedReceipts.get(0)).getStartTime().format2("yyyy-MM-dd"));
                } else {
                    receiptText = app.getString(R.string.ksef_prepareData_relatedReceiptSystemNo, ((Receipt) relatedReceipts.get(0)).getDecimals(), ((Receipt) relatedReceipts.get(0)).getLabel(), ((Receipt) relatedReceipts.get(0)).getStartTime().format2("yyyy-MM-dd"));
                }
            } else {
                receiptText = "";
            }
        }
        return receiptText;
    }

    /**
     * Totals item values. For a dialog it sums the prices of the selected items, with packages
     * only when isBiller is true. For a receipt it returns getNormalSum, plus packageTotal when
     * isBiller is true.
     */
    private static Decimal sumItemValues(boolean isBiller, InvoiceIssueDialog dialog, Receipt synchronizedReceipt) {
        Decimal[] totalSelectedItems = {Amounts.ZERO};

        if (dialog != null) {
            dialog.getSelectedItems().forEach(editorItem -> {
                accumulateItem(isBiller, totalSelectedItems, editorItem);
            });
        } else {
            // The receipt must be non-null on this path. Callers without a dialog always pass one.
            if (!isBiller) {
                // Suma ze wszystkich pozycji paragonu
                totalSelectedItems[0] = synchronizedReceipt.getNormalSum();
            } else {
                // Suma pozycji powiększona o wartość opakowań z powiązanych dokumentów
                totalSelectedItems[0] = synchronizedReceipt.getNormalSum().add2(packageTotal);
            }
        }

        return totalSelectedItems[0];
    }

    /**
     * Sums amounts from VAT groups matching a rate. Rates are compared after rounding both to 2
     * decimals. matchZeroRateOnly sums the gross amount of isZeroRate groups whatever the target.
     * useAmountMinusVat sums gross minus net, each rounded to 2 decimals. Otherwise vatMode
     * chooses net over gross. An empty list returns zero, never null.
     */
    public static Decimal sumMatching(List<ReceiptVat> items, Decimal targetRate, boolean vatMode, boolean matchZeroRateOnly, boolean useAmountMinusVat) {
        Decimal result = Amounts.fromInt(0);

        for (ReceiptVat item : items) {
            VatRate vatRate = item.getVatRate();
            Decimal amountToAdd;

            // matchZeroRateOnly is checked first and takes priority over the other two modes.
            if (matchZeroRateOnly) {
                if (!vatRate.isZeroRate())
                    continue;
                amountToAdd = item.getBrutto();

            } else if (vatRate.getAmount().roundHalfUp(2).compareTo2(targetRate.roundHalfUp(2)) != 0)
                continue;

            else if (useAmountMinusVat) {
                amountToAdd = item.getBrutto().subtract(item.getNetto()).roundHalfUp(2);

            } else {
                amountToAdd = vatMode ? item.getNetto() : item.getBrutto();
            }

            result = result.add2(amountToAdd);
        }

        return result;
    }

    /**
     * Non-normal order types switch line building and P_15 to the whole sale receipt instead of
     * the selected items.
     */
    private static boolean isNormalReceipt(InvoiceIssueDialog dialog) {
        return dialog.getSale().getReceipt().getOrderType() == Receipt.GastroType.gt_Normal;
    }

    /**
     * Adds one editor item's price to the running total. With isBiller false, null items and
     * package items are skipped. With isBiller true every item counts.
     */
    private static void accumulateItem(boolean isBiller, Decimal[] totalSelectedItems, ReceiptEditorItem editorItem) {
        if (isBiller) {
            totalSelectedItems[0] = Amounts.sum(totalSelectedItems[0], editorItem.getItemPrice());
        } else {
            if (editorItem != null && !editorItem.getReceipt().getType().isPackage())
                totalSelectedItems[0] = Amounts.sum(totalSelectedItems[0], editorItem.getItemPrice());
        }
    }

    /**
     * Turns one package counter from the dialog into a settlement entry: PackagesSold becomes a
     * charge and PackagesReturned a deduction, rounded to 2 decimals. Zero values and other keys
     * add nothing.
     */
    private static void addPackageSettlement(TRozliczenie tRozliczenie, String key, Decimal value) {
        if (key.equals("PackagesSold")) {
            if (value.compareTo2(Amounts.fromInt(0)) != 0) {
                TObciazenia tObciazenia = new TObciazenia();
                tObciazenia.setPowod("Sprzedaż opakowań zwrotnych");
                tObciazenia.setKwota(value.roundHalfUp(2).toBigDecimal());
                tRozliczenie.getObciazenia().add(tObciazenia);
            }
        }

        if (key.equals("PackagesReturned")) {
            if (value.compareTo2(Amounts.fromInt(0)) != 0) {
                TOdliczenia tOdliczenia = new TOdliczenia();
                tOdliczenia.setPowod("Zwrot opakowań zwrotnych");
                tOdliczenia.setKwota(value.roundHalfUp(2).toBigDecimal());
                tRozliczenie.getOdliczenia().add(tOdliczenia);
            }
        }
    }

    /**
     * Same key handling as addPackageSettlement, for DRS deposit counters, with deposit-specific
     * reasons.
     */
    private static void addDrsSettlement(TRozliczenie tRozliczenie, String key, Decimal value) {
        if (key.equals("PackagesSold")) {
            if (value.compareTo2(Amounts.fromInt(0)) != 0) {
                TObciazenia tObciazenia = new TObciazenia();
                tObciazenia.setPowod("Pobrane kaucje DRS");
                tObciazenia.setKwota(value.roundHalfUp(2).toBigDecimal());
                tRozliczenie.getObciazenia().add(tObciazenia);
            }
        }

        if (key.equals("PackagesReturned")) {
            if (value.compareTo2(Amounts.fromInt(0)) != 0) {
                TOdliczenia tOdliczenia = new TOdliczenia();
                tOdliczenia.setPowod("Zwrot kaucji DRS");
                tOdliczenia.setKwota(value.roundHalfUp(2).toBigDecimal());
                tRozliczenie.getOdliczenia().add(tOdliczenia);
            }
        }
    }

    /**
     * Sorts one item's gross value into the four sums by product type and sign. Plain packages and
     * DRS packages are kept apart. Positive values count as sold, negative as returned, and zero
     * is ignored.
     */
    private static void accumulatePackages(Decimal[] packagesSold, Decimal[] packagesReturned,
                                           Decimal[] drsPerGoodsSold, Decimal[] drsPerGoodsReturned, ReceiptItem x) {
        if (x.getProductInfo().getType() == ProductType.v01_PACKAGE) {
            if (x.getTotalBrutto().isPositive()) {
                packagesSold[0] = packagesSold[0].add2(x.getTotalBrutto());
            } else if (x.getTotalBrutto().isNegative()) {
                packagesReturned[0] = packagesReturned[0].add2(x.getTotalBrutto());
            }
        }

        if (x.getProductInfo().getType() == ProductType.v10_PACKAGE_DRS) {
            if (x.getTotalBrutto().isPositive()) {
                drsPerGoodsSold[0] = drsPerGoodsSold[0].add2(x.getTotalBrutto());
            } else if (x.getTotalBrutto().isNegative()) {
                drsPerGoodsReturned[0] = drsPerGoodsReturned[0].add2(x.getTotalBrutto());
            }
        }
    }

    /**
     * Adds the package amounts of every active item of one linked document.
     */
    private static void accumulateReceipt(Decimal[] packagesSold, Decimal[] packagesReturned, Decimal[] drsPerGoodsSold, Decimal[] drsPerGoodsReturned, Receipt receipt1) {
        receipt1.getActiveItems().forEach(x -> {
            accumulatePackages(packagesSold, packagesReturned, drsPerGoodsSold, drsPerGoodsReturned, x);
        });
    }

    /**
     * The element is typed as Object only to fit the forEach lambda. A null amount would throw.
     */
    private static void addCharge(BigDecimal[] totalObciazenia, Object o) {
        BigDecimal kwota = ((TObciazenia) o).getKwota();
        totalObciazenia[0] = totalObciazenia[0].add(kwota);
    }

    /**
     * Same as addCharge, for the deduction amounts.
     */
    private static void addDeduction(BigDecimal[] totalDeductions, Object o) {
        BigDecimal kwota = ((TOdliczenia) o).getKwota();
        totalDeductions[0] = totalDeductions[0].add(kwota);
    }

    /************** ADNOTACJE **********************/

    public static void fillAnnotations(Receipt receipt, TFa faData) {
        // Annotations are fixed except P_18A, which is 1 for exported receipts and 2 otherwise.
        // P_16, P_17, P_18 and P_23 are 2, and the exemption, new-transport and margin groups are
        // each marked with their N flag. The annotations are attached only at the end of the try,
        // so an exception leaves Fa without them.
        TAdnotacje adnotacje = new TAdnotacje();
        try {
            // P_16
            adnotacje.setP_16((byte) 2);

            // P_17
            adnotacje.setP_17((byte) 2);

            // P_18
            adnotacje.setP_18((byte) 2);

            // P_18A
            if (receipt.isExported())
                adnotacje.setP_18A((byte) 1);
            else {
                adnotacje.setP_18A((byte) 2);
            }

            // -- Zwolnienie
            TZwolnienie tZwolnienie = new TZwolnienie();
            tZwolnienie.setP_19N((byte) 1);
            adnotacje.setZwolnienie(tZwolnienie);

            // -- Nowe środki transportu
            TNoweSrodkiTransportu tNoweSrodkiTransportu = new TNoweSrodkiTransportu();
            tNoweSrodkiTransportu.setP_22N((byte) 1);
            adnotacje.setNoweSrodkiTransportu(tNoweSrodkiTransportu);

            // P_23
            adnotacje.setP_23((byte) 2);

            // P_PMarzy
            TPMarzy marzy = new TPMarzy();
            marzy.setPPMarzyN((byte) 1);
            adnotacje.setPMarzy(marzy);

            faData.setAdnotacje(adnotacje);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, app.getString(R.string.ksef_prepareData_error, "prepareFieldAdnotacje", ex.toString()));
        }
    }

    /**
     * Holds the P_12 labels used for rate cents -1 and 0. Every other rate is written as its
     * numeric amount.
     */
    enum TaxExemptionCode {
        zw("zw"),
        zero("0 KR");

        /**
         * The label is written into P_12 exactly as given.
         */
        final String label;

        TaxExemptionCode(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

}
