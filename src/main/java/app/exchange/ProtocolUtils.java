/*
 * Builds request messages for a remote service and reads its replies, using the Struct, MapStruct
 * and Table message types from app.db.result. A caller picks a Command constant, and buildRequest
 * turns it into a MapStruct whose "Function" field holds the wire name chosen by commandName; the
 * caller then adds its own parameters and sends the message. On the reply side, readResultFlag
 * reads the boolean "Result" field, and throwServerError turns an "Exception" struct into a
 * ServerException with a chain of causes. md5Salted is a separate helper that hashes a salt plus a
 * password into lowercase hex. The class holds no fields, so its methods share no state and can be
 * called in any order.
 */
package app.exchange;

import java.security.MessageDigest;

import lombok.SneakyThrows;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

public class ProtocolUtils {

    /**
     * Java-side identifiers for server operations. The string actually sent is not derived from
     * the constant's name; it is picked case by case in commandName. A new constant therefore
     * needs a matching case there, or buildRequest throws UnknownCommandException for it. Do not
     * replace that switch with name() plus a case change, because the wire names mix casing:
     * readShopInfo goes out as "ReadShopInfo", while readCompanyInfo goes out as
     * "readCompanyInfo".
     */
    public enum Command {

        /**
         * The constants are listed in a different order from the switch cases in commandName. To
         * find a constant's wire name, search by constant name rather than by position.
         */
        dataExchangeObject,
        readProductStock,
        echo,
        readMW,
        notifySavedDocument,
        saveDocument,
        readBarcodeFormats,
        readCategories,
        readCurrencies,
        readCustomersByTime,
        readCustomerCardFormats,
        readDiscountLevel,
        readDocNumberFormats,
        readOperators,
        readProfiles,
        readPaymentForms,
        readPricePlanProducts,
        readProductGroups,
        readShopInfo,
        readCompanyInfo,
        readCommentsForPayIn,
        readCommentsForPayOut,
        readCommentsForInvoiceForReceipt,
        readCommentsForReceiptRefund,
        readCommentsForInternalDeliveryCorrection,
        readCommentsForDomesticRelease,
        readUnitNames,
        readVatRates,
        readFormulaPatterns,
        readPos,
        readProductsByTime,
        readProductsByAsort,
        readProductsToDeleteByAsort,
        readRulesDiscountLoyaltySystem,
        readServiceReceiptsOnMarketDb,
        sendDailyFiscalReport,
        sendCorrectionFormula,
        sendDomesticRelease,
        sendExternalRelease,
        sendFormula,
        sendInvoice,
        sendReceiptBill,
        sendReceiptRefund,
        sendReceipt,
        sendShiftClearingDoc,
        sendServiceReceipt,
        signalPosPremiumExportCompleted,
        getInfoAllocateProductGroupOnPos,
        startDbxSessionAsPrinter,
        stopDbxSession,
        sendExternalDelivery,
        sendInternalDelivery,
        sendInternalDeliveryCorrection,
        sendWaste,
        sendInventory,
        sendInternalIssue,
        sendExternalDeliveryCorrection,
        getExternalDeliveryCorrection,
        readPointsRuleLoyaltySystem,
        
        sendCustomer,
        sendProduct,
        
        sendZwrotDoDostawcy,
        sendVignetteDoc,
        sendPrzesuniecieTowarowPrzecenionych,
        sendOperator,
        readCustomerSaleLimitInfo,
        sendFifo,
        sendLotClear,
        sendLotStore,
        sendZamowienieZewnetrzne,
        documentCounterIncAndRead,
        documentCounterRead,
        quantityIsAvailable,
        quantityLock,
        quantityRead,
        quantityRemoveLocked,
        quantityUnlock,
        quantityRemove,
        readAirportData,
        sendReceiptRefundInvoice,
        mmBlockDocumentToEdit,
        sendExceptionTab,
        sendAndReadTime,
        sendStanStacji,
        sendExternalIssue,
        readConfigParamsForPos,
        sendObrotOpakowaniami,
        readWebRulesDiscountLoyaltySystem,
        sendReclamation,
        readCashOutForLatestShift,
        readCurrencyRates,
        getPartieTowaru,
        isAllDocsOneCommentList,
        readCommentForDoc,
        readDataForMelviLix,
        isInventoryLotCleared,
        sendZamowienieWewnetrzne,
        readMMDocParam,
        readImagesForConfig,
        readLotProfiles,
        sendMonitoringTypeDef,
        sendMonitoringOperation,
        sendMonitoringValChange,
        sendPartClearingDoc,
        readConfigParams,
        readReceipt,
        sendPosDbUUID,
        readCustomerAccount,
        rcpEventSend,
        readProductShiftPatterns,
        clPosRegister,
        clPosLoginRequest,
        clPosInitExchangeSession,
        initDbVatRate,
        initDbUnitName,
        initDbCurrency,
        initDbPaymentForm,
        initDbBarcodeFormat,
        initDbProductGroup,
        localParamWrite,
        localParamRead,
        initDbProductGroupTree,
        readReceiptFooter,
        clPosVerifyConnect,
        clPosStartDataExchange,
        readProductsByTimePaczka,
        readCustomersByTimePaczka,
        readMinimarketDok,
        readMinimarketPozDok,
        readWojewodztwa,
        readKraje,
        readCategoryGroups,
        sendInvoiceVAT,
        initDbMelviLix,
        sendEKopiaRaportuFiskalnego,
        readInternalOrderFromCustomer,
        clPosUnRegister,
        deleteEKopieRaportuFiskalnego,
        initDbCustomerCardFormat,
        initDbDiscountLevel,
        initDbRegula,
        readBarcode,
        readConsent,
        readPersonType,
        readConsentStatus,
        readKomplety,
        readArticle,
        findDocuments,
        readDocument,
        zapiszDokument,
        readCustomersByTimeByTypePaczka,
        readMagazyny,
        readDefinicjeKodu,
        readBanks,
        readFakturaDoZwrotu,
        readAllProductStock,
        odczytajDokumenty,
        aktualizujDokument,
        readHeadersDocument,
        checkExistsDocuments,
        readFrazy,
        initDbFrazy,
        insertTekstPozForInvToRecPPrem,
        readCategoriesPaczka,
        sendKorektaWZ,
        sendFakturaKorygujacaVAT,
        writeNotatki,
        readKursEuroWgAsortymentow,
        sendZwrotOdbDoFaktury,
        getLastInvoiceCorrectionIdForInvoice,
        readPowodyKorekt,
        readMiastaPaczka,
        readUlicePaczka,
        sendMiasto,
        sendUlica,
        readStopkaDok,
        readHistoriaKontrahentaByTimePaczka,
        readKsefParams,
        checkIsSendedDocToKsefAndLockDoc,
        readStanyTowarowByTimePaczka,
        readFirstInvIdForInvoiceCorr,
        readIlosciDostawIZwrotow,
        readNotatki,
        readTargetyISprzedaz,
        readInternalOrderIdIssuedByTemplate,
        sendAndReadFrakcjeDRS,
        readListaFormatowEtykiet,
        readFormatEtykiety,
        readOOTandemForInvoiceCorr,
        readProductsBatchStartIds,
        readCustomersBatchStartIds,
        readNaleznosciOdbiorcow,
        readNumDok,
        documentCreateNrDok
    }

    /**
     * Public no-argument constructor. It sets nothing, because the class keeps no instance state
     * and every helper shown is static.
     */
    public ProtocolUtils() {
    }

    /**
     * Returns a string literal, so every call yields the same interned instance with the same
     * value.
     */
    public static String getServiceName() {
        return "StoreChainServer";
    }

    /**
     * Folds every failure into false: a missing "Result" field, a value that cannot be read as
     * boolean, and a null responseMsg (whose NullPointerException the catch-all absorbs). A false
     * result therefore does not tell an explicit false apart from a malformed reply. Use
     * throwServerError to get the server's own error details.
     */
    public static boolean readResultFlag(Struct responseMsg) {
        try {
            return responseMsg.getBoolean("Result");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Creates an empty MapStruct and stores the wire name under "Function". Callers put their
     * parameters into the returned map afterwards. For example, buildRequest(Command.echo) yields
     * a message whose "Function" is "Echo". If commandName throws, the new map is discarded and
     * nothing is returned.
     */
    public static MapStruct buildRequest(Command type) throws UnknownCommandException {
        MapStruct msg = new MapStruct();
        String name = commandName(type);
        msg.putString("Function", name);
        return msg;
    }

    // Throws a ServerException built from the response's "Exception" struct, if it carries a message.
    @SneakyThrows
    public static void throwServerError(Struct responseMsg) {
        // errMsg has three states. Null means the struct has no "Message" field, and then nothing
        // is thrown. An empty string means the field exists but holds null. Any other value is the
        // server's text. The last two both lead to a ServerException.
        String errMsg;
        // Stays null when there is no "Cause" field. That selects the one-argument ServerException
        // constructor further down.
        Table errCauses = null;
        // Only a UdrException raised by these reads is absorbed by the empty handler, so a reply
        // whose error struct cannot be read behaves as if it carried no error. Other runtime
        // exceptions, such as a ClassCastException from the casts, leave the method.
        try {
            // The value stored under "Exception" must be a Struct for this cast to succeed.
            Struct exception = (Struct) responseMsg.getValue2("Exception");
            if (exception.hasField("Message")) {
                errMsg = exception.getString("Message");
                // A present but null message is turned into "" so that the reply still raises an
                // exception, only with empty text.
                if (errMsg == null) {
                    errMsg = "";
                }
            } else {
                errMsg = null;
            }
            // Causes are read even when "Message" is missing. In that case they are simply
            // ignored, because errMsg stays null and nothing is built from them.
            if (exception.hasField("Cause")) {
                errCauses = exception.getTable("Cause");
            }
            // Only a non-null errMsg produces an exception. A reply whose Exception struct has no
            // "Message" field returns normally from this method.
            if (errMsg != null) {
                ServerException exc;
                if (errCauses != null) {
                    Exception cause = null;
                    // Walks the rows from last to first, so each new Exception wraps the one built
                    // before it and row 0 ends up outermost. Example with rows "a", "b", "c": i=2
                    // builds Exception("c"), i=1 builds Exception("b", c), i=0 builds
                    // Exception("a", b), giving ServerException -> "a" -> "b" -> "c". A table with
                    // zero rows leaves cause null.
                    for (int i = errCauses.getCount() - 1; i >= 0; --i) {
                        if (cause != null) {
                            // Each row is cast straight to String and used as the exception's
                            // message, so every row of the "Cause" table must hold text.
                            cause = new Exception((String) errCauses.getRow(i), cause);
                        } else {
                            cause = new Exception((String) errCauses.getRow(i));
                        }
                    }
                    // The message comes from "Message", and the chained causes come from the
                    // "Cause" rows.
                    exc = new ServerException(errMsg, cause);
                } else {
                    exc = new ServerException(errMsg);
                }
                // Thrown from inside the try block. @SneakyThrows lets it leave the method without
                // a throws clause, whatever checked status ServerException has. Callers therefore
                // get no compiler prompt to handle it.
                throw exc;
            }
        } catch (UdrException ex) {
        }
    }

    /**
     * Package-private lookup from a constant to the function name the server expects. Most
     * branches return a freshly allocated String, so callers must compare results with equals,
     * never with ==. A null cmd fails at the switch itself with a NullPointerException before any
     * case is tried.
     */
    static String commandName(Command cmd) throws UnknownCommandException {
        switch (cmd) {
            case dataExchangeObject:
                return new String("DataExchangeObject");
            case readProductStock:
                return new String("ReadProductStock");
            case readAllProductStock:
                return new String("ReadAllProductStock");
            case echo:
                return new String("Echo");
            case readMW:
                return new String("ReadMW");
            case notifySavedDocument:
                return new String("NotifySavedDocument");
            case saveDocument:
                return new String("SaveDocument");
            case readBarcodeFormats:
                return new String("ReadBarcodeFormats");
            case readCategories:
                return new String("ReadCategories");
            case readCurrencies:
                return new String("ReadCurrencies");
            case readCurrencyRates:
                return new String("ReadCurrencyRates");
            case readCustomersBatchStartIds:
                return new String("ReadCustomersBatchStartIds");
            case readCustomersByTime:
                return new String("ReadCustomersByTime");
            case readCustomersByTimeByTypePaczka:
                // Starts with a lowercase letter, unlike its neighbour readCustomersByTimePaczka,
                // which maps to "ReadCustomersByTimePaczka". Keep each spelling exactly as
                // written, because the casing of every entry is chosen individually.
                return new String("readCustomersByTimeByTypePaczka");
            case readCustomersByTimePaczka:
                return new String("ReadCustomersByTimePaczka");
            case readCustomerCardFormats:
                return new String("ReadCustomerCardFormats");
            case readDiscountLevel:
                return new String("ReadDiscountLevel");
            case readDocNumberFormats:
                return new String("ReadDocNumberFormats");
            case readOperators:
                return new String("ReadOperators");
            case readProfiles:
                return new String("ReadProfiles");
            case readPaymentForms:
                return new String("ReadPaymentForms");
            case readPricePlanProducts:
                return new String("ReadPricePlanProducts");
            case readProductGroups:
                return new String("ReadProductGroups");
            case readShopInfo:
                return new String("ReadShopInfo");
            case readCompanyInfo:
                // Lowercase first letter, while readShopInfo just above maps to a capitalised
                // name. The first letter has to be looked up, not assumed.
                return new String("readCompanyInfo");

            case isAllDocsOneCommentList:
                return new String("IsAllDocsOneCommentList");
            case readCommentForDoc:
                return new String("ReadCommentForDoc");
            case readDataForMelviLix:
                return new String("ReadDataForMelviLix");
            case readCommentsForPayIn:
                return new String("ReadCommentsForPayIn");
            case readCommentsForPayOut:
                return new String("ReadCommentsForPayOut");
            case readCommentsForInvoiceForReceipt:
                return new String("ReadCommentsForInvoiceForReceipt");
            case readCommentsForReceiptRefund:
                return new String("ReadCommentsForReceiptRefund");
            case readCommentsForInternalDeliveryCorrection:
                return new String("ReadCommentsForInternalDeliveryCorrection");
            case readCommentsForDomesticRelease:
                return new String("ReadCommentsForDomesticRelease");
            case readUnitNames:
                return new String("ReadUnitNames");
            case readVatRates:
                return new String("ReadVatRates");
            case getInfoAllocateProductGroupOnPos:
                return new String("GetInfoAllocateProductGroupOnPos");
            case readFormulaPatterns:
                return new String("ReadFormulaPatterns");
            case readProductShiftPatterns:
                // Like several later entries, this wire name is the constant name unchanged.
                // Capitalised entries such as "ReadPos" differ from their constants only in the
                // first letter.
                return new String("readProductShiftPatterns");
            case readPos:
                return new String("ReadPos");
            case readProductsBatchStartIds:
                return new String("ReadProductsBatchStartIds");
            case readProductsByTimePaczka:
                return new String("ReadProductsByTimePaczka");
            case readProductsByTime:
                return new String("ReadProductsByTime");
            case readProductsByAsort:
                return new String("ReadProductsByAsort");
            case readProductsToDeleteByAsort:
                return new String("ReadProductsToDeleteByAsort");
            case readRulesDiscountLoyaltySystem:
                return new String("ReadRulesDiscountLoyaltySystem");
            case sendCorrectionFormula:
                return new String("SendCorrectionFormula");
            case sendDailyFiscalReport:
                return new String("SendDailyFiscalReport");
            case sendDomesticRelease:
                // Returns the literal directly rather than a new String. The value equals the
                // other branches' style under equals, but this instance is shared between calls.
                return "SendDomesticRelease";
            case sendExternalRelease:
                return new String("SendExternalRelease");
            case sendFormula:
                return new String("SendFormula");
            case sendInvoice:
                return new String("SendInvoice");
            case sendReceipt:
                return new String("SendReceipt");
            case sendStanStacji:
                return new String("SendStanStacji");
            case sendReceiptBill:
                return new String("SendReceiptBill");
            case sendReceiptRefund:
                return new String("SendReceiptRefund");
            case sendServiceReceipt:
                return new String("SendServiceReceipt");
            case sendShiftClearingDoc:
                return new String("SendShiftClearingDoc");
            case signalPosPremiumExportCompleted:
                return new String("SignalPosPremiumExportCompleted");
            case startDbxSessionAsPrinter:
                return new String("StartDbxSessionAsPrinter");
            case stopDbxSession:
                return new String("StopDbxSession");
            case readServiceReceiptsOnMarketDb:
                return new String("ReadServiceReceiptsOnMarketDb");
            case sendExternalDelivery:
                return new String("SendExternalDelivery");
            case sendInternalDelivery:
                // From here the send entries for deliveries, waste, inventory and issues keep a
                // lowercase first letter. In contrast, sendExternalDelivery just above maps to
                // "SendExternalDelivery".
                return new String("sendInternalDelivery");
            case sendInternalDeliveryCorrection:
                return new String("sendInternalDeliveryCorrection");
            case sendWaste:
                return new String("sendWaste");
            case sendInventory:
                return new String("sendInventory");
            case sendInternalIssue:
                return new String("sendInternalIssue");
            case sendExternalIssue:
                return new String("sendExternalIssue");
            case sendObrotOpakowaniami:
                return new String("sendObrotOpakowaniami");
            case sendReclamation:
                return new String("sendReclamation");
            case sendZamowienieWewnetrzne:
                return new String("sendZamowienieWewnetrzne");
            case sendExternalDeliveryCorrection:
                return new String("sendExternalDeliveryCorrection");
            case getExternalDeliveryCorrection:
                return new String("getExternalDeliveryCorrection");
            case readConfigParamsForPos:
                return new String("ReadConfigParamsForPos");
            case readPointsRuleLoyaltySystem:
                return new String("ReadPointsRuleLoyaltySystem");
            case readWebRulesDiscountLoyaltySystem:
                return new String("readWebRulesDiscountLoyaltySystem");
            case sendCustomer:
                return new String("SendCustomer");
            case sendProduct:
                return new String("SendProduct");
            case readNotatki:
                return new String("ReadNotatki");
            case writeNotatki:
                return new String("WriteNotatki");
            case sendZwrotDoDostawcy:
                return new String("sendZwrotDoDostawcy");
            case sendPrzesuniecieTowarowPrzecenionych:
                return new String("sendPrzesuniecieTowarowPrzecenionych");
            case sendVignetteDoc:
                return new String("SendVignetteDoc");
            case sendOperator:
                return new String("SendOperator");
            case readCustomerSaleLimitInfo:
                return new String("ReadCustomerSaleLimitInfo");
            case sendFifo:
                return new String("SendFifo");
            case sendLotClear:
                return new String("SendLotClear");
            case sendLotStore:
                return new String("SendLotStore");
            case sendZamowienieZewnetrzne:
                return new String("sendZamowienieZewnetrzne");
            case documentCounterIncAndRead:
                return new String("documentCounterIncAndRead");
            case documentCounterRead:
                return new String("documentCounterRead");
            case quantityIsAvailable:
                return new String("quantityIsAvailable");
            case quantityLock:
                return new String("quantityLock");
            case quantityRead:
                return new String("quantityRead");
            case quantityRemove:
                return new String("quantityRemove");
            case quantityRemoveLocked:
                return new String("quantityRemoveLocked");
            case quantityUnlock:
                return new String("quantityUnlock");
            case readAirportData:
                return new String("ReadAirportData");
            case sendReceiptRefundInvoice:
                return new String("SendReceiptRefundInvoice");
            case mmBlockDocumentToEdit:
                // The only entry whose wire name drops part of the constant name:
                // mmBlockDocumentToEdit is sent as "BlockDocumentToEdit", without its "mm" prefix.
                return new String("BlockDocumentToEdit");
            case sendExceptionTab:
                return new String("SendExceptionTab");
            case sendAndReadTime:
                return new String("SendAndReadTime");
            case readCashOutForLatestShift:
                return new String("ReadCashOutForLatestShift");
            case getPartieTowaru:
                return new String("GetPartieTowaru");
            case isInventoryLotCleared:
                return new String("IsInventoryLotCleared");
            case readMMDocParam:
                return new String("readMMDocParam");
            case readImagesForConfig:
                return new String("readImagesForConfig");
            case readLotProfiles:
                return new String("readLotProfiles");
            case readKsefParams:
                return new String("readKsefParams");
            case checkIsSendedDocToKsefAndLockDoc:
                return new String("checkIsSendedDocToKsefAndLockDoc");
            case sendMonitoringTypeDef:
                return new String("sendMonitoringTypeDef");
            case sendMonitoringOperation:
                return new String("sendMonitoringOperation");
            case sendMonitoringValChange:
                return new String("sendMonitoringValChange");
            case sendPartClearingDoc:
                return new String("SendPartClearingDoc");
            case readConfigParams:
                return new String("readConfigParams");
            case readReceipt:
                return new String("readReceipt");
            case findDocuments:
                return new String("findDocuments");
            case readDocument:
                return new String("readDocument");
            case readCustomerAccount:
                return new String("readCustomerAccount");
            case sendPosDbUUID:
                return new String("sendPosDbUUID");
            case rcpEventSend:
                return new String("rcpEventSend");
            case clPosLoginRequest:
                return new String("clPosLoginRequest");
            case clPosRegister:
                return new String("clPosRegister");
            case clPosUnRegister:
                return new String("clPosUnRegister");
            case clPosInitExchangeSession:
                return new String("clPosInitExchangeSession");
            case initDbVatRate:
                return new String("initDbVatRate");
            case initDbUnitName:
                return new String("initDbUnitName");
            case initDbRegula:
                return new String("initDbRegula");
            case initDbCurrency:
                return new String("initDbCurrency");
            case initDbPaymentForm:
                return new String("initDbPaymentForm");
            case initDbBarcodeFormat:
                return new String("initDbBarcodeFormat");
            case initDbProductGroup:
                return new String("initDbProductGroup");
            case localParamWrite:
                return new String("localParamWrite");
            case localParamRead:
                return new String("localParamRead");
            case initDbProductGroupTree:
                return new String("initDbProductGroupTree");
            case readReceiptFooter:
                return new String("readReceiptFooter");
            case clPosVerifyConnect:
                return new String("clPosVerifyConnect");
            case clPosStartDataExchange:
                return new String("clPosStartDataExchange");
            case readMinimarketDok:
                return new String("readMinimarketDok");
            case readInternalOrderFromCustomer:
                return new String("readInternalOrderFromCustomer");
            case readMinimarketPozDok:
                return new String("readMinimarketPozDok");
            case readWojewodztwa:
                return new String("readWojewodztwa");
            case readPowodyKorekt:
                return new String("readPowodyKorekt");
            case readKraje:
                return new String("readKraje");
            case readCategoryGroups:
                return new String("readCategoryGroups");
            case sendInvoiceVAT:
                return new String("sendInvoiceVAT");
            case initDbMelviLix:
                return new String("initDbMelviLix");
            case sendEKopiaRaportuFiskalnego:
                return new String("SendEKopiaRaportuFiskalnego");
            case deleteEKopieRaportuFiskalnego:
                return new String("DeleteEKopieRaportuFiskalnego");
            case initDbCustomerCardFormat:
                return new String("initDbCustomerCardFormat");
            case initDbDiscountLevel:
                return new String("initDbDiscountLevel");
            case readBarcode:
                return new String("readBarcode");
            case readConsent:
                return new String("readConsent");
            case readPersonType:
                return new String("readPersonType");
            case readConsentStatus:
                return new String("readConsentStatus");
            case readKomplety:
                return new String("readKomplety");
            case readArticle:
                return new String("readArticle");
            case zapiszDokument:
                return new String("zapiszDokument");
            case readMagazyny:
                return new String("readMagazyny");
            case readDefinicjeKodu:
                return new String("readDefinicjeKodu");
            case readBanks:
                return new String("readBanks");
            case readFakturaDoZwrotu:
                return new String("readFakturaDoZwrotu");
            case odczytajDokumenty:
                return new String("odczytajDokumenty");
            case aktualizujDokument:
                return new String("aktualizujDokument");
            case readHeadersDocument:
                return new String("readHeadersDocument");
            case checkExistsDocuments:
                return new String("checkExistsDocuments");
            case readFrazy:
                return new String("readFrazy");
            case initDbFrazy:
                return new String("initDbFrazy");
            case insertTekstPozForInvToRecPPrem:
                return new String("insertTekstPozForInvToRecPPrem");
            case readCategoriesPaczka:
                return new String("readCategoriesPaczka");
            case sendKorektaWZ:
                return new String("sendKorektaWZ");
            case sendZwrotOdbDoFaktury:
                return new String("sendZwrotOdbDoFaktury");
            case sendFakturaKorygujacaVAT:
                return new String("sendFakturaKorygujacaVAT");
            case readKursEuroWgAsortymentow:
                return new String("readKursEuroWgAsortymentow");
            case getLastInvoiceCorrectionIdForInvoice:
                return new String("getLastInvoiceCorrectionIdForInvoice");
            case readFirstInvIdForInvoiceCorr:
                return new String("readFirstInvIdForInvoiceCorr");
            case readOOTandemForInvoiceCorr:
                return new String("readOOTandemForInvoiceCorr");
            case readMiastaPaczka:
                // Capitalised, while neighbouring Paczka entries such as readCategoriesPaczka go
                // out in lowercase. Each of these names has to be read off its own case.
                return new String("ReadMiastaPaczka");
            case readUlicePaczka:
                return new String("ReadUlicePaczka");
            case sendMiasto:
                return new String("SendMiasto");
            case sendUlica:
                return new String("SendUlica");
            case readStopkaDok:
                return new String("readStopkaDok");
            case readHistoriaKontrahentaByTimePaczka:
                return new String("readHistoriaKontrahentaByTimePaczka");
            case readStanyTowarowByTimePaczka:
                return new String("readStanyTowarowByTimePaczka");
            case readIlosciDostawIZwrotow:
                return new String("readIlosciDostawIZwrotow");
            case readTargetyISprzedaz:
                return new String("readTargetyISprzedaz");
            case readInternalOrderIdIssuedByTemplate:
                return new String("readInternalOrderIdIssuedByTemplate");
            case sendAndReadFrakcjeDRS:
                return new String("sendAndReadFrakcjeDRS");
            case readListaFormatowEtykiet:
                return new String("readListaFormatowEtykiet");
            case readFormatEtykiety:
                return new String("readFormatEtykiety");
            case readNaleznosciOdbiorcow:
                return new String("readNaleznosciOdbiorcow");
            case readNumDok:
                return new String("readNumDok");
            case documentCreateNrDok:
                return new String("documentCreateNrDok");

            default:
                // Every constant currently declared in Command has a case above. This branch is
                // reached only by a constant added to the enum without a matching case, and it
                // then surfaces through buildRequest as UnknownCommandException.
                throw new UnknownCommandException("Nieprawidłowy typ rozkazu");
        }
    }

    @SneakyThrows
    public static String md5Salted(String parsedPass, String saltStr) {
        // The salt goes first. Swapping the order gives a different digest, so any stored hashes
        // depend on this exact concatenation. A null salt or password is concatenated as the four
        // letters "null" rather than failing.
        String input = saltStr + parsedPass;
        MessageDigest mdAlgorithm = MessageDigest.getInstance("md5"); //MD2/MD5/SHA1
        // Encodes as UTF-8 so non-ASCII characters become their multi-byte sequences. Another
        // charset would produce a different digest for the same input.
        byte[] digest = mdAlgorithm.digest(input.getBytes("UTF-8"));

        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < digest.length; i++) {
            // Java bytes are signed, from -128 to 127. Without this adjustment, %02x on a negative
            // int would print eight hex digits, for example "ffffffff" for -1.
            int byteValue = digest[i];
            if (byteValue < 0) {
                // Shifts a negative byte into the range 128 to 255. For example, -1 becomes 255
                // and prints "ff", and -16 becomes 240 and prints "f0".
                byteValue += 256;
            }
            // Pads each byte to two lowercase hex digits, so 10 becomes "0a" rather than "a". The
            // 16-byte MD5 digest always yields a 32-character string.
            hexString.append(String.format("%02x", byteValue));
        }
        return hexString.toString();
    }
}
