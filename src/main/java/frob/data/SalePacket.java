/*
 * Type S1 sale request with operation type, ecrId, document id, gross and net amounts, VAT,
 * currency, cashback amount, maximum cashback and extra attributes. A fresh packet gets a
 * generated token and is filled through setters. A received one is decoded from indices 2 to 11.
 * buildValues writes the same ten fields in the same order, so encoding and decoding line up
 * position for position.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class SalePacket extends TerminalPacket {
    private String operationType = "";
    private String ecrId = "";
    private String saleDocumentId = "";
    /**
     * Amounts, VAT and currency are kept as strings; nothing here parses them or checks that
     * gross, net and VAT agree.
     */
    private String saleAmountGross = "";
    private String netSaleAmount = "";
    private String vat = "";
    private String currencyCode = "";
    private String cashbackAmount = "";
    private String maxCashbackAmount = "";

    /**
     * Only decoding sets this, so a setter-filled packet encodes it as an empty string.
     */
    private String extraAttributes = "";

    /**
     * Call the setters before the first getValues. The list is built once while empty, and later
     * setter calls are not reflected in it.
     */
    public SalePacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.S1);
    }

    /**
     * Each field is read at a fixed index. For example, a seven-value list fills operationType
     * through netSaleAmount and leaves vat, currencyCode, cashbackAmount, maxCashbackAmount and
     * extraAttributes empty.
     */
    public SalePacket(List<String> values) {
        super(values);

        operationType = readValue(2);
        ecrId = readValue(3);
        saleDocumentId = readValue(4);
        saleAmountGross = readValue(5);
        netSaleAmount = readValue(6);
        vat = readValue(7);
        currencyCode = readValue(8);
        cashbackAmount = readValue(9);
        maxCashbackAmount = readValue(10);
        extraAttributes = readValue(11);
    }

    /**
     * Produces twelve values: token, type, then the ten fields. Reordering them breaks the match
     * with the list constructor's indices.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(operationType);
        addValue(ecrId);
        addValue(saleDocumentId);
        addValue(saleAmountGross);
        addValue(netSaleAmount);
        addValue(vat);
        addValue(currencyCode);
        addValue(cashbackAmount);
        addValue(maxCashbackAmount);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getSaleDocumentId() {
        return saleDocumentId;
    }

    public String getEcrId() {
        return ecrId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public String getSaleAmountGross() {
        return saleAmountGross;
    }

    public String getMaxCashbackAmount() {
        return maxCashbackAmount;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getNetSaleAmount() {
        return netSaleAmount;
    }

    public String getVat() {
        return vat;
    }

    public void setSaleDocumentId(String saleDocumentId) {
        this.saleDocumentId = saleDocumentId;
    }

    public void setEcrId(String ecrId) {
        this.ecrId = ecrId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setSaleAmountGross(String saleAmountGross) {
        this.saleAmountGross = saleAmountGross;
    }

    public void setMaxCashbackAmount(String maxCashbackAmount) {
        this.maxCashbackAmount = maxCashbackAmount;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setNetSaleAmount(String netSaleAmount) {
        this.netSaleAmount = netSaleAmount;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    @Override
    public String toString() {
        return "TFROBDataS1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTypOperacji()="
                + getOperationType() + ", getIdentyfikatorECR()=" + getEcrId() + ", getIdentyfikatorDokumentuSprzedazy()="
                + getSaleDocumentId() + ", getKwotaSprzedazyBrutto()=" + getSaleAmountGross() + ", getWartoscSprzedazyNetto()="
                + getNetSaleAmount() + ", getWartoscVAT()=" + getVat() + ", getKodWaluty()=" + getCurrencyCode()
                + ", getKwotaCashback()=" + getCashbackAmount() + ", getMaksymalnaKwotaCashback()=" + getMaxCashbackAmount()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
