/*
 * Models an SMS document stored as a Receipt row of type dtSms, whose text, transaction UUID and
 * sent time are kept as separate description records. A new SMS is built from ids, gets a random
 * UUID and the current times, and starts unprinted with direction PosToHost. A loaded SMS is
 * rebuilt from a Receipt struct and then completed by applyDescriptions with its description
 * records. PrinterStatus packs direction and the printed flag into one integer, decoded on load
 * and encoded again in parameters, which both insertSql and updateSql use.
 */
package app.receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import fiscal.text.StringUtils;

public class SmsReceipt extends ReceiptBase {

    public enum TransferDirection {
        PosToHost, HostToPos
    }

    private boolean printed;
    private TransferDirection direction;

    private String text;
    private CalendarDate smsSentDateTime;
    private CalendarDate operationDate;

    public SmsReceipt(int posId, int operatorId, int shiftId, int docCounter, String docNr) {
        this.number = posId;
        this.operatorId = operatorId;
        this.shiftId = shiftId;
        this.code = docCounter;
        this.label = docNr;
        this.documentType = PosDatabase.DocumentType.dtSms;
        this.uuid = UUID.randomUUID();
        this.active = true;
        this.text = "";
        this.smsSentDateTime = DateUtils.now();
        this.operationDate = DateUtils.now();
        this.printed = false;
        this.direction = TransferDirection.PosToHost;
    }

    /**
     * Only fields present in the struct are copied, and the rest keep their Java defaults. text
     * and smsSentDateTime stay null until applyDescriptions supplies them.
     */
    public SmsReceipt(Struct struct) {
        if (struct.hasField("IsActive")) {
            this.active = struct.getBoolean("IsActive");
        }
        if (struct.hasField("PosId")) {
            this.number = struct.getInteger("PosId");
        }
        if (struct.hasField("ReceiptId")) {
            this.receiptId = struct.getInteger("ReceiptId");
        }
        if (struct.hasField("OperatorId")) {
            this.operatorId = struct.getInteger("OperatorId");
        }
        if (struct.hasField("ShiftId")) {
            this.shiftId = struct.getInteger("ShiftId");
        }
        if (struct.hasField("DocCounter")) {
            this.code = struct.getInteger("DocCounter");
        }
        if (struct.hasField("DocNr")) {
            this.label = struct.getString("DocNr");
        }
        if (struct.hasField("PrinterStatus")) {
            // 0: not printed, 1: printed (PosToHost), 2: printed (HostToPos); other values leave the state unset
            switch (struct.getInteger("PrinterStatus")) {
                case 0:
                    this.direction = TransferDirection.PosToHost;
                    this.printed = false;
                    break;
                case 1:
                    this.direction = TransferDirection.PosToHost;
                    this.printed = true;
                    break;
                case 2:
                    this.direction = TransferDirection.HostToPos;
                    this.printed = true;
                    break;
            }
        }
        if (struct.hasField("OperationDate")) {
            this.operationDate = DateUtils.fromDate(struct.getDate("OperationDate"));
        }
        // The type is set to dtSms whatever the struct holds.
        this.documentType = PosDatabase.DocumentType.dtSms;
    }

    /**
     * Field names and types for reading SMS rows; they are the same nine fields the struct
     * constructor reads.
     */
    public static HashMap<String, Struct.FieldType> getFieldTypes() {
        HashMap<String, Struct.FieldType> hashMap = new HashMap<>();
        hashMap.put("PosId", Struct.FieldType.INTEGER);
        hashMap.put("ReceiptId", Struct.FieldType.INTEGER);
        hashMap.put("OperatorId", Struct.FieldType.INTEGER);
        hashMap.put("ShiftId", Struct.FieldType.INTEGER);
        hashMap.put("DocCounter", Struct.FieldType.INTEGER);
        hashMap.put("DocNr", Struct.FieldType.STRING);
        hashMap.put("PrinterStatus", Struct.FieldType.INTEGER);
        hashMap.put("IsActive", Struct.FieldType.BOOLEAN);
        hashMap.put("OperationDate", Struct.FieldType.DATE);
        return hashMap;
    }

    public CalendarDate getOperationDate() {
        return this.operationDate;
    }

    public CalendarDate getSmsSentDateTime() {
        return this.smsSentDateTime;
    }

    public Struct[] getDescriptionRecords() {
        ArrayList<Struct> records = new ArrayList<>();

        // Text beyond 255 characters is removed by truncate before splitting, and each resulting
        // piece becomes a comment descriptor whose ordinal is its index.
        String[] descs = StringUtils.splitByLength(StringUtils.truncate(text, 255), 255);
        for (int i = 0; i < descs.length; i++) {
            records.add(new ReceiptDescriptor(this, DescriptionType.DescDocumentTextComment, i, descs[i]).toRecord());
        }
        // The UUID and sent time follow the text, each with ordinal 0. The sent time is written in
        // compact form so applyDescriptions can read it back with parseCompact.
        records.add(new ReceiptDescriptor(this, DescriptionType.DescTransactionUUID, 0, getUuid().toString()).toRecord());
        String sentDateTime = this.smsSentDateTime.formatCompact();
        ReceiptDescriptor receiptDescriptor = new ReceiptDescriptor(this, DescriptionType.DescSmsSentDateTime, 0, sentDateTime);
        records.add(receiptDescriptor.toRecord());
        return records.toArray(new Struct[records.size()]);
    }

    public TransferDirection getDirection() {
        return this.direction;
    }

    public boolean isPrinted() {
        return this.printed;
    }

    public String getText() {
        return this.text;
    }

    public void applyDescriptions(Struct[] records) {
        for (Struct struct : records) {
            ReceiptDescriptor receiptDescriptor = new ReceiptDescriptor(this, struct);
            // Descriptor types other than these three are ignored.
            switch (receiptDescriptor.type) {
                case DescDocumentTextComment:
                    // Ordinal 0 restarts the text and later ordinals are appended, so records must
                    // come in ordinal order for the text to be rebuilt; a null description counts
                    // as empty.
                    this.text = receiptDescriptor.ordinal == 0 ? StringUtils.nullToEmpty(receiptDescriptor.description) : this.text + StringUtils.nullToEmpty(receiptDescriptor.description);
                    break;
                case DescSmsSentDateTime:
                    // A sent time that fails to parse is ignored, and the previous value is kept.
                    try {
                        this.smsSentDateTime = DateUtils.parseCompact(receiptDescriptor.description);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case DescTransactionUUID:
                    // UUID.fromString throws on a malformed string, which stops the loop before
                    // the remaining records.
                    this.uuid = UUID.fromString(receiptDescriptor.description);
                    break;
            }
        }
    }

    /**
     * Also resets direction to PosToHost, so a HostToPos SMS is saved with PrinterStatus 1 after
     * this call.
     */
    public void markPrinted() {
        this.printed = true;
        this.direction = TransferDirection.PosToHost;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String insertSql() {
        // Money columns and ExtType are written as 0. OperationDate comes from the object, while
        // Creation and LastUpdate come from GETDATE().
        return "INSERT INTO Receipt (PosId, OperatorId, ShiftId, IsActive, Type, DocCounter, DocNr, OperationDate, CustomerCard, PostalCode," +
                " TotalBrutto, TotalNetto, TotalDiscount, DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay," +
                " PrinterStatus, ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, ExtType)" +
                " VALUES (:PosId, :OperatorId, :ShiftId, :IsActive, :Type, :DocCounter, :DocNr, :OperationDate, '', ''," +
                " 0, 0, 0, 0, 0, 0, 0, 0, :PrinterStatus, 0, '', GETDATE(), GETDATE(), 0)";
    }

    public ArrayList<NamedValue> parameters() {

        ArrayList<NamedValue> values = new ArrayList<>();
        values.add(ValueFactory.createIntValue("PosId", this.number));
        // insertSql does not use ReceiptId, but the WHERE clause of updateSql, which shares this
        // list, needs it.
        values.add(ValueFactory.createIntValue("ReceiptId", this.receiptId));
        values.add(ValueFactory.createIntValue("OperatorId", this.operatorId));
        values.add(ValueFactory.createIntValue("ShiftId", this.shiftId));
        values.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));
        values.add(ValueFactory.createIntValue("Type", this.documentType.getValue()));
        values.add(ValueFactory.createIntValue("DocCounter", this.code));
        values.add(ValueFactory.createString("DocNr", this.label));
        values.add(ValueFactory.createTimestamp("OperationDate", this.operationDate));
        // Inverse of the decoding in the struct constructor: PosToHost gives 0 when unprinted and
        // 1 when printed, and HostToPos gives 2 whatever printed holds.
        int value = 0;
        switch (this.direction) {
            case PosToHost:
                if (this.printed) {
                    value = 1;
                    break;
                } else {
                    value = 0;
                }
                break;
            case HostToPos:
                value = 2;
                break;
        }
        values.add(ValueFactory.createIntValue("PrinterStatus", value));
        return values;
    }

    /**
     * Matches on ReceiptId and PosId, so receiptId must hold the loaded ReceiptId.
     */
    public String updateSql() {
        return "UPDATE Receipt SET OperatorId = :OperatorId, ShiftId = :ShiftId, IsActive = :IsActive, OperationDate = :OperationDate, PrinterStatus = :PrinterStatus, LastUpdate = GETDATE()" +
                " WHERE ReceiptId = :ReceiptId AND PosId = :PosId";
    }
}
