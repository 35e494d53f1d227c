/*
 * Implements Protocol on top of the POS database. It lists unsent DRS coupon-issue and pack-bag
 * documents as items and records send results back as fiscal statuses and log entries. It upserts
 * fractions and packaging products received from the other side and hands out or burns DRS coupon
 * codes. Key/value parameters and a general error envelope are kept in the ParametryDRS section.
 * Most methods use the injected database, while the two loaders take it from the application
 * singleton. Fraction writes run under the shared SyncLock object.
 */
package drs;

import app.catalog.FractionRecord;
import app.catalog.MaterialList;
import app.catalog.PackagingRecord;
import app.catalog.PosCoupon;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.report.SettingsStore;
import app.rpc.Fraction;
import app.rpc.Product;
import app.rpc.Protocol;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DrsHandler implements Protocol {
    /**
     * couponSection and lastShiftChange are the section and key that setSigner and getSigner use
     * for the stored date.
     */
    public static String couponSection = "KuponyDRS";
    public static String lastShiftChange = "OstZmianaEan";

    /**
     * Holds the two general-error keys written by setEnvelope, plus any key passed to
     * addParameter, sendRequest or encode.
     */
    private String paramSection = "ParametryDRS";
    private final AppLogger logger;
    private final PosDatabase database;
    private final Integer deviceId;

    public DrsHandler(SettingsStore settings, Integer deviceId, AppLogger logger, PosDatabase database) {
        this.logger = logger;
        this.database = database;
        this.deviceId = deviceId;
    }

    /**
     * Selects active, not-yet-fiscalized coupon-issue documents and wraps each as a CouponIssue. A
     * receipt that fails to load or map is logged and skipped, so one bad coupon does not hide the
     * rest. SneakyThrows lets checked exceptions from listReceiptIds escape undeclared.
     */
    @SneakyThrows
    private ArrayList<Item> loadCoupons(boolean selection) {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ArrayList<Item> indices = new ArrayList<>();
        ArrayList<Filter> filter = new ArrayList<>();
        filter.add(CommonFilter.ofActive(true, false));
        filter.add(DocumentFilter.ofTypes(PosDatabase.DocumentType.dtDRSCouponIssue));
        filter.add(DocumentFilter.ofPrinterStatuses(Receipt.FiscalStatus.ps0_NotFiscalized));
        // With selection set, only documents matching ofEmptyDocNumber are listed.
        if (selection)
            filter.add(DocumentFilter.ofEmptyDocNumber());
        ArrayList<Integer> documentIds = db.listReceiptIds(filter.toArray(new Filter[0]));
        for (Integer number : documentIds) {
            try {
                Receipt receipt = db.getDocumentAt(number, -1);
                indices.add(new CouponIssue(receipt));
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, "Błąd odczytu kuponu z bazy", e);
            }
        }
        return indices;
    }

    /**
     * Lists active, unfiscalized pack-bag events with the reporting billing event. Each event
     * points at a bag document through an rtr33 relation, and it is the bag that gets loaded, with
     * the event id as its sequence. For example, event 12 related to "40" loads bag 40 with
     * sequence 12.
     */
    @SneakyThrows
    private ArrayList<Item> loadPackBags() {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ArrayList<Item> indices = new ArrayList<>();
        ArrayList<Integer> documentIds = db.listReceiptIds(
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtDRSPackBagEvent),
                DocumentFilter.ofExtTypes(Receipt.BillingEvent.be2_Reporting.getCode()),
                DocumentFilter.ofPrinterStatuses(Receipt.FiscalStatus.ps0_NotFiscalized));
        ArrayList<Integer> numbers = new ArrayList<>();
        HashMap<Integer, Integer> mapping = new HashMap<>();
        for (Integer number : documentIds) {
            List<String> relationNames = db.getRelationNames(number, PosDatabase.DocumentRelationType.rtr33_DRSPackBagEventToPackBag);
            // Only the first relation is used. A name that does not parse to a positive number
            // drops the event.
            if (relationNames.size() > 0) {
                int destination = StringUtils.toIntOrDefault(relationNames.get(0), 0);
                if (destination > 0) {
                    numbers.add(destination);
                    mapping.put(destination, number);
                }
            }
        }
        for (Integer number : numbers) {
            try {
                Receipt receipt = db.getDocumentAt(number, -1);
                PackBag bag = new PackBag(receipt, mapping.get(number));
                // Only when the fraction code has more than one ';'-separated part is the title
                // replaced by the ext id of the fraction for the first part. If that lookup yields
                // null, the dereference throws, and the catch below logs the error and drops the
                // bag.
                String[] parts = receipt.getDrsFractionCode().split(";");
                if (parts.length > 1)
                    bag.title = db.findFractionByCode(parts[0]).getExtId();
                indices.add(bag);
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, "Błąd odczytu worka z bazy", e);
            }
        }
        return indices;
    }

    /**
     * Marks the document numbered by decimals as fiscalized, then does the same for every bag
     * linked to it by rtr33. The database call takes decimals before sequence, the reverse of this
     * method's order.
     */
    @Override
    public void setSize(int sequence, int decimals) {
        database.updateReceiptPrinterStatus(decimals, sequence, Receipt.FiscalStatus.ps1_Fiscalized, 0, 0, 0);
        List<String> bagNames = database.getDocumentNames(decimals, sequence, PosDatabase.DocumentRelationType.rtr33_DRSPackBagEventToPackBag);
        for (String bagName : bagNames) {
            int destination = StringUtils.toIntOrDefault(bagName, 0);
            if (destination > 0)
                database.updateReceiptPrinterStatus(destination, sequence, Receipt.FiscalStatus.ps1_Fiscalized, 0, 0, 0);
        }
    }

    /**
     * Each code not already known becomes a new PosCoupon for this device. Codes already present
     * are left untouched, so repeated labels add nothing.
     */
    @Override
    @SneakyThrows
    public void setLabels(String[] labels) {
        for (String label : labels) {
            if (database.findDrsCouponByCode(label) == null) {
                PosCoupon item = new PosCoupon(label, deviceId);
                // countByCategory is the call this class uses throughout to save a record.
                database.countByCategory(item, false);
            }
        }
    }

    /**
     * Stores the envelope type label and payload under two fixed keys that getEnvelope reads back
     * and flush clears.
     */
    @Override
    public void setEnvelope(Envelope envelope) {
        database.writeTriple(paramSection, "CompDRSGeneralErrType", envelope.type.getLabel());
        database.writeTriple(paramSection, "CompDRSGeneralErrMsg", envelope.payload);
    }

    @Override
    public void close() {
    }

    /**
     * Returns null unless both keys are present, so a half-written envelope is ignored.
     */
    @Override
    public Envelope getEnvelope() {
        String messageType = database.readKeyValue(paramSection, "CompDRSGeneralErrType");
        String messageText = database.readKeyValue(paramSection, "CompDRSGeneralErrMsg");
        if (messageType != null && messageText != null) {
            Envelope envelope = new Envelope();
            envelope.type = CouponType.fromLabel(messageType);
            envelope.payload = messageText;
            return envelope;
        }
        return null;
    }

    /**
     * True when a send-error message is recorded for the document decimals.
     */
    @Override
    public boolean isInRange(int sequence, int decimals) {
        return database.formatRange(decimals, DescriptionType.DescDRSSendErrorMessage.getCode()) != null;
    }

    /**
     * Unlike setSize, only the document itself is marked; linked bags keep their status.
     */
    @Override
    public void resize(int sequence, int decimals) {
        database.updateReceiptPrinterStatus(decimals, sequence, Receipt.FiscalStatus.ps1_Fiscalized, 0, 0, 0);
    }

    /**
     * Records the label as an audit entry, then marks the document fiscalized; putCode records the
     * audit entry only.
     */
    @Override
    public void putLabel(int sequence, int decimals, String label) {
        database.insertAudit(decimals, sequence, label, true);
        database.updateReceiptPrinterStatus(decimals, sequence, Receipt.FiscalStatus.ps1_Fiscalized, 0, 0, 0);
    }

    @Override
    public void putCode(int sequence, int decimals, String label) {
        database.insertAudit(decimals, sequence, label, true);
    }

    /**
     * Upserts fractions under the shared SyncLock monitor, so concurrent fraction writes cannot
     * interleave. A fraction is matched by the incoming count used as ext id. The incoming code
     * maps to the record's name, and the incoming name maps to its group, with null turned into
     * "".
     */
    @Override
    public void sendFractions(Fraction[] items) throws Exception {
        synchronized (SyncLock.getInstance().getLock()) {
            for (Fraction item : items) {
                FractionRecord idem = new FractionRecord(item);
                // - wczytaj z bazy pod tym numerem
                FractionRecord res = database.findFractionByExtId(item.getCount());
                // An active record whose name and group already match is skipped. Otherwise the
                // stored record is reactivated and updated, and its code is cleared so that it is
                // rebuilt below.
                if (res != null) {
                    // - jeśli istnieje i jest taki jak przesłane, to nie rób nic
                    if (res.getName().equals(item.getCode())
                            && res.getGroup().equals((item.getName() == null) ? "" : item.getName())
                            && (res.isActive())) {
                        // dane są identyczne z przesłanymi, nie zmieniaj nic
                        continue;
                    }
                    // - jeśli istnieje i jest inny niż przesłane, to skoryguj istniejący
                    res.setActive(true);
                    res.setName(item.getCode());
                    res.setGroup((item.getName() == null) ? "" : item.getName());
                    res.setCode("");
                    idem = res;
                }
                // wczytaj wg opisu
                if (idem.getId() < 0) {
                    FractionRecord opis = MaterialList.findMaterial(database, item.getCode());
                    if (opis != null) {
                        idem.setId(opis.getId());
                    }
                }
                // Skorzystaj z Kodu źródłowego istniejącego_materiału lub spreparowanego
                if (idem.getCode() == null || idem.getCode().isEmpty()) {
                    // The derived material code is preferred. If the record still has no id and
                    // another fraction already holds that code, the raw incoming code is used, so
                    // the new record does not take an existing code.
                    String materialCode = FractionRecord.materialCode(item.getCode());
                    if (idem.getId() < 0 && materialCode != null && database.findFractionByCode(materialCode) != null) {
                        materialCode = null;
                    }
                    if (materialCode != null) {
                        idem.setCode(materialCode);
                    } else {
                        idem.setCode(item.getCode());
                    }
                }
                // zapisz
                database.countByCategory(idem, false);
            }
        }
    }

    /**
     * Upserts packaging products by SKU, then sends one fraction per distinct min quantity through
     * sendFractions. A product equal to its stored record is skipped with continue, so its
     * fraction is not collected either. An empty input sends no fractions.
     */
    @Override
    public void sendProducts(Product[] points, boolean clear) throws Exception {
        HashMap<String, Fraction> fractions = new HashMap<>();
        for (Product item : points) {
            PackagingRecord idem = new PackagingRecord(item);
            // - wczytaj z bazy pod tym numerem
            PackagingRecord res = database.findPackagingByEan(item.getSku(), true, true);
            if (res != null) {
                // - jeśli istnieje i jest taki jak przesłane, to nie rób nic
                if (res.equals(idem))
                    continue;
                // - jeśli istnieje i jest inny niż przesłane, to skoryguj istniejący
                res.setActive(idem.isActive());
                // Only active flag, EAN, name, fraction ext id and deposit are copied onto the
                // stored record before it is saved.
                res.setEan(idem.getEan());
                res.setName(idem.getName());
                res.setExtFrakId(idem.getExtFrakId());
                res.setDeposit(idem.getDeposit());
                idem = res;
            }
            // - zapisz w bazie
            database.countByCategory(idem, false);

            // Fractions are keyed by min quantity, and the first product's description wins.
            // Products with min quantities 5, 5 and 7 give two fractions.
            Fraction fraction = fractions.get(Integer.toString(item.getMinQuantity()));
            if (fraction == null) {
                fraction = new Fraction();
                fraction.setCount(item.getMinQuantity());
                fraction.setCode(item.getDescription());
                fraction.setName("");
                fractions.put(Integer.toString(item.getMinQuantity()), fraction);
            }

        }
        // HashMap iteration order is unspecified, so fractions are sent in no particular order.
        Iterator<String> keys = fractions.keySet().iterator();
        ArrayList<Fraction> fractionArrayList = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            Fraction value = fractions.get(key);
            fractionArrayList.add(value);
        }
        if (fractionArrayList.size() > 0)
            sendFractions(fractionArrayList.toArray(new Fraction[0]));
    }

    /**
     * Marks the coupon with this code as burned by the current POS and saves it. An unknown code
     * is ignored.
     */
    @Override
    @SneakyThrows
    public void sendCommand(String remainder) {
        PosCoupon item = database.findDrsCouponByCode(remainder);
        if (item != null) {
            item.markBurned(TAppAndroPos.getInstance().getPos().getId());
            database.countByCategory(item, false);
        }
    }

    @Override
    public void addParameter(String key, String value) {
        database.writeTriple(paramSection, key, value);
    }

    /**
     * Removes the parameter with the two-argument writeKeyValue, the same call flush uses. Any
     * failure is rethrown as a plain Exception that keeps the message and cause.
     */
    @Override
    public void sendRequest(String key) throws Exception {
        try {
            logger.log(Level.INFO, "Usuwanie parametru: " + key + ".");
            database.writeKeyValue(paramSection, key);
        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Returns the stored value as readKeyValue gives it. getEnvelope and getSigner treat null as
     * absent.
     */
    @Override
    public String encode(String key) {
        return database.readKeyValue(paramSection, key);
    }

    @Override
    public void flush() {
        database.writeKeyValue(paramSection, "CompDRSGeneralErrType");
        database.writeKeyValue(paramSection, "CompDRSGeneralErrMsg");
    }

    /**
     * Stores the date in compact form; getSigner parses it back.
     */
    @Override
    public void setSigner(CalendarDate dateList) {
        database.writeTriple(couponSection, lastShiftChange, dateList.formatCompact());
    }

    /**
     * Logs the state code as the document's DRS coupon send-status description.
     */
    @Override
    public void setState(int sequence, int decimals, State inittype) {
        database.insertLog(decimals, sequence, DescriptionType.DescDRSCouponSendStatus.getCode(), String.valueOf(inittype.getCode()));
    }

    @Override
    public CalendarDate getSigner() throws DateException {
        String dateList = database.readKeyValue(couponSection, lastShiftChange);
        if (dateList != null)
            return DateUtils.parseCompact(dateList);
        // With nothing stored the date defaults to 1800-01-01, so any real date compares later.
        return DateUtils.ofDate(1800, 1, 1);
    }

    /**
     * Coupons and bags are merged and ordered by SequenceComparator, so bags sort by event id and
     * coupons by position.
     */
    @Override
    public ArrayList<Item> listItems(boolean selection) {
        ArrayList<Item> indices = loadCoupons(selection);
        ArrayList<Item> bagIndices = loadPackBags();

        ArrayList<Item> items = new ArrayList<>();
        items.addAll(indices);
        items.addAll(bagIndices);

        Collections.sort(items, new SequenceComparator());
        return items;
    }

    /**
     * Takes a free coupon, marks it issued to this device, saves it and returns its code. When no
     * free coupon exists, it returns null.
     */
    @Override
    public String getStatus() throws DatabaseException {
        PosCoupon item = database.findFreeDrsCoupon();
        if (item != null) {
            item.markIssued(deviceId);
            database.countByCategory(item, false);
            return item.getCode();
        }
        return null;
    }

    @Override
    public int getCode() throws DatabaseException {
        return database.getVersion();
    }

    /**
     * Looks up a fraction by the argument's count as ext id and replies with its code and local
     * id, or null when it is unknown.
     */
    @Override
    public Reply query(Fraction argument) throws DatabaseException {
        FractionRecord res = database.findFractionByExtId(argument.getCount());
        if (res != null) {
            Reply reply = new Reply();
            reply.text = res.getCode();
            reply.count = res.getId();
            return reply;
        }
        return null;
    }

    /**
     * On error the document is set to ps2_drsError, and when burned is also set, so is every bag
     * linked by rtr33. The message is logged in every case, error or not.
     */
    @Override
    public void configure(int sequence, int decimals, String message, boolean burned, boolean isError) {
        if (isError) {
            database.updateReceiptPrinterStatus(decimals, sequence, Receipt.FiscalStatus.ps2_drsError, 0, 0, 0);
            if (burned) {
                List<String> ll = database.getDocumentNames(decimals, sequence, PosDatabase.DocumentRelationType.rtr33_DRSPackBagEventToPackBag);
                for (String pam : ll) {
                    int destination = StringUtils.toIntOrDefault(pam, 0);
                    if (destination > 0)
                        database.updateReceiptPrinterStatus(destination, sequence, Receipt.FiscalStatus.ps2_drsError, 0, 0, 0);
                }
            }
        }
        database.insertLog(decimals, sequence, DescriptionType.DescDRSSendErrorMessage.getCode(), message);
    }

    /**
     * Runs three clearing steps, each in its own try. A failure is logged and the later steps
     * still run. The last step catches any Exception, not just DatabaseException.
     */
    @Override
    public void reset() {
        // Czyść bazę kuponów
        try {
            logger.log(Level.INFO, "-> Kasowanie bazy kuponów");
            database.clearSelection();
            logger.log(Level.INFO, "<- Kasowanie bazy kuponów");
        } catch (DatabaseException e) {
            logger.logWithCause(Level.SEVERE, "<-! Kasowanie bazy kuponów", e);
        }
        // Czyść bazę EAN-ów
        try {
            logger.log(Level.INFO, "-> Kasowanie bazy ean");
            database.commit();
            logger.log(Level.INFO, "<- Kasowanie bazy ean");
        } catch (DatabaseException e) {
            logger.logWithCause(Level.SEVERE, "<-! Kasowanie bazy ean", e);
        }
        try {
            logger.log(Level.INFO, "-> Kasowanie grup frakcji");
            database.endTransaction();
            logger.log(Level.INFO, "<- Kasowanie grup frakcji");
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, "<-! Kasowanie grup frakcji", e);
        }
    }

    /**
     * Compares a PackBag by sequence and a CouponIssue by position. For example, a bag with
     * sequence 12 sorts before a coupon at position 15. Any other item type raises
     * ClassCastException.
     */
    private class SequenceComparator<TDRSDaneKuponu> implements Comparator<TDRSDaneKuponu> {
        @Override
        public int compare(TDRSDaneKuponu o1, TDRSDaneKuponu o2) {
            return ((o1 instanceof PackBag) ? ((PackBag) o1).sequence : ((CouponIssue) o1).position)
                    - ((o2 instanceof PackBag) ? ((PackBag) o2).sequence : ((CouponIssue) o2).position);
        }
    }
}
