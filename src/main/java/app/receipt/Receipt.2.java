package app.receipt;

import android.annotation.SuppressLint;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateUtils;
import discount.ReceiptTypes;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.Iterator;
import app.ui.AppContext;

/**
 * Klasa obiektow paragonow
 */
@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable
{
    public enum KitchenStatus
    {
        ksNotSent("NOTSENT"), ksRequested("REQUESTED"), ksWaiting("WAITING"), ksDone(
            "DONE"),
        ksPartialDone("PARTIALDONE"), ksNull("NULL"), ksErrorKitchenConnection(
            "ERROR_KITCHEN_CONNECTION"),
        ksErrorGastroConnection("ERROR_GASTRO_CONNECTION");

        private final String value;

        KitchenStatus(String val)
        {
            value = val;
        }

        /**
         * Any unknown string, including null, maps to ksNotSent rather than throwing. A stored
         * status that is not recognised therefore reads back as "not sent".
         */
        static KitchenStatus fromString(String kos)
        {
            for (KitchenStatus k : KitchenStatus.values())
            {
                if (k.getValue().equals(kos))
                    return k;
            }
            return ksNotSent;
        }

        String getValue()
        {
            return value;
        }
    }

    private int gastroTableNumber;
    private SourceSystem applicationType;
    private ReceiptTypes.ReceiptDiscountType discountRoundupMethod;
    private String lastEditedPosId;
    private int cachedIndex;
    private int extRecFirst;
    private int dokId;
    private boolean modified;
    private CalendarDate operationDate;
    private CalendarDate closeDate;
    private CalendarDate lastUpdate;

    private String docTitle;
    private int kitchenOrderNo;
    private CalendarDate kitchenOrderTime;
    private GastroType orderType;
    private String textInfo;
    private String kitchenComment;
    private String buyerTaxId;
    private String buyerName;
    private KitchenStatus kitchenStatus;
    private String textComment;
    private ArrayList<ReceiptDescriptor> comments;
    private String cashierShiftType;

    private String receiptAdvanceId;

    private int phraseId;
    private String phraseText;

    private String randomText1;
    private String randomText2;
    private String randomText3;
    private String randomText4;
    private String randomText5;
    private String randomText6;
    private String randomText7;
    private String randomText8;
    private String randomText9;
    private String randomText10;

    private String drsFractionCode;
    private String drsPackBagCode;
    private CalendarDate changePayment;
    private boolean drsCouponEmitted;
    private String drsMixFractions;
    private int drsCouponSendStatus;

    private boolean vatMarkup;
    private String fiscalHash;

    private String dataDodania;
    private String complement;

    private String inventInfo;

    private String ksefSessionNumber;
    private String ksefReference;
    private String buyerAddress;
    private String ksefError;
    private String ksefSendStatus;
    private String ksefAcquisitionTimestamp;
    private String ksefInvoiceNumber;
    private String buyerCodeLabel;
    private String ksefSendType;
    private String ksefInvoiceLink;

    public enum ExportState
    {
        TO_EXPORT(1), EXPORTED(2);

        private final int code;

        ExportState(int code)
        {
            this.code = code;
        }

        /**
         * Returns null for an unknown code. buildInfos writes no export record when exportState is
         * null.
         */
        public static ExportState fromCode(int code)
        {
            for (ExportState state : values())
            {
                if (state.code == code)
                    return state;
            }
            return null;
        }

        public int getCode()
        {
            return code;
        }
    }

    private ExportState exportState;

    private String stockReservation;

    private String salesWithoutStock;

    private String completer;

    private String printName;
    private String printNip;
    private String printStreet;
    private String buyerPostCode2;
    private String printCity;
    private String printAddress;
    private String printBank;
    private String printAccount;
    private String printHouseNo;
    private String printFlatNo;
    private String printVoivodeship;
    private String printCounty;
    private String printCommune;
    private String printPostOffice;
    private String printCountryName;
    private String printCountryCode;

    private String payerPrintName;
    private String payerPrintNip;
    private String payerPrintStreet;
    private String buyerPostCode;
    private String payerPrintCity;
    private String payerPrintAddress;
    private String payerPrintBank;
    private String payerPrintAccount;
    private String payerPrintHouseNo;
    private String payerPrintFlatNo;
    private String payerPrintVoivodeship;
    private String payerPrintCounty;
    private String payerPrintCommune;
    private String payerPrintPostOffice;
    private String payerPrintCountryName;
    private String payerPrintCountryCode;

    /**
     * Flattens the receipt's descriptive fields into description records, in a fixed order. Every
     * String field tested with isEmpty() or length() must be non-null, as must comments and
     * applicationType; only uuid, fiscalHash, ksefAcquisitionTimestamp, changePayment and
     * exportState are checked for null. Calling it also has a side effect: an empty buyerName is
     * replaced with "NULL".
     */
    public Struct[] buildInfos()
    {
        ArrayList<Struct> sourceData = new ArrayList<>();
        for (ReceiptDescriptor desc : comments)
            sourceData.add(desc.toRecord());

        if (!textComment.isEmpty())
        {
            // Text is cut to at most 255 characters and then split into pieces of up to 255. Each
            // piece becomes its own record, with the piece's position as the index.
            String[] lines = StringUtils.splitByLength(StringUtils.limitLength(textComment, 255),
                255);
            for (int i = 0; i < lines.length; i++)
            {
                ReceiptDescriptor descr = new ReceiptDescriptor(this,
                    DescriptionType.DescDocumentTextComment, i, lines[i]);
                sourceData.add(descr.toRecord());
            }
        }

        if(!textInfo.isEmpty())
        {
            String[] lines = StringUtils.splitByLength(StringUtils.limitLength(textInfo, 255),
                    255);
            for (int i = 0; i < lines.length; i++)
            {
                ReceiptDescriptor descr = new ReceiptDescriptor(this,
                        DescriptionType.DescTextInfo, i, lines[i]);
                sourceData.add(descr.toRecord());
            }
        }

        KitchenStatus kos = kitchenStatus;
        // The kitchen POS number and order time are stored only for a status that has gone through
        // the kitchen, and only when an order number exists. In that case kitchenOrderTime must be
        // non-null.
        if (((kos == KitchenStatus.ksDone) || (kos == KitchenStatus.ksWaiting)
                || (kos == KitchenStatus.ksErrorKitchenConnection)
                || (kos == KitchenStatus.ksRequested) || (kos == KitchenStatus.ksPartialDone))
            && (kitchenOrderNo != 0))
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoPosNo, 0, docTitle);
            sourceData.add(descr.toRecord());

            descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoOrderTime, 0,
                String.format("%d", kitchenOrderTime.toCalendar().getTimeInMillis()));
            sourceData.add(descr.toRecord());
        }

        if (kitchenOrderNo != 0)
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoOrderNo, 0, String.format("%02d", kitchenOrderNo));
            sourceData.add(descr.toRecord());
        }

        if( kitchenComment.length() != 0 )
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenComment, 0, kitchenComment);
            sourceData.add(descr.toRecord());
        }

        // The table number is always written, including 0.
        ReceiptDescriptor descr = new ReceiptDescriptor(this,
            DescriptionType.DescGastroTableNumber, 0, String.valueOf(gastroTableNumber));
        sourceData.add(descr.toRecord());

        // The kitchen status is always written using its string value. A null kitchenStatus would
        // throw here.
        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSOrderStatus, 0,
            kitchenStatus.getValue());
        sourceData.add(descr.toRecord());

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSOperatorLogin, 0,
            buyerTaxId);
        sourceData.add(descr.toRecord());
        // An empty name is stored as the literal text "NULL". Because the field itself is
        // overwritten, later reads of buyerName see "NULL" too.
        if (buyerName.length() == 0)
            buyerName = "NULL";

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSDoneMessage, 0, buyerName);
        sourceData.add(descr.toRecord());

        // Only PcPos and AndroBiller produce an application-type record; any other SourceSystem
        // value writes nothing.
        switch (applicationType)
        {
            case PcPos:
                descr = new ReceiptDescriptor(this, DescriptionType.DescApplicationType, 0, "PcPos");
                sourceData.add(descr.toRecord());
                break;
            case AndroBiller:
                descr = new ReceiptDescriptor(this, DescriptionType.DescApplicationType, 0, "AndroBiller");
                sourceData.add(descr.toRecord());
                break;
        }

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenReceiptLastEditedPosId, 0,
            lastEditedPosId);
        sourceData.add(descr.toRecord());

        // The fixed prefix is followed by the cached index; an index of 3 gives
        // "NONE;0;1;false;3".
        String tmp = String.format("NONE;0;1;false;%d", getCachedIndex());
        descr = new ReceiptDescriptor(this, DescriptionType.DescRecEditorInfo, 0, tmp);
        sourceData.add(descr.toRecord());

        // Five semicolon-separated fields are written. A zero extRecFirst is written as the text
        // "null". The last field is the current time in milliseconds at the moment of the call, so
        // two calls on the same receipt produce different values. With extRecFirst 0 and dokId 12
        // the value is "null;null;null;12;" followed by the milliseconds.
        tmp = String.format(
            "null;null;%s;%d;%d",
            ((extRecFirst == 0) ? "null" : String.valueOf(extRecFirst)),
            dokId,
            DateUtils.now().toCalendar().getTimeInMillis());
        descr = new ReceiptDescriptor(this, DescriptionType.DescExtRecInfo, 0, tmp);
        sourceData.add(descr.toRecord());

        if (uuid != null)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescTransactionUUID, 0, uuid.toString());
            sourceData.add(descr.toRecord());
        }

        if (cashierShiftType.length() != 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescCashierShiftType, 0,
                cashierShiftType);
            sourceData.add(descr.toRecord());
        }

        // Each text is passed to addWrappedLines together with its own description type.
        addWrappedLines(sourceData, randomText1, DescriptionType.DescRandomText1);
        addWrappedLines(sourceData, randomText2, DescriptionType.DescRandomText2);
        addWrappedLines(sourceData, randomText3, DescriptionType.DescRandomText3);
        addWrappedLines(sourceData, randomText4, DescriptionType.DescRandomText4);
        addWrappedLines(sourceData, randomText5, DescriptionType.DescRandomText5);
        addWrappedLines(sourceData, randomText6, DescriptionType.DescRandomText6);
        addWrappedLines(sourceData, randomText7, DescriptionType.DescRandomText7);
        addWrappedLines(sourceData, randomText8, DescriptionType.DescRandomText8);
        addWrappedLines(sourceData, randomText9, DescriptionType.DescRandomText9);
        addWrappedLines(sourceData, randomText10, DescriptionType.DescRandomText10);

        // The advance ID is stored only for receipts whose parent is an advance receipt; on any
        // other document it is dropped even when set.
        if ((receiptAdvanceId.length() != 0)
            && (getParent() == PosDatabase.DocumentType.dtReceiptAdvance))
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescReceiptAdvanceID, 0,
                receiptAdvanceId);
            sourceData.add(descr.toRecord());
        }

        // Zero and negative phrase IDs are treated as unset.
        if (phraseId > 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPhraseId, 0, String.valueOf(phraseId));
            sourceData.add(descr.toRecord());
        }

        if (!phraseText.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPhraseText, 0, phraseText);
            sourceData.add(descr.toRecord());
        }

        if (!dataDodania.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDateRealizationShoper, 0, dataDodania);
            sourceData.add(descr.toRecord());
        }

        if (!complement.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescComplement, 0, complement);
            sourceData.add(descr.toRecord());
        }

        if (!inventInfo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescInventInfo, 0, inventInfo);
            sourceData.add(descr.toRecord());
        }

        if (exportState != null) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescInventDocSendStatus, 0, String.valueOf(exportState.getCode()));
            sourceData.add(descr.toRecord());
        }

        if (!stockReservation.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescStockReservation, 0, stockReservation);
            sourceData.add(descr.toRecord());
        }

        if (!salesWithoutStock.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescSalesWithoutStock, 0, salesWithoutStock);
            sourceData.add(descr.toRecord());
        }

        if (!completer.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescCompleter, 0, completer);
            sourceData.add(descr.toRecord());
        }

        // The fiscal hash is written under the ServiceRequestId type.
        if( fiscalHash != null)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.ServiceRequestId, 0, fiscalHash);
            sourceData.add(descr.toRecord());
        }

        if(!drsFractionCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSFractionCode, 0, drsFractionCode);
            sourceData.add(descr.toRecord());
        }
        if(!drsPackBagCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSPackBagCode, 0, drsPackBagCode);
            sourceData.add(descr.toRecord());
        }
        if(changePayment != null)
        {
            // The change-payment date is stored in its compact format.
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSPackBagDateClose, 0, changePayment.formatCompact());
            sourceData.add(descr.toRecord());
        }
        if(drsCouponEmitted)
        {
            // Only a true flag is written, as "1". False is expressed by the record being absent.
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSCouponEmitted, 0, "1");
            sourceData.add(descr.toRecord());
        }
        if(!drsMixFractions.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSMixFractions, 0, drsMixFractions);
            sourceData.add(descr.toRecord());
        }
        if(!ksefSessionNumber.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrSesjiKsef, 0, ksefSessionNumber);
            sourceData.add(descr.toRecord());
        }
        if(!ksefReference.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrReferencyjnyKsef, 0, ksefReference);
            sourceData.add(descr.toRecord());
        }
        if(!buyerAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrReferencyjnyElementuKseF, 0, buyerAddress);
            sourceData.add(descr.toRecord());
        }
        if(!ksefError.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescBladKsef, 0, ksefError);
            sourceData.add(descr.toRecord());
        }
        if(!ksefSendStatus.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescStatusWysylkiKsef, 0, ksefSendStatus);
            sourceData.add(descr.toRecord());
        }
        // This is the only KSeF field that also tolerates null.
        if(ksefAcquisitionTimestamp != null && !ksefAcquisitionTimestamp.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescAcquisitionTimestampKsef, 0, ksefAcquisitionTimestamp);
            sourceData.add(descr.toRecord());
        }

        if(!ksefInvoiceNumber.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrFakturyKSeF, 0, ksefInvoiceNumber);
            sourceData.add(descr.toRecord());
        }

        if (!buyerCodeLabel.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrUPO, 0, buyerCodeLabel);
            sourceData.add(descr.toRecord());
        }

        if (!ksefSendType.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescRodzajWysylkiDokumentuDoKsef, 0, ksefSendType);
            sourceData.add(descr.toRecord());
        }

        if (!ksefInvoiceLink.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescLinkFakturyKsef, 0, ksefInvoiceLink);
            sourceData.add(descr.toRecord());
        }

        // Negative values mean "no status" and are not stored; 0 is a real status and is written.
        if(drsCouponSendStatus >= 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSCouponSendStatus, 0, String.valueOf(drsCouponSendStatus));
            sourceData.add(descr.toRecord());
        }

        // Each print field below writes one record only when it is non-empty.
        if (!printName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNazwa, 0, printName);
            sourceData.add(descr.toRecord());
        }

        if (!printNip.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNIP, 0, printNip);
            sourceData.add(descr.toRecord());
        }

        if (!printStreet.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukUlica, 0, printStreet);
            sourceData.add(descr.toRecord());
        }

        if (!buyerPostCode2.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKod, 0, buyerPostCode2);
            sourceData.add(descr.toRecord());
        }

        if (!printCity.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukMiasto, 0, printCity);
            sourceData.add(descr.toRecord());
        }

        if (!printAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukAdres, 0, printAddress);
            sourceData.add(descr.toRecord());
        }

        if (!printBank.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukBank, 0, printBank);
            sourceData.add(descr.toRecord());
        }

        if (!printAccount.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKonto, 0, printAccount);
            sourceData.add(descr.toRecord());
        }

        if (!printHouseNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNrDomu, 0, printHouseNo);
            sourceData.add(descr.toRecord());
        }

        if (!printFlatNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNrLokalu, 0, printFlatNo);
            sourceData.add(descr.toRecord());
        }

        if (!printVoivodeship.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukWojewodztwo, 0, printVoivodeship);
            sourceData.add(descr.toRecord());
        }

        if (!printCounty.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukPowiat, 0, printCounty);
            sourceData.add(descr.toRecord());
        }

        if (!printCommune.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukGmina, 0, printCommune);
            sourceData.add(descr.toRecord());
        }

        if (!printPostOffice.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukPoczta, 0, printPostOffice);
            sourceData.add(descr.toRecord());
        }

        if (!printCountryName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKrajNazwa, 0, printCountryName);
            sourceData.add(descr.toRecord());
        }

        if (!printCountryCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKrajKod, 0, printCountryCode);
            sourceData.add(descr.toRecord());
        }

        // The payer block mirrors the print block above, field for field, using the Platnik
        // description types.
        if (!payerPrintName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNazwa, 0, payerPrintName);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintNip.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNIP, 0, payerPrintNip);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintStreet.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukUlica, 0, payerPrintStreet);
            sourceData.add(descr.toRecord());
        }

        if (!buyerPostCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKod, 0, buyerPostCode);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCity.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukMiasto, 0, payerPrintCity);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukAdres, 0, payerPrintAddress);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintBank.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukBank, 0, payerPrintBank);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintAccount.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKonto, 0, payerPrintAccount);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintHouseNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNrDomu, 0, payerPrintHouseNo);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintFlatNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNrLokalu, 0, payerPrintFlatNo);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintVoivodeship.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukWojewodztwo, 0, payerPrintVoivodeship);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCounty.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukPowiat, 0, payerPrintCounty);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCommune.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukGmina, 0, payerPrintCommune);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintPostOffice.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukPoczta, 0, payerPrintPostOffice);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCountryName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKrajNazwa, 0, payerPrintCountryName);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCountryCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKrajKod, 0, payerPrintCountryCode);
            sourceData.add(descr.toRecord());
        }

        // Records are returned in the order they were added.
        return sourceData.toArray(new Struct[0]);
    }

    /**
     * Switches VAT markup on every item, then recalculates the totals. Nothing happens when the
     * requested value already matches, so a repeated call does not apply the change twice.
     */
    public void setAllItemsFlag(boolean value)
    {
        if (vatMarkup != value)
        {
            // Each item receives both the new value and the old vatMarkup value. This is why the
            // field is assigned only after the loop: if it were updated first, items would see the
            // old and new values as equal.
            for (ReceiptItem parentItem : getAllItems())
                parentItem.changeVatRate(value, vatMarkup);
                // Only the changeVatRate call is inside the loop body. This assignment and the
                // recalculation run once, after all items have been updated.
                vatMarkup = value;
                recalculateTotals();
        }
    }

    public ReceiptTypes.ReceiptDiscountType getDiscountType()
    {
        return discountRoundupMethod;
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Builds the INSERT text and, as a side effect, stamps lastUpdate, operationDate and closeDate
     * with the same instant. The column list and the VALUES list are assembled in parallel, so any
     * column added or moved must be mirrored at the same place in both lists, and under the same
     * withNewFields condition.
     */
    public String buildInsertQuery(boolean withNewFields) {
        try {
            // The database clock is preferred so that timestamps agree with other rows written by
            // the database. If reading it throws DatabaseException, the device clock is used
            // instead.
            lastUpdate = AppContext.getInstance().getDatabase().getCurrentDate();
        } catch (DatabaseException ignored) {
            lastUpdate = DateUtils.now();
        }

        // Operation and close dates are deliberately set to lastUpdate, so all three stored dates
        // are identical for a newly inserted receipt.
        operationDate = lastUpdate;
        closeDate = lastUpdate;

        String query =  "INSERT INTO Receipt (" +
            "PosId, OperatorId, ShiftId, CustomerId, StoreId, TaxPayerId, IsActive, " +
            "Type, " + (withNewFields ? "VatMarkup, " : "") +
            "DocCounter, DocNr, OperationDate, CustomerCard, PostalCode, TotalBrutto, TotalNetto, TotalDiscount, " +
            "DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay, PrinterStatus, " +
            "PrinterNumber, " +
            (withNewFields ? "PrinterReportNumber, " : "") +
            "ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, " +
            (withNewFields ? "CustomerId2Type, " : "") +
            (withNewFields ? "CustomerId2, " : "") +
            "ExtType, KaucjaDRSSold, KaucjaDRSReturned)" +
            "VALUES (" +
            ":PosId, :OperatorId, :ShiftId, :CustomerId, :StoreId, :TaxPayerId, :IsActive, " +
            ":Type, " + (withNewFields ? ":VatMarkup, " : "") +
            ":DocCounter, :DocNr, :OperationDate, :CustomerCard, :PostalCode, :TotalBrutto, :TotalNetto, :TotalDiscount, " +
            ":DepositSold, :DepositReturned, :TotalPrepaid, :TotalBill, :TotalToPay, :PrinterStatus, " +
            ":PrinterNumber, " +
            (withNewFields ? "(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config" +
                " WHERE ParamName = 'FiscalReportLastNum'), " : "") +
            ":ValueDiscount, :DiscountRoundupMethod, :Creation, :LastUpdate, " +
            (withNewFields ? ":CustomerId2Type, " : "") +
            (withNewFields ? ":CustomerId2, " : "") +
            ":ExtType, :KaucjaDRSSold, :KaucjaDRSReturned)";

        return query;
    }

    public String getDocumentText()
    {
        return textComment;
    }

    /**
     * Returns true only when at least one non-storno item is a DRS item and no non-storno item is
     * a regular one. A receipt with no items, or with only storno items, returns false.
     */
    public boolean hasOnlyOneKindOfItems()
    {
        boolean containsDrsItem = false;
        boolean containsRegularItem = false;

        ArrayList<ReceiptItem> allItems = getAllItems();
        Iterator<ReceiptItem> iterator = allItems.iterator();
        while (iterator.hasNext())
        {
            ReceiptItem item = iterator.next();
            // Storno lines are ignored, so a cancelled regular item does not count as mixing
            // kinds.
            if (!item.isStorno())
            {
                if (item.getProductInfo().getDetails().isDrsItem())
                {
                    containsDrsItem = true;
                } else
                {
                    containsRegularItem = true;
                }
            }

            // Stops at the first point where both kinds have been seen, since the answer can no
            // longer change.
            if (containsDrsItem && containsRegularItem)
            {
                return false;
            }
        }
        return containsDrsItem && !containsRegularItem;
    }
}
