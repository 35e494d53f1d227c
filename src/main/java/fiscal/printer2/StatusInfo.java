/*
 * Turns one device reply Struct into a DeviceStatus. The constructor reads every value under a
 * fixed key, pairs most values with an Is-prefixed flag from the same reply, and converts the
 * totalizer tables into Payment2 arrays through FiscalDataMapper.parseVatTotal. After construction
 * the object only answers getters, so one status read is a snapshot that later device changes do
 * not update.
 */
package fiscal.printer2;

import app.db.result.Struct;
import app.db.result.Table;
import decimal.Amounts;
import decimal.Decimal;

class StatusInfo implements FiscalPrinter.DeviceStatus {
    private Decimal cash = Amounts.ZERO;

    private String deviceType = "";
    private String firmwareVersion = "";

    private int ramClearCount = 0;
    private int receiptCount = 0;
    private int receiptFinishedCount = 0;
    private int invoiceCount = 0;
    private int reportCount = 0;
    private int extraCount = 0;
    private FiscalPrinter.Payment2[] totalizers = null;
    private FiscalPrinter.Payment2[] totalizersFv = null;
    private String uniqueNumber = "";
    private FiscalPrinter.DocumentMode workMode = FiscalPrinter.DocumentMode.TRAINING;


    private boolean cashFlag = false;
    private boolean ramClearFlag = false;
    private boolean receiptCountFlag = false;
    private boolean receiptFinishedFlag = false;
    private boolean invoiceCountFlag = false;
    private boolean reportCountFlag = false;
    private boolean totalizersFlag = false;
    private boolean totalizersFvFlag = false;
    private boolean uniqueNumberFlag = false;
    private boolean versionInfoFlag = false;
    private boolean workModeFlag = false;
    private boolean pending = false;




    /**
     * Reads each value whether or not its flag is set. A getter whose flag is false therefore
     * returns whatever the reply held for that key, and callers should check the matching
     * is-method first.
     */
    StatusInfo(Struct data) {
        receiptCountFlag = data.getBoolean("IsReceiptCount");
        receiptCount = data.getInteger("ReceiptCount");
        receiptFinishedFlag = data.getBoolean("IsReceiptFinishedCount");
        receiptFinishedCount = data.getInteger("ReceiptFinishedCount");
        invoiceCountFlag = data.getBoolean("IsInvoiceCount");
        invoiceCount = data.getInteger("InvoiceCount");
        reportCountFlag = data.getBoolean("IsReportCount");
        reportCount = data.getInteger("ReportCount");
        totalizersFlag = data.getBoolean("IsTotalizers");
        Table stotalizers = data.getTable("Totalizers");
        // Sizes the array to the table's row count, so a table with no rows leaves an empty array
        // instead of the initial null. The TotalizersFV table below gets the same treatment.
        totalizers = new FiscalPrinter.Payment2[stotalizers.getCount()];
        for (int i = 0; i < stotalizers.getCount(); ++i) {
            totalizers[i] = FiscalDataMapper.parseVatTotal((Struct) stotalizers.getRow(i));
        }
        totalizersFvFlag = data.getBoolean("IsTotalizersFV");

        Table stotalizersFv = data.getTable("TotalizersFV");
        totalizersFv = new FiscalPrinter.Payment2[stotalizersFv.getCount()];

        for (int i = 0; i < stotalizersFv.getCount(); ++i) {
            totalizersFv[i] = FiscalDataMapper.parseVatTotal((Struct) stotalizersFv.getRow(i));
        }
        cashFlag = data.getBoolean("IsCash");
        // The reply carries cash as a BigDecimal, which is converted here to the app's Decimal
        // type.
        cash = Amounts.fromDecimal(data.getBigDecimal("Cash"));
        workModeFlag = data.getBoolean("IsWorkMode");
        // Only "FISCAL" in any letter case, for example "fiscal", yields FISCAL. Every other value
        // falls back to TRAINING, which is also the field's starting value.
        workMode = (data.getString("WorkMode").compareToIgnoreCase("FISCAL") == 0)
                ? FiscalPrinter.DocumentMode.FISCAL
                : FiscalPrinter.DocumentMode.TRAINING;
        ramClearFlag = data.getBoolean("IsRAMClearCount");
        ramClearCount = data.getInteger("RAMClearCount");
        uniqueNumberFlag = data.getBoolean("IsUniqueNumber");
        uniqueNumber = new String(data.getString("UniqueNumber"));
        versionInfoFlag = data.getBoolean("IsVersionInfo");
        deviceType = new String(data.getString("DeviceType"));
        firmwareVersion = new String(data.getString("FirmwareVersion"));




    }

    @Override
    public String getUniqueNumber() {
        return uniqueNumber;
    }

    @Override
    public boolean isInvoiceCount() {
        return invoiceCountFlag;
    }

    @Override
    public boolean isWorkMode() {
        return workModeFlag;
    }

    @Override
    public int getReceiptFinishedCount() {
        return receiptFinishedCount;
    }

    @Override
    public Decimal getCash() {
        return cash;
    }

    @Override
    public boolean isVersionInfo() {
        return versionInfoFlag;
    }

    @Override
    public int getReceiptCount() {
        return receiptCount;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public boolean isCash() {
        return cashFlag;
    }

    @Override
    public boolean isUniqueNumber() {
        return uniqueNumberFlag;
    }

    @Override
    public boolean isReceiptCount() {
        return receiptCountFlag;
    }

    @Override
    public boolean isTotalizersFV() {
        return totalizersFvFlag;
    }

    @Override
    public boolean isReceiptFinishedCount() {
        return receiptFinishedFlag;
    }

    @Override
    public boolean isReportCount() {
        return reportCountFlag;
    }

    @Override
    public int getInvoiceCount() {
        return invoiceCount;
    }

    @Override
    public FiscalPrinter.Payment2[] getTotalizersFV() {
        return totalizersFv;
    }

    @Override
    public FiscalPrinter.Payment2[] getTotalizers() {
        return totalizers;
    }

    @Override
    public int getExtraCount() {
        return extraCount;
    }

    @Override
    public FiscalPrinter.DocumentMode getWorkMode() {
        return workMode;
    }

    @Override
    public boolean isRamClearCount() {
        return ramClearFlag;
    }

    @Override
    public boolean isTotalizers() {
        return totalizersFlag;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public int getRamClearCount() {
        return ramClearCount;
    }

    @Override
    public int getReportCount() {
        return reportCount;
    }

    @Override
    public boolean isPending() {
        return pending;
    }
}
