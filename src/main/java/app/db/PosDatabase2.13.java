package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.catalog.CodeList;
import app.catalog.ProductGroupList;
import app.catalog.Store;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.filter.Filter;
import app.filter.Filter.FilterField;
import app.filter.ProductFilter;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import decimal.Decimal;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class PosDatabase2 extends ColumnQueryBuilder {

    private static final Document2.DocumentType[] RECEIPT_AND_INVOICE_TYPES = {
            Document2.DocumentType.dtReceipt, Document2.DocumentType.dtReturnToReceipt,
            Document2.DocumentType.dtInvoice, Document2.DocumentType.dtInvoiceCorrection};
    private ProductGroupList cache4 = null;
    private final Object lock = new Object();
    protected final SQLiteDatabase database;


    @Override
    public int getLineCount(int receiptId) throws DatabaseException {
        Cursor2 c = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createIntValue("ExternalId", receiptId));
            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("CustomerId", FieldType.INTEGER);
            c = SqlHelper.query(database, "SELECT CustomerId FROM Customer WHERE ExternalId = :ExternalId", parameters, fieldTypes);
            if (c.next()) {
                Struct s = c.current();
                return s.getInteger("CustomerId");
            }
            return -1;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Cursor queryUnsent(boolean onlyCashRegister, boolean onlyFiscal,
                              boolean cashbox) throws DatabaseException {
        return queryOperators(onlyCashRegister, onlyFiscal, cashbox).getCursor();
    }

    @Override
    public int[] countMatching(Document2.DocumentField countField, Filter... filters) throws DatabaseException {
        Cursor2 c = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            StringBuilder filterCriteria = new StringBuilder();
            for (Filter filter : filters) {
                filterCriteria.append(filter.getWhereClause());
                for (NamedValue value : filter.getParameters()) {
                    parameters.add(value);
                }
            }
            // umożliwiamy ingnorowanie filtra FilterField.PRODUCT_ISACTIVE_IN
            boolean canSkipProductIsActiveFilter = false;
            for (Filter filter : filters) {
                if (filter.getField() == FilterField.PRODUCT_ISACTIVE_IN) {
                    canSkipProductIsActiveFilter = true;
                    break;
                }
            }

            if (!canSkipProductIsActiveFilter) {
                Filter filter = ProductFilter.ofActiveIn(true, false);
                filterCriteria.append(filter.getWhereClause());
                for (NamedValue value : filter.getParameters()) {
                    parameters.add(value);
                }
            }
            String orderBy = productColumns(new Document2.DocumentField[]{countField},
                    false, true, false);
            String query = String
                    .format("SELECT ProductId FROM Product WHERE 1=1%s ORDER BY %s",
                            filterCriteria.toString(), orderBy);
            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("ProductId", FieldType.INTEGER);
            c = SqlHelper.query(database, query, parameters, fieldTypes);
            ArrayList<Integer> list = new ArrayList<Integer>();
            while (c.next()) {
                Struct s = c.current();
                int id = s.getInteger("ProductId");
                list.add(id);
            }
            int[] result = new int[list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i);
            }
            return result;
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy id towarów z bazy.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public ReceiptHeaderList buildProductColumns(QueryFilter... filters)
            throws DatabaseException {
        Cursor2 c = null;
        Document2.DocumentType docType = Document2.DocumentType.dtUnknown;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            StringBuilder filterCriteria = new StringBuilder();
            String joinTablePaymentPlan = "";
            boolean haveInvoice = false;
            String paymentCompleted = "1 AS PaymentCompleted, ";
            for (QueryFilter filter : filters) {
                switch (filter.getKey()) {
                    case DATE_PERIOD:
                        Period datePeriod = (Period) filter.getValue();
                        switch (datePeriod.getType()) {
                            case BEGIN_AND_END:
                                filterCriteria
                                        .append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
                                CalendarDate fd = DateUtils.startOfDay(datePeriod.getStartDay());
                                CalendarDate td = DateUtils.endOfDay(datePeriod.getEnd());
                                parameters.add(ValueFactory
                                        .createTimestamp("FromDate", fd));
                                parameters.add(ValueFactory
                                        .createTimestamp("ToDate", td));
                                break;
                            case START_DAY:
                            case TODAY:
                            case DAYS_BACK:
                                filterCriteria
                                        .append(" AND Receipt.OperationDate>=:FromDate");
                                fd = DateUtils.startOfDay(datePeriod.getBegin());
                                parameters.add(ValueFactory
                                        .createTimestamp("FromDate", fd));
                                break;
                        }
                        break;
                    case DOC_TYPE:
                        filterCriteria
                                .append(" AND Receipt.Type=:Type");
                        int type = (Integer) filter.getValue();
                        parameters.add(ValueFactory
                                .createIntValue("Type", type));
                        docType = Document2.DocumentType.fromValue(type);
                        break;
                    case DOC_TYPES:
                        int[] types = (int[]) filter.getValue();
                        String ids = StringUtils.join(",", types);
                        filterCriteria
                                .append(" AND Receipt.Type IN(")
                                .append(ids).append(")");
                        if (types.length > 0) {
                            docType = Document2.DocumentType.fromValue(types[0]);
                        }
                        break;
                    case EXT_TYPES:
                        int[] exttypes = (int[]) filter.getValue();
                        String extIds = StringUtils.join(",", exttypes);
                        filterCriteria
                                .append(" AND Receipt.ExtType IN(")
                                .append(extIds).append(")");
                        break;
                    case IS_ACTIVE:
                        filterCriteria
                                .append(" AND Receipt.IsActive=:IsActive");
                        Integer active = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "IsActive", active));
                        break;
                    case IS_ACTIVE_IN:
                        filterCriteria
                                .append(" AND Receipt.IsActive IN(")
                                .append((String) filter.getValue())
                                .append(")");
                        break;
                    case VATMARKUP_IN:
                        filterCriteria
                                .append(" AND Receipt.VatMarkup IN(")
                                .append((String) filter.getValue())
                                .append(")");
                        break;
                    case PRINTER_STATUS:
                        filterCriteria
                                .append(" AND Receipt.PrinterStatus=:PrinterStatus");
                        int scode = ((Receipt.FiscalStatus) filter.getValue()).getCode();
                        parameters.add(ValueFactory.createIntValue(
                                "PrinterStatus", scode));
                        break;
                    case OPERATOR_ID:
                        filterCriteria
                                .append(" AND Receipt.OperatorId=:OperatorId");
                        Integer oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "OperatorId", oid));
                        break;
                    case HAS_INVOICE:
                        filterCriteria
                                .append(((int) filter.getValue() == 1 ?
                                        " AND InvoiceId is not null" :
                                        " AND InvoiceId is null"));
                        haveInvoice = true;
                        break;
                    case RECEIPT_ID:
                        filterCriteria
                                .append(" AND Receipt.ReceiptId=:ReceiptId");
                        oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "ReceiptId", oid));
                        break;
                    case RECEIPT_IDS:
                        int[] ridsList = (int[]) filter.getValue();
                        String rids = StringUtils.join(",", ridsList);
                        filterCriteria
                                .append(" AND Receipt.ReceiptId IN (")
                                .append(rids).append(")");
                        break;
                    case CUSTOMER_ID:
                        filterCriteria
                                .append(" AND Receipt.CustomerId=:CustomerId");
                        oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "CustomerId", oid));
                        break;
                    case ONLY_STORNO:
                        filterCriteria.append(" AND " +
                                "(SELECT COUNT(*) FROM ReceiptItem WHERE " +
                                "Receipt.ReceiptId = ReceiptItem.ReceiptId " +
                                "AND Receipt.PosId = ReceiptItem.PosId " +
                                "AND ReceiptItem.IsStorno = 1) <> 0");
                        break;
                    case PAYMENT_FORMS_ARRAY:
                        String[] pfids = getIdsByTypes(
                                (ArrayList<Document2.PaymentType>) filter.getValue()
                        ).toArray(new String[]{});
                        String pfidsStr = StringUtils.joinWithSpaces(pfids).replace(' ', ',');
                        filterCriteria.append(String.format(" AND " +
                                "(SELECT SUM(ReceiptPayment.Value) FROM " +
                                "ReceiptPayment " +
                                "WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId " +
                                "AND Receipt.PosId=ReceiptPayment.PosId " +
                                "AND PaymentFormId IN(%s)) <> 0", pfidsStr));
                        break;
                    case PAYMENT_COMPLETED_IN:
                        joinTablePaymentPlan = ", PaymentPlan";
                        filterCriteria.append(" AND Receipt.ReceiptId" +
                                " = PaymentPlan.ReceiptId");
                        filterCriteria.append(" AND PaymentPlan.Completed IN(:CompletedIn)");
                        parameters.add(ValueFactory.createString("CompletedIn",
                                (String) filter.getValue()));
                        paymentCompleted = "PaymentPlan.Completed AS PaymentCompleted, ";
                        break;
                    case VALUE_MIN:
                        filterCriteria.append(" AND Receipt.TotalBrutto >= :ValueMin");
                        parameters.add(ValueFactory.createNumber("ValueMin", (Decimal) filter.getValue()));
                        break;
                    case VALUE_MAX:
                        filterCriteria.append(" AND Receipt.TotalBrutto <= :ValueMax");
                        parameters.add(ValueFactory.createNumber("ValueMax", (Decimal) filter.getValue()));
                        break;
                    case NIP_ENTERED:
                        filterCriteria.append((String) filter.getValue());
                        break;
                    case CUSTOMER_TYPE_NIP:
                        filterCriteria.append((String) filter.getValue());
                        break;
                    case GASTRO_ORDER_NO:
                        filterCriteria.append(" AND GastroOrderNo = :GastroOrderNo");
                        String dno = String.format("%02d", (Integer) filter.getValue());
                        parameters.add(ValueFactory.createString("GastroOrderNo", dno));
                        break;
                }
            }

            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("PosId", FieldType.INTEGER);
            fieldTypes.put("ReceiptId", FieldType.INTEGER);
            fieldTypes.put("Type", FieldType.INTEGER);
            fieldTypes.put("PrinterNumber", FieldType.INTEGER);
            fieldTypes.put("OperatorId", FieldType.INTEGER);
            fieldTypes.put("IsActive", FieldType.INTEGER);
            fieldTypes.put("DocNr", FieldType.STRING);
            fieldTypes.put("OperationDate", FieldType.DATE);
            fieldTypes.put("Creation", FieldType.DATE);
            fieldTypes.put("TotalBrutto", FieldType.BIGDECIMAL);
            fieldTypes.put("PrinterStatus", FieldType.INTEGER);
            fieldTypes.put("ExternalId", FieldType.STRING);
            fieldTypes.put("FirstName", FieldType.STRING);
            fieldTypes.put("FamilyName", FieldType.STRING);
            fieldTypes.put("PosCount", FieldType.INTEGER);
            fieldTypes.put("CustomerName", FieldType.STRING);
            fieldTypes.put("CustomerNip", FieldType.STRING);
            fieldTypes.put("CustomerId2Nip", FieldType.STRING);
            fieldTypes.put("PaymentCompleted", FieldType.INTEGER);
            fieldTypes.put("GastroTableNo", FieldType.STRING);
            fieldTypes.put("GastroOrderPosNo", FieldType.STRING);
            fieldTypes.put("GastroOrderNo", FieldType.STRING);
            fieldTypes.put("GastroKosStatus", FieldType.STRING);
            fieldTypes.put("ApplicationType", FieldType.STRING);
            fieldTypes.put("TransactionUUID", FieldType.STRING);
            fieldTypes.put("Description", FieldType.STRING);
            fieldTypes.put("ExtType", FieldType.INTEGER);
            fieldTypes.put("Text1", FieldType.STRING);
            fieldTypes.put("Text2", FieldType.STRING);
            fieldTypes.put("Text3", FieldType.STRING);
            fieldTypes.put("Text4", FieldType.STRING);
            fieldTypes.put("InventDocSendStatus", FieldType.STRING);

            String joinTableCustomerName = "";
            String customerName = "";
            String joinTableCustomerId2Name = "";
            String inventDocSendStatus = "";
            switch (docType) {
                case dtReceipt:
                case dtReturnToReceipt:
                case dtInvoice:
                case dtInvoiceCorrection:
                case dtInvoicePartial:
                case dtInvoiceIncomingPartial:
                    joinTableCustomerName = "(SELECT Customer.Name FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
                    customerName = "(SELECT Customer.Nip FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerNip, ";
                    break;
                case dtWarehouseDocOut:
                    inventDocSendStatus = ", (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 173) AS InventDocSendStatus ";
                    break;
            }
            switch (docType) {
                case dtInvoice:
                    joinTableCustomerId2Name = "CASE Receipt.CustomerId2Type WHEN '1' THEN Receipt.CustomerId2 ELSE '' END CustomerId2Nip, ";
                    break;
            }

            String haveInvoiceColumn = "";
            if (haveInvoice) {
                haveInvoiceColumn = "(SELECT ReceiptToReceipt.ReceiptId FROM ReceiptToReceipt " +
                        "WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId " +
                        "And ReceiptToReceipt.Type=" + Document2.DocumentRelationType.rtr01_invoiceToReceipt.getCode()
                        + ") AS InvoiceId, ";
            }

            String query = String
                    .format("SELECT Receipt.PosId, Receipt.ReceiptId, "
                                    + "Receipt.Type, Receipt.OperatorId, "
                                    + "Receipt.IsActive, Receipt.ExtType, "
                                    + "Receipt.PrinterNumber, DocNr, OperationDate, "
                                    + "Receipt.Creation, TotalBrutto, PrinterStatus, "
                                    + "Receipt.ExternalId, "
                                    + "Operator.FirstName, Operator.FamilyName, "
                                    + "%s%s%s%s%s"
                                    + "(SELECT COUNT(*) FROM ReceiptItem WHERE " +
                                    "Receipt.ReceiptId = ReceiptItem.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptItem.PosId " +
                                    "AND ReceiptItem.IsStorno = 0 " +
                                    "AND ReceiptItem.ProductType <> 6) AS PosCount, " +
                                    // Dane gastroniczne
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 19) AS GastroTableNo, " + // Numer stolika
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 39) AS GastroOrderPosNo, " + // Numer pozycji zamówienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 40) AS GastroOrderNo, " + // Numer zamówienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 41) AS GastroOrderTime, " + // Czas zamóienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 42) AS GastroKosStatus, " + // KOS status
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 35) AS ApplicationType, " + // Numer aplikacji
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 46) AS TransactionUUID, " + // Numer transakcji
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 10) AS Description, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 101) AS Text1, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 102) AS Text2, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 103) AS Text3, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 104) AS Text4 " +
                                    "%sFROM Receipt, Operator%s " +
                                    "WHERE Operator.OperatorId=Receipt.OperatorId%s " +
                                    "ORDER BY Receipt.Creation",
                            joinTableCustomerName, customerName, joinTableCustomerId2Name, paymentCompleted, haveInvoiceColumn,
                            inventDocSendStatus, joinTablePaymentPlan, filterCriteria.toString());

            c = SqlHelper.query(database, query, parameters, fieldTypes);
            return new ReceiptHeaderList(c);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public CodeList getReceiptHeader() throws DatabaseException {
        Cursor2 c = null;
        try {
            String query = "SELECT * FROM Store ORDER BY StoreId";
            ArrayList<NamedValue> params = ValueFactory.newList();
            c = SqlHelper.query(database, query, params,
                    Store.fieldTypes());
            return new CodeList(c);
        } catch (Exception e) {
            throw new DatabaseException(
                    "Błąd podczas odczytu listy magazynów z bazy.",
                    e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
