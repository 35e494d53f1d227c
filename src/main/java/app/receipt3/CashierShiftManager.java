/*
 * Opens, locks and closes operator shifts, and builds shift reports, saving every shift change
 * through the PosDatabase passed in. currentShiftId caches the id of the shift in use: openShift
 * and getOpenShiftId set it, and each lock, close and reset path sets it back to 0. Starting a new
 * shift, or closing one that is not yet day-closed, saves a numbered document and can also save a
 * cash-in or cash-out receipt. Each saved document or receipt is followed at once by
 * updateNumbering for its type. Operator labels are written to the shared session data, and shift
 * reports go to the fiscal printer when asked for.
 */
package app.receipt3;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.catalog.Currency2;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.PaymentForm;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.progress.ProgressListener;
import app.receipt.CashReceipt;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import app.ui.AppContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;
import fiscal.printer2.PrinterException;
import fiscal3.OperationNames;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class CashierShiftManager {

    /**
     * Every shift read and write, document save and numbering update in this class goes through
     * this database, except the operator and profile lookups that use getDatabase2.
     */
    private final PosDatabase store;
    private final Context context;
    /**
     * 0 means no shift id is cached; getOpenShiftId treats 0 as "load from the database".
     */
    private int currentShiftId = 0; // current open shift

    public CashierShiftManager(PosDatabase posDb, Context context) {
        this.store = posDb;
        this.context = context;
    }

    /**
     * Copies the shiftId of each shift from listAll into an array in list order; an empty list
     * gives an empty array.
     */
    private int[] getShiftIds() throws DatabaseException {
        List<OperatorShift> shifts = store.listAll();
        int[] shiftIds = new int[shifts.size()];
        for (int i = 0; i < shifts.size(); ++i)
            shiftIds[i] = shifts.get(i).shiftId;
        return shiftIds;
    }

    /**
     * Differs from buildShiftReport only in the id array it passes to CashierShift.create, which
     * here covers every shift listAll returns.
     */
    public CashierShift buildAllShiftsReport(ProgressListener progress) throws DatabaseException {
        int[] shiftIds = getShiftIds();
        return CashierShift.create(store, progress, this, shiftIds);
    }

    /**
     * closeShift and closeAllShifts call this with a null progress listener when they print a
     * report.
     */
    public CashierShift buildShiftReport(int shiftId, ProgressListener progress) throws DatabaseException {
        int[] shiftIds = new int[1];
        shiftIds[0] = shiftId;
        return CashierShift.create(store, progress, this, shiftIds);
    }

    Context getContext() { return context; }
    
    public int getCurrentShiftId() {
        return currentShiftId;
    }

    /**
     * Loads the shift lazily: with an empty cache it reads the operator's shift, throws a
     * localized error unless that shift is Open, and otherwise caches its id. Once an id is
     * cached, later calls return it without reading operatorId, until a lock, close or resetShift
     * clears the cache.
     */
    public int getOpenShiftId(int operatorId) throws Exception {
        if (currentShiftId == 0) {
            OperatorShift shift = getShift(operatorId);
            if (shift.shiftStatus != OperatorShift.ShiftStatus.st00_Open)
                throw new Exception(context.getString(R.string.cashiershiftMgr_NotOpen));
            this.currentShiftId = shift.shiftId;
        }
        return currentShiftId;
    }

    /**
     * Looks a shift up by operator, while findShift looks one up by shift id.
     */
    public OperatorShift getShift(int operatorId) throws DatabaseException {
        return store.getOperatorShift(operatorId);
    }

    public OperatorShift findShift(int shiftId) throws DatabaseException {
        return store.loadShift(shiftId);
    }

    /**
     * Clears only the cached id; no shift in the database changes.
     */
    public void resetShift() {
        currentShiftId = 0;
    }
    
    /**
     * The database work runs only when the operator's shift is not already day-closed. The label
     * update and the cache reset at the end run in every case. activity is used only for the print
     * error dialog, and openShift passes null.
     */
    public void closeShift(Operator operator, Decimal cashoutAmount, boolean printReport, int dayClosureNumber, Activity activity) throws DatabaseException {
        OperatorShift shift = store.getOperatorShift(operator.getOperatorId());
        if (shift.shiftStatus != OperatorShift.ShiftStatus.st04_DayClosed) {
            // Builds a new record with the same id, start and operator type, a stop time of now
            // and status DayClosed, and saves it in place of editing the loaded object.
            OperatorShift newShift = new OperatorShift(shift.operatorId, shift.shiftId, shift.shiftStart, DateUtils.now(), OperatorShift.ShiftStatus.st04_DayClosed, shift.operatorType);
            store.saveShift(newShift);

            TAppAndroPos.getInstance().setTrainPhrase(null);

            // A null or zero cash-out saves no receipt. Otherwise the first currency and first
            // payment form from the filtered lists are used, and if either is missing the error is
            // only logged while the shift stays closed.
            if (cashoutAmount != null && !cashoutAmount.isZero()) {
                Currency2 currency = store.getCurrencies(true, true, false).first();
                PaymentForm paymentForm = store.getPaymentForms(true, true, false).first();
                if (currency != null && paymentForm != null) {
                    // The cash-out counter and document number come from describeDocument. After
                    // the receipt is saved, numbering moves to the receipt's code, and a failure
                    // there is only logged so the close still finishes.
                    TAppAndroPos.DocInfo docinfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtCashOut, 0);
                    CashReceipt newReceipt = new CashReceipt(TAppAndroPos.getInstance().getPos().getId(), operator.getOperatorId(), newShift.shiftId, docinfo.counter, docinfo.docNo, false, cashoutAmount, currency, paymentForm, Receipt.TransactionType.tp02_CashierShiftClose, "");
                    store.countByPayment(newReceipt);
                    // recordClosePayments takes an array, so the single receipt is wrapped in one.
                    CashReceipt[] receipts = new CashReceipt[1];
                    receipts[0] = newReceipt;
                    try {
                        store.updateNumbering(PosDatabase.DocumentType.dtCashOut, 0, newReceipt.getCode());
                    } catch (DatabaseException exc) {
                        AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd przy zapisie numeracji dokumentów", exc);
                    }
                    TAppAndroPos.getSessionData().recordClosePayments(operator.getFullName(), receipts);
                } else
                    AppContext.getLogger().log(Level.SEVERE, "Błąd przy zapisie wypłaty na zamknięcie zmiany. Brak waluty domyślnej lub gotówkowej formy płatności");
            }

            // A close document is saved on every close that reaches this branch, whether or not
            // cash was paid out.
            Receipt newDoc = new Receipt(0, TAppAndroPos.getInstance().getPos().getId(), TAppAndroPos.getInstance().getPos().getNumber(),
                    operator.getOperatorId(), newShift.shiftId, ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE, PosDatabase.DocumentType.dtDocumentOnClose);
            TAppAndroPos.DocInfo docinfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtDocumentOnClose, 0);
            newDoc.setCodeAndLabel(docinfo.counter, docinfo.docNo);
            // dayClosureNumber is stored as text on the close document; openShift passes 0 here.
            newDoc.setCashierShiftType(Integer.toString(dayClosureNumber));
            store.countByDocument(newDoc);
            // Unlike the cash-out numbering, a DatabaseException here is not caught and leaves the
            // method after the shift and document are already saved.
            store.updateNumbering(PosDatabase.DocumentType.dtDocumentOnClose, 0, docinfo.counter);
            // The report covers only the shift just closed. Any print exception is shown in a
            // dialog and not rethrown, so the close still counts.
            if (printReport) {
                try {
                    CashierShift writer = buildShiftReport(newShift.shiftId, null);
                    TAppAndroPos.getInstance().getFiscalReceiptPrinter().printMessage(writer);
                } catch (Exception e) {
                    AppContext.getDialogs().showError(activity, R.string.dlg_cashiershift_errorPrint, e);
                }
            }
        }
        // Cashier profiles update the cashier label and Service profiles the service label; other
        // roles leave both labels unchanged.
        OperatorProfile profile = TAppAndroPos.getInstance().getDatabase2().getOperatorProfiles().findById(operator.getProfileId());
        String roleName = AppContext.getContext().getString(operator.getType().getLabelRes());
        if (profile.getRole() == OperatorProfile.OperatorRole.Cashier) {
            TAppAndroPos.getSessionData().setCashierLabel(operator.getFullName(), roleName);
        } else if (profile.getRole() == OperatorProfile.OperatorRole.Service) {
            TAppAndroPos.getSessionData().setServiceLabel(operator.getFullName(), roleName);
        }
        currentShiftId = 0;
    }

    /**
     * Closes every shift listAll returns, with no status check and no cash-out. One group document
     * is saved first, then each shift gets its own close document linked to it.
     */
    public void closeAllShifts(Operator operator, boolean printReport, int dayClosureNumber, Activity activity) throws DatabaseException {
        final List<OperatorShift> shifts = store.listAll();
        final Operator cmd = TAppAndroPos.getInstance().getOperator();
        // The group document takes its shift id from the shift of the operator passed in. Its
        // operator id comes from the singleton's current operator, or 0 if there is none.
        OperatorShift currentShift = store.getOperatorShift(operator.getOperatorId());

        // With no shifts nothing is saved, and only the cache is reset.
        if (shifts.size() > 0) {
            // utwórz zbiorczy dokument zamknięcia zmian
            Receipt groupDocument = new Receipt(0, TAppAndroPos.getInstance().getPos().getId(), TAppAndroPos.getInstance().getPos().getNumber(),
                    cmd != null ? cmd.getOperatorId() : 0, currentShift.shiftId, ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE, PosDatabase.DocumentType.dtDocumentOnCloseGroup);
            TAppAndroPos.DocInfo docinfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtDocumentOnCloseGroup, 0);
            groupDocument.setCodeAndLabel(docinfo.counter, docinfo.docNo);
            store.countByDocument(groupDocument);
            // The group document is saved and numbered before the loop, so each per-shift document
            // can be linked to it.
            store.updateNumbering(PosDatabase.DocumentType.dtDocumentOnCloseGroup, 0, docinfo.counter);

            for (OperatorShift shift : shifts) {
                OperatorShift newShift = new OperatorShift(shift.operatorId, shift.shiftId, shift.shiftStart, DateUtils.now(), OperatorShift.ShiftStatus.st04_DayClosed, shift.operatorType);
                store.saveShift(newShift);

                TAppAndroPos.getInstance().setTrainPhrase(null);

                Receipt newDoc = new Receipt(0, TAppAndroPos.getInstance().getPos().getId(), TAppAndroPos.getInstance().getPos().getNumber(),
                        shift.operatorId, newShift.shiftId, ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE, PosDatabase.DocumentType.dtDocumentOnClose);
                TAppAndroPos.DocInfo docinfo2 = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtDocumentOnClose, 0);
                newDoc.setCodeAndLabel(docinfo2.counter, docinfo2.docNo);
                // Every bulk close stores closure type "0", since this method has no closure
                // number of its own to pass.
                newDoc.setCashierShiftType(Integer.toString(0));
                store.countByDocument(newDoc);
                store.updateNumbering(PosDatabase.DocumentType.dtDocumentOnClose, 0, docinfo2.counter);

                // połącz dokument przypisany konkretnemu operatorowi z dokumentem grupowym
                store.addDocumentRelation(groupDocument.getDecimals(), groupDocument.getNumber(), newDoc.getDecimals(), newDoc.getNumber(), PosDatabase.DocumentRelationType.rtr19_cashierShiftsGroup);

                // A print failure for one shift shows a dialog and the loop goes on to the next
                // shift.
                if (printReport) {
                    try {
                        CashierShift writer = buildShiftReport(newShift.shiftId, null);
                        TAppAndroPos.getInstance().getFiscalReceiptPrinter().printMessage(writer);
                    } catch (Exception e) {
                        AppContext.getDialogs().showError(activity, R.string.dlg_cashiershift_errorPrint, e);
                    }
                }
                // Each shift's own operator is loaded by id, so the labels name that operator and
                // not the one who started the bulk close.
                Operator op = TAppAndroPos.getInstance().getDatabase2().findOperatorById(shift.operatorId);
                OperatorProfile profile = TAppAndroPos.getInstance().getDatabase2().getOperatorProfiles().findById(op.getProfileId());
                String rl = AppContext.getContext().getString(operator.getType().getLabelRes());
                if (profile.getRole() == OperatorProfile.OperatorRole.Cashier) {
                    TAppAndroPos.getSessionData().setCashierLabel(op.getFullName(), rl);
                } else if (profile.getRole() == OperatorProfile.OperatorRole.Service) {
                    TAppAndroPos.getSessionData().setServiceLabel(op.getFullName(), rl);
                }
            }
        }
        currentShiftId = 0;
    }
    
    /**
     * Only an Open shift becomes Locked, keeping its stop time. Other statuses are left as they
     * are, but the cache is cleared either way.
     */
    public void lockShift(Operator operator) throws DatabaseException {
        OperatorShift shift = store.getOperatorShift(operator.getOperatorId());
        if (shift.shiftStatus == OperatorShift.ShiftStatus.st00_Open) {
            OperatorShift newShift = new OperatorShift(shift.operatorId, shift.shiftId, shift.shiftStart, shift.shiftStop, OperatorShift.ShiftStatus.st02_Locked, shift.operatorType);
            store.saveShift(newShift);
        }
        currentShiftId = 0;
    }

    /**
     * Calls lockShift for each operator from getOperators, so every such operator's Open shift is
     * locked and the cache ends at 0.
     */
    public void lockOpenShifts() throws DatabaseException {
        List<Operator> operators = store.getOperators(false, true, false).getItems();
        for (Operator operator : operators) {
            lockShift(operator);
        }
    }
    
    // return true for new shift, otherwise it returns false
    public boolean openShift(Operator operator, Decimal cashinAmount) throws DatabaseException {
        // Picks one of three branches from the operator's stored shift. An open shift is reused
        // and a locked one is reopened under the same id, and both return false. Anything else,
        // such as no shift (id 0) or a day-closed one, starts a new shift and returns true.
        OperatorShift newShift;
        OperatorShift shift = store.getOperatorShift(operator.getOperatorId());

        // drukuj log logowania kasjera, jeśli włączony w ustawieniach
        if (TAppAndroPos.getInstance().getSettings().getBoolean("Basic", "CashierPrintLogOnOff", false)) {
            // A failure printing the operator header is logged as a warning and does not stop the
            // login.
            try {
                TAppAndroPos.getInstance().getFiscalReceiptPrinter().printOperatorHeader(operator, String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()));
            } catch (Exception e) {
                TAppAndroPos.getInstance();
                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd logowania kasjera", e);
            }
        }

        // Reuses the open shift without saving anything; only the cache and, for Cashier or
        // Supervisor, the active label change.
        if (shift.shiftId > 0 && shift.shiftStatus == OperatorShift.ShiftStatus.st00_Open) {
            currentShiftId = shift.shiftId;

            if (operator.getType() == OperatorProfile.OperatorRole.Cashier || operator.getType() == OperatorProfile.OperatorRole.Supervisor) {
                String rl = AppContext.getContext().getString(operator.getType().getLabelRes());
                TAppAndroPos.getSessionData().setActiveLabel(operator.getFullName(), rl);
            }

            return false; // operator już był otwarty, a jego zmiana jest otwarta
        } else if (shift.shiftId > 0 && shift.shiftStatus == OperatorShift.ShiftStatus.st02_Locked) {
            // Reopening keeps the original start and stop times, so the shift continues under the
            // same id.
            newShift = new OperatorShift(shift.operatorId, shift.shiftId, shift.shiftStart, shift.shiftStop, OperatorShift.ShiftStatus.st00_Open, shift.operatorType);
            store.saveShift(newShift);
            currentShiftId = shift.shiftId;

            if (operator.getType() == OperatorProfile.OperatorRole.Cashier || operator.getType() == OperatorProfile.OperatorRole.Supervisor) {
                String rl = AppContext.getContext().getString(operator.getType().getLabelRes());
                TAppAndroPos.getSessionData().setActiveLabel(operator.getFullName(), rl);
            }

            return false; // operator był zablokowany, teraz jest rozblokowany, a jego zmiana jest otwarta
        } else {

            // jeśli poprzednia zmiana nie została zamknięta, to zamknij ją
            if (shift.shiftId > 0 && shift.shiftStatus != OperatorShift.ShiftStatus.st04_DayClosed) {
                // A leftover shift that is neither open, locked nor day-closed is closed first. It
                // uses a zero cash-out, a printed report, closure number 0 and a null activity.
                closeShift(operator, Amounts.ZERO, true, 0, null);
            }

            OperatorProfile profile = store.getOperatorProfiles().findById(operator.getProfileId());
            // Id 0 marks a new shift, and saveShift returns the id it was given, which becomes the
            // cached id. For example, if saveShift returns 57, the open document and any cash-in
            // receipt both carry shift 57.
            newShift = new OperatorShift(operator.getOperatorId(), 0, DateUtils.now(), DateUtils.now(), OperatorShift.ShiftStatus.st00_Open, OperatorShift.OperatorType.fromLibraryType(profile.getRole()));
            currentShiftId = store.saveShift(newShift);

            Receipt newDoc = new Receipt(0, TAppAndroPos.getInstance().getPos().getId(), TAppAndroPos.getInstance().getPos().getNumber(),
                    operator.getOperatorId(), currentShiftId, ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE, PosDatabase.DocumentType.dtDocumentOnOpen);
            TAppAndroPos.DocInfo docinfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtDocumentOnOpen, 0);
            newDoc.setCodeAndLabel(docinfo.counter, docinfo.docNo);
            store.countByDocument(newDoc);
            store.updateNumbering(PosDatabase.DocumentType.dtDocumentOnOpen, 0, docinfo.counter);

            // Works the same way as the cash-out in closeShift. In addition, the deposit is
            // printed on a separate thread so the printer does not hold up the login, and any
            // printer error there is only logged.
            if (cashinAmount != null && !cashinAmount.isZero()) {
                Currency2 currency = store.getCurrencies(true, true, false).first();
                PaymentForm paymentForm = store.getPaymentForms(true, true, false).first();
                if (currency != null && paymentForm != null) {
                    TAppAndroPos.DocInfo docinfo2 = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtCashIn, 0);
                    CashReceipt newReceipt = new CashReceipt(TAppAndroPos.getInstance().getPos().getId(), operator.getOperatorId(), currentShiftId, docinfo2.counter, docinfo2.docNo, true, cashinAmount, currency, paymentForm, Receipt.TransactionType.tp01_CashierShiftOpen, "");
                    store.countByPayment(newReceipt);
                    CashReceipt[] receipts = new CashReceipt[1];
                    receipts[0] = newReceipt;
                    try {
                        store.updateNumbering(PosDatabase.DocumentType.dtCashIn, 0, newReceipt.getCode());
                    } catch (DatabaseException exc) {
                        AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd przy zapisie numeracji dokumentów", exc);
                    }
                    Thread t = new Thread(() -> printDeposit(cashinAmount, operator));
                    t.start();
                    TAppAndroPos.getSessionData().recordOpenPayments(operator.getFullName(), receipts);
                } else
                    AppContext.getLogger().log(Level.SEVERE, "Błąd przy zapisie wpłaty na otwarcie zmiany. Brak waluty domyślnej lub gotówkowej formy płatności");
            }

            // The role for the open label is read from the profile, while the other two branches
            // read the operator's type.
            if (profile.getRole() == OperatorProfile.OperatorRole.Cashier || profile.getRole() == OperatorProfile.OperatorRole.Supervisor) {
                String rl = AppContext.getContext().getString(operator.getType().getLabelRes());
                TAppAndroPos.getSessionData().setOpenLabel(operator.getFullName(), rl);
            }

            return true; // operator i jego zmiana są otwarte
        }
    }

    /**
     * Uses the English operation name when the default locale's language is "en", and the Polish
     * name otherwise. Only PrinterException is caught and logged.
     */
    private static void printDeposit(Decimal amount, Operator operator) {
        try {
            String operationNamePl = Locale.getDefault().getLanguage().equals("en") ?
                    OperationNames.getOperationName(1) :
                    OperationNames.getOperationNamePl(1);
            TAppAndroPos.getInstance().getFiscalReceiptPrinter().printCashTransfer(amount, true, operationNamePl, operator);
        } catch (PrinterException e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd przy wydruku wpłaty", e);
        }
    }
}
