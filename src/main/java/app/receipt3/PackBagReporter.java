package app.receipt3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.catalog.FractionRecord;
import app.catalog.MaterialList;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.rpc.Product;
import app.rpc.RemoteService;
import app.rpc.Tokens;
import app.storage.DrsCompService;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import discount.ReceiptTypes;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import service.registry.ServiceException;
import service.registry.ServiceRegistry;
import service.registry.Service2;

/**
 * This class implements methods for reporting and
 * manipulating DRS package bags.<br/>
 * <br/>
 */
public class PackBagReporter {

    private final TAppAndroPos app = TAppAndroPos.getInstance();
    private final PosDatabase store = app.getDatabase2();
    private final AppLogger drp = Loggers.createPrefixed("DRP", AppContext.getLogger());
    private final RemoteService bagService;

    /**
     * Constructor
     */
    public PackBagReporter() {
        RemoteService remoteService0 = null;
        try {
            ServiceRegistry<RemoteService> reg = TAppAndroPos.getRemoteServices();
            Service2[] services = reg.getServices();
            // Only the first registered service is considered, and it is kept only when it is a
            // DrsCompService; in every other case, including a ServiceException, bagService stays
            // null.
            if (services.length != 0) {
                RemoteService service = reg.getService(services[0].getName());
                if (service instanceof DrsCompService) {
                    remoteService0 = service;
                }
            }
        }
        catch (ServiceException e) {
        }
        // A null bagService makes reportBag throw and createPackBags fail on its first fraction.
        bagService = remoteService0;
    }

    /**
     * Creates an event document for the given pack bag and relates it to the bag.
     * @param targetId
     * @return the event document, or null for an unhandled state
     * @throws DatabaseException
     */
    private Receipt createBagEvent(int targetId, Receipt.PackageState bagState) throws DatabaseException {

        Operator user = TAppAndroPos.getInstance().getOperator();
        // Without a logged-in session the event is recorded with operator 0.
        final int operatorId = (user != null) ? user.getOperatorId() : 0;
        final int terminalId = app.getShiftManager().getCurrentShiftId();

        Receipt bagEvent = new Receipt(0,
                app.getPos().getId(),
                app.getPos().getNumber(),
                operatorId, // operator
                terminalId,
                ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE,
                PosDatabase.DocumentType.dtDRSPackBagEvent
        );

        Receipt.BillingEvent eventType;
        // Created and Open both map to the creation event; any other state yields no event
        // document and nothing is stored.
        switch (bagState) {
            case bp0_Created:
            case bp1_Open:
                eventType = Receipt.BillingEvent.be0_Creation; break;
            case bp2_Closed:
                eventType = Receipt.BillingEvent.be1_Closing; break;
            case bp3_Reported:
                eventType = Receipt.BillingEvent.be2_Reporting; break;
            default:
                return null;
        }

        // The event's label points back to the bag id it describes.
        String description = "WOR_EVENT/" + targetId;
        bagEvent.setReceiptTypeCode(eventType.getCode());
        bagEvent.setCodeAndLabel(0, description);
        bagEvent.recalculateTotals();
        // The event is stored before the relation is added, so the relation uses the event's
        // stored number.
        store.countByDocument(bagEvent);

        // relations
        store.addDocumentRelation(bagEvent.getDecimals(), bagEvent.getNumber(), targetId, bagEvent.getNumber(), PosDatabase.DocumentRelationType.rtr33_DRSPackBagEventToPackBag);

        return bagEvent;
    }


    /**
     * Check if input barcode is valid pack bag ID code.
     *
     * Codes of 15 digits starting with "01" .. "05" or "70" are pack bag codes.
     *
     * @param barcode
     * @return
     */
    public static boolean isPackBagCode(String barcode) {
        // Null or empty input is rejected first so the length and digit checks never see null.
        if (StringUtils.isNullOrEmpty(barcode)) {
            return false;
        }

        // bag codes has fixed length of 15
        if (barcode.length() != 15) {
            return false;
        }

        // all characters should be digits
        if (!barcode.matches("\\d+")) {
            return false;
        }

        // check if it starts with "01" .. "05" or "70"
        String prefix = barcode.substring(0, 2);
        return prefix.equals("01") || prefix.equals("02") || prefix.equals("03") ||
                prefix.equals("04") || prefix.equals("05") || prefix.equals("70");
    }


    /**
     * Allocate pack bags for input products and add the products as lines
     * of those bags.
     * @param products
     * @param lookup
     * @return newly created bags
     * @throws Exception
     */
    public ArrayList<Receipt> createPackBags(ArrayList<Product> products, HashMap<Product, ReceiptItem> lookup) throws Exception {

        HashSet<FractionRecord> fractions = new HashSet<>();
        ArrayList<Receipt> bags = new ArrayList<>();
        MaterialList matl = store.getDrsFractions(true, false);
        for (Product i : products) {
            // Products are matched to a fraction through their min quantity used as an alias; the
            // set collapses duplicates so each fraction is processed once.
            FractionRecord one = matl.findByAlias(String.valueOf(i.getMinQuantity()));
            fractions.add(one);
        }

        // check for existing package bag of given fraction code
        for (FractionRecord f : fractions) {
            int bagId = 0;
            // Without a DrsCompService found by the constructor no bag can be created, so the
            // same error as in reportBag is thrown.
            if (bagService == null) {
                throw new Exception(app.getString(R.string.activity_reppb_reportBagErrorNoService));
            }
            Tokens tokens = bagService.fetchToken(f.getCode());
            String token = "";
            boolean mixFraction = false;
            StringBuilder fraction = new StringBuilder();
            if ( tokens != null ) {
                token = tokens.getToken();
                // Tags are joined with ";" and no trailing separator, e.g. tags {"A","B","C"} give
                // "A;B;C".
                for (int i=0;i<tokens.getTags().length;i++) {
                    fraction.append(tokens.getTags()[i]);
                    if ( i < tokens.getTags().length - 1 ) fraction.append(";");
                    // check if current fraction is in mix fraction group
                    if ( f.getCode().equals(tokens.getTags()[i]) ) mixFraction = true;
                }
            }

            // fetch last opened package bag and get unique id
            bagId = findPackBagId(mixFraction ? fraction.toString() : f.getCode());

            // A bag id of 0 means no open bag was found for the fraction (or the mix group), so a
            // new bag is created and opened here; later fractions in the same mix group then find
            // this bag instead of creating another.
            if ( !(bagId != 0) ) {
                // we need to create bag
                Receipt newBag = null;
                if ( mixFraction ) newBag = createPackBag(fraction.toString(), token);
                else newBag = createPackBag(f.getCode(), "");
                // mark the new bag as open
                changeBagState(newBag.getDecimals(), Receipt.PackageState.bp1_Open);
                // Only bags created in this call are returned; lines added to bags that already
                // existed are not reflected in the result.
                bags.add(newBag);
                bagId = newBag.getDecimals();
            }

            // now we know what fraction and bag it belongs to
            // process all items to document (add)
            for (Product p : products) {
                // Only products whose min quantity equals the fraction's external id are added to
                // this bag; an id that does not parse gives -1 and matches no such product.
                if ( p.getMinQuantity() == StringUtils.toInt(f.getExtId(), -1)) {
                    ReceiptItem src = lookup.get(p);
                    ReceiptItem li = new ReceiptItem(null, src.getProductInfo(), p.getSku());

                    // The line quantity comes from the product's max quantity, while the price and
                    // worker come from the matching receipt item in the lookup map.
                    li.setQuantity(Amounts.fromInt(p.getMaxQuantity()));
                    li.setPrice(src.getPrice(), false);
                    li.setWorkerUuid(src.getWorkerUuid());
                    int sessionId = TAppAndroPos.getInstance().getPos().getId();
                    store.addDocumentLine(sessionId, bagId, li, src.getWorkerUuid());
                }
            }
        }

        return bags;
    }


    /**
     * Creates pack bag document with given fractionCode.
     * @param fractionCode
     */
    public Receipt createPackBag(String fractionCode, String mixFractionCodes) throws DatabaseException {
        Operator user = TAppAndroPos.getInstance().getOperator();
        final int operatorId = (user != null) ? user.getOperatorId() : 0;
        final int terminalId = app.getShiftManager().getCurrentShiftId();

        Receipt bag = new Receipt(0,
                app.getPos().getId(),
                app.getPos().getNumber(),
                operatorId, // operator
                terminalId,
                ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE,
                PosDatabase.DocumentType.dtDRSPackBag
        );

        // generate document number
        PosDatabase.DocumentType dtype = PosDatabase.DocumentType.dtDRSPackBag;
        // The counter and document number are taken from the pack bag document sequence.
        TAppAndroPos.DocInfo di = TAppAndroPos.getInstance().describeDocument(dtype, 0);

        // A new bag is always stored in the Open state.
        bag.setReceiptTypeCode(Receipt.PackageState.bp1_Open.getCode());
        bag.setCodeAndLabel(di.counter, di.docNo);
        bag.setDrsFractionCode(fractionCode);
        // The mix fraction list is stored only for mixed bags; single-fraction bags pass "".
        if ( mixFractionCodes.isEmpty() == false ) {
            bag.setDrsMixFractions(mixFractionCodes);
        }
        bag.recalculateTotals();
        store.countByDocument(bag);

        // The bag's counter is stored as the last number of its document kind (as InvoiceDialog does).
        store.updateNumbering(bag.getDocumentType(), bag.getExtType(), bag.getCode());
        return bag;
    }


    /**
     * Locates last opened package bag document of given fraction code.
     * @param fractionCode
     * @return the bag id, or 0 when none is found
     * @throws DatabaseException
     */
    public int findPackBagId(String fractionCode) throws DatabaseException {
        Integer[] fetched = store.getDocumentIds(fractionCode);
        if ( fetched.length > 0 ) {
            // The first returned id is used, so the store's ordering decides which open bag is
            // chosen.
            return fetched[0];
        }
        return 0;
    }


    /**
     * Stores the barcode of the given pack bag.
     * @param orderId
     * @param bagBarcode
     * @throws DatabaseException
     */
    public void setBagCode(int orderId, String bagBarcode) throws DatabaseException {
        store.insertLog(orderId, app.getPos().getId(),
                DescriptionType.DescDRSPackBagCode.getCode(), bagBarcode);
        store.updateReceiptLastUpdate(app.getPos().getId(), orderId, DateUtils.now());
    }


    /**
     * Changes the state of the given pack bag and records a bag event.
     * @param orderId
     * @throws DatabaseException
     */
    public void changeBagState(int orderId, Receipt.PackageState state) throws DatabaseException {
        store.setLineState(orderId, app.getPos().getId(), state.getCode(), true);
        // A close date is logged only when the bag is closed or reported, and each such change
        // adds another log entry.
        if ( state == Receipt.PackageState.bp2_Closed ||
             state == Receipt.PackageState.bp3_Reported ) {
            CalendarDate cd = DateUtils.now();
            String formated = cd.formatCompact();
            store.insertLog(orderId, app.getPos().getId(),
                    DescriptionType.DescDRSPackBagDateClose.getCode(), formated);
        }
        store.updateReceiptLastUpdate(app.getPos().getId(), orderId, DateUtils.now());
        // The event is recorded after the state change and the touch, and it uses the new state.
        createBagEvent(orderId, state);
    }


    /**
     * Marks the given pack bag as reported.
     * @param orderId
     */
    public void reportBag(int orderId) throws Exception {
        // check if drs service is online and report
        RemoteService service = bagService;
        // Reporting requires a connected DRS service; otherwise the state is left unchanged and a
        // localized error is thrown.
        if ((service != null) && (service.isConnected() == true)) {
            changeBagState(orderId, Receipt.PackageState.bp3_Reported);
        } else {
            throw new Exception(app.getString(R.string.activity_reppb_reportBagErrorNoService));
        }
    }
}
