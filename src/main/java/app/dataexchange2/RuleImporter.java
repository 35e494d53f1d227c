/*
 * Converts one incoming rule record into a PointsRule ready to be stored, and returns null for
 * rules that should not be created at all. buildRule reads the header fields and decides whether
 * the rule counts as expired. For active rules it then resolves the excluded and released
 * assortments, the products and the product codes against the local database. Lookups that fail
 * are either logged and skipped or abort the import by throwing, and the outcome is attached to
 * the rule as an ImportRecord. The private helpers only check codes, write log messages or throw.
 */
package app.dataexchange2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import app.catalog.PointsRuleProductCode;
import app.catalog.Product;
import app.catalog.ProductGroup;

import app.db.DatabaseException;
import app.db.result.ArrayTable;
import app.db.result.Struct;
import app.db.result.Table;

import app.coupon.api.Coupon;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.loyalty.AbstractRule;
import app.loyalty.ImportRecord;
import app.loyalty.RuleFlag;
import app.loyalty.RuleLimits;
import app.ui.AppContext;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;

import fiscal3.FiscalChecks;
import fiscal3.RuleMapper;

import io.printer.connection.AppLogger;

import lombok.SneakyThrows;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Has only static methods and no state; all database access goes through the shared TAppAndroPos
 * instance.
 */
public class RuleImporter {

    /**
     * Returns null when the rule is unknown locally and is either inactive or already past its end
     * date. Otherwise it returns a filled rule whose parent ImportRecord carries the status and
     * any missing names. fromResponse selects both the field layout and the source type, and that
     * choice changes how assortments and products are looked up. Can throw DatabaseException from
     * the throw helpers when a referenced item is missing and the operation allows no partial
     * import.
     */
    public static PointsRule buildRule(Struct structIn, AppLogger aLogger, boolean fromResponse) {
        // -1 marks a rule with no stored counterpart; it is replaced only when the lookup by
        // external id finds one.
        Integer ruleId = -1;
        Struct struct = null;
        PointsRule existingRule = null;
        PointsRule rule = new PointsRule();

        AbstractRule.SourceType sourceType = AbstractRule.SourceType.DATA_EXCHANGE;
        String externalId = null;
        // Read from structIn and not from the mapped struct, so the type always comes from the raw
        // input, even when RuleMapper rewrites the other fields.
        int type = structIn.getInteger("Typ");
        
        if (fromResponse) {
            // In this branch sourceType stays DATA_EXCHANGE and the external id is used
            // unprefixed.
            struct = RuleMapper.toRule(structIn);
            externalId = struct.getString("RuleExtId");
        } else {
            struct = structIn;
            // The "P" prefix keeps these ids in a namespace separate from DATA_EXCHANGE ids, so
            // the lookup below finds only rules stored through this same path.
            externalId = "P" + structIn.getString("RuleExtId");
            sourceType = AbstractRule.SourceType.PCLOYALTY_ONLINE;
        }

        existingRule = TAppAndroPos.getInstance().getDatabase().findPointsRuleByExternalId(externalId);
        if (existingRule != null) {
            ruleId = existingRule.getRuleId();
        }

        String ruleExternalId = new String(externalId); // zachowanie oryginalnego identyfikatora

        // IsActive must be present: comparing the Integer with 0 unboxes it, so a null value
        // throws NullPointerException.
        Integer isActive = struct.getInteger("IsActive");
        if (ruleId == -1 && isActive == 0) {
            // nie zapisywac reguly w bazie jesli nieaktywna i nieznana systemowi
            return null;
        }

        CalendarDate date2 = null;
        if (struct.getDate("Date2") != null) {
            date2 = DateUtils.fromDate(struct.getDate("Date2"));
            // For type 10 the end date is moved to 23:59:59, so the rule stays valid through the
            // whole last day and not only until its stored time.
            if (type == 10) {
                date2.setTimeOfDay(23, 59, 59);
            }
        }

        // Only new rules are dropped for a past end date; a rule that is already stored still gets
        // updated, so its local copy reflects the expiry.
        if (ruleId == -1 && date2 != null) {
            CalendarDate currDate = DateUtils.now();
            if (date2.compareTo(currDate) < 0) {
                return null;
            }
        }

        rule.setName(struct.getString("Name"));
        rule.setActive(isActive == 1);
        rule.setType(type);

        if (struct.getDate("Date1") != null) {
            rule.setDate1(DateUtils.fromDate(struct.getDate("Date1")));
        }
        rule.setDate2(date2);

        if (struct.getBigDecimal("Number1") != null) {
            rule.setNumber1(Amounts.fromDecimal(struct.getBigDecimal("Number1")));
        }
        if (struct.getBigDecimal("Number2") != null) {
            rule.setNumber2(Amounts.fromDecimal(struct.getBigDecimal("Number2")));
        }
        if (struct.getBigDecimal("Number3") != null) {
            rule.setNumber3(Amounts.fromDecimal(struct.getBigDecimal("Number3")));
        }
        if (struct.getBigDecimal("Number4") != null) {
            rule.setNumber4(Amounts.fromDecimal(struct.getBigDecimal("Number4")));
        }
        if (struct.getBigDecimal("Number5") != null) {
            rule.setNumber5(Amounts.fromDecimal(struct.getBigDecimal("Number5")));
        }
        rule.setInt1(struct.getInteger("Int1"));
        rule.setInt2(struct.getInteger("Int2"));
        rule.setInt3(struct.getInteger("Int3"));
        rule.setInt4(struct.getInteger("Int4"));
        // Int5 always takes the DATA_EXCHANGE channel code, whichever branch set sourceType above.
        rule.setInt5(AbstractRule.channelCode(AbstractRule.SourceType.DATA_EXCHANGE));
        rule.setExternalId(ruleExternalId);
        if (struct.getDate("LastUpdate") != null) {
            rule.setLastUpdate(DateUtils.fromDate(struct.getDate("LastUpdate")));
        }

        if (struct.getInteger("Branch") != null) {
            rule.setBranch(struct.getInteger("Branch"));
        }
        rule.setPriority(struct.getInteger("Priority"));
        rule.setCardType(struct.getInteger("CardType"));
        rule.setStr1(struct.getString("Str1"));
        rule.setStr2(struct.getString("Str2"));

        // Keeping the stored id and creation date lets the save overwrite the existing row and not
        // insert a duplicate.
        if (existingRule != null) {
            rule.setRuleId(ruleId);
            rule.setCreation(existingRule.getCreation());
        }

        // nieaktywna lub data konca starsza niz dzien przed dniem dzisiejszym
        boolean expired = false;
        // Any IsActive value other than 0 counts here as active, while only 1 enables the
        // parameter import below. A value such as 2 therefore gives a rule that is neither expired
        // nor given conditions, rewards or ranges.
        if (isActive != 0) {
            if (date2 != null) {
                CalendarDate currDate = DateUtils.now();
                // addDays acts on the value returned by DateUtils.copyOf and not on the object
                // already passed to setDate2. The expiry check therefore adds one day of grace: an
                // end of 23:59:59 on day D becomes 23:59:59 on D+1, and only a current time after
                // that counts as expired.
                date2 = DateUtils.copyOf(date2);
                date2.addDays(1);
                if (currDate.compareTo(date2) > 0) {
                    expired = true;
                }
            }
        } else {
            expired = true;
        }

        // import ograniczen reguly
        ArrayList<RuleFlag> includedFlag = new ArrayList<RuleFlag>();
        ArrayList<RuleFlag> excludedflag = new ArrayList<RuleFlag>();

        ArrayList<String> missingAssortments = new ArrayList<String>();
        ArrayList<String> missingProducts = new ArrayList<String>();

        ArrayList<PointsRuleParam> ranges = new ArrayList<PointsRuleParam>();
        ArrayList<PointsRuleProduct> conditions = new ArrayList<PointsRuleProduct>();
        ArrayList<PointsRuleProductCode> rewards = new ArrayList<PointsRuleProductCode>();

        // import pozostalych parametrow requla
        if (isActive == 1) {
            // Params must exist when the rule is active; getCount is called on it with no null
            // check.
            Table params = struct.getTable("Params");
            Boolean singleTransaction = null;
            Boolean proportionalToValue = null;

            for (int j = 0; j < params.getCount(); ++j) {
                Struct param = (Struct) params.getRow(j);

                // Znaczenie and Param1 are compared as ints, so a row missing either of them
                // throws NullPointerException at the comparisons below.
                Integer znaczenie = param.getInteger("Znaczenie");
                Integer p1 = param.getInteger("Param1");
                String p2 = param.getString("Param2");

                //inne: proporcjonalnie do wartości i na transakcję
                if (znaczenie == 11) {
                    // Only the last row with Znaczenie 11 or 12 sets each flag. When no row has
                    // it, the flag stays null and that null is what FiscalChecks receives.
                    proportionalToValue = new Boolean(p1 == 1);
                } else if (znaczenie == 12) {
                    singleTransaction = new Boolean(p1 == 1);
                }

                // Codes 70 and 71 add a RuleFlag limit only when Param2 is non-empty. The row is
                // still copied into ranges like every other parameter.
                if (znaczenie == 70 || znaczenie == 71) {
                    if (p2 != null && p2.length() > 0) {
                        includedFlag.add(new RuleFlag(p2));
                    }
                }

                PointsRuleParam param2 = new PointsRuleParam();
                param2.setParamType(znaczenie);
                param2.setParam1(p1);
                param2.setParam2(p2);
                ranges.add(param2);
            }

            // When true, missing assortments and products are logged and skipped, and the import
            // is marked incomplete. When false, the first missing item aborts the import through a
            // throw helper. Expired rules always take the lenient path, so stale rules never block
            // an import.
            boolean unknwonOperation;
            if (expired) {
                unknwonOperation = true;
            } else {
                unknwonOperation = FiscalChecks.isSupportedOperation(type, proportionalToValue, singleTransaction);
            }

            // Only entries that resolve to local product groups become exclusion ranges;
            // unresolved ones are only reported.
            if (struct.hasField("ExcludedAsort") && struct.getTable("ExcludedAsort").getCount() > 0) {
                Table asortyment = struct.getTable("ExcludedAsort");
                Table asorymentExternalId = new ArrayTable(Struct.FieldType.STRUCT);
                List<ProductGroup> productGroup;

                List<String> asortymentExternalIdList = new ArrayList<String>();
                List<String> logAsortyments = new ArrayList<String>();

                // DATA_EXCHANGE records point to groups by numeric external id, and the other
                // source by group name. Both go through a set, so duplicate rows trigger one
                // lookup and at most one report.
                if (sourceType == AbstractRule.SourceType.DATA_EXCHANGE) {
                    Set<String> asortExternalIdSet = new HashSet<String>();
                    for (int j = 0; j < asortyment.getCount(); ++j) {
                        Struct param = (Struct) asortyment.getRow(j);
                        // intValue drops any fraction, so an id sent as 12.0 becomes "12" and
                        // matches the stored external id text.
                        String externalIdAsort = String.valueOf(param.getBigDecimal("ExternalAsId").intValue());
                        asortExternalIdSet.add(externalIdAsort);
                    }

                    productGroup = TAppAndroPos.getInstance().getDatabase()
                            .getProductGroupsByExternalIds(new ArrayList<String>(asortExternalIdSet));

                    Set<String> groupExternalIdSet = new HashSet<String>();
                    for (ProductGroup grp : productGroup) {
                        groupExternalIdSet.add(grp.getExternalId());
                    }

                    // Any requested id missing from the returned groups is unresolved; comparing
                    // sets does not depend on the order the database returns.
                    for (String item : asortExternalIdSet) {
                        if (!groupExternalIdSet.contains(item)) {
                            logAsortyments.add(item);
                        }
                    }
                } else {
                    Set<String> asortymentSet = new HashSet<String>();
                    for (int j = 0; j < asortyment.getCount(); ++j) {
                        Struct param = (Struct) asortyment.getRow(j);
                        String asortName = param.getString("Nazwa");
                        asortymentSet.add(asortName);
                    }

                    productGroup = TAppAndroPos.getInstance().getDatabase()
                            .getProductGroupsByNames(new ArrayList<String>(asortymentSet));

                    Set<String> groupNameSet = new HashSet<String>();
                    for (ProductGroup grp : productGroup) {
                        groupNameSet.add(grp.getName());
                    }

                    for (String item : asortymentSet) {
                        if (!groupNameSet.contains(item)) {
                            logAsortyments.add(item);
                        }
                    }
                }

                // In the lenient case each unresolved group is logged with the expiry flag, so the
                // message can say whether the next import will retry it.
                if (logAsortyments.size() > 0) {
                    if (unknwonOperation) {
                        for (String asort : logAsortyments) {
                            logMissingAssortment(aLogger, externalId, asort, expired);
                            missingAssortments.add(asort);
                        }
                    } else {
                        // The helper always throws, so the range loop below is not reached for
                        // this rule.
                        throwMissingAssortment(aLogger, externalId, false);
                    }
                }

                // Group ids from the local database, not the incoming external ids, are stored,
                // with Param2 empty and type 0 meaning exclusion.
                for (ProductGroup grp : productGroup) {
                    PointsRuleParam param2 = new PointsRuleParam();

                    param2.setParamType(0); // exclude
                    param2.setParam1(grp.getGroupId());
                    param2.setParam2("");
                    ranges.add(param2);
                }
            }

            // Same resolution as for ExcludedAsort, but the resulting ranges get type 1, marking
            // released assortments.
            if (struct.hasField("ReleaseAsort") && struct.getTable("ReleaseAsort").getCount() > 0) {
                Table asortyments = struct.getTable("ReleaseAsort");
                Table asorymentExternalId = new ArrayTable(Struct.FieldType.STRUCT);
                List<ProductGroup> productGroups;

                List<String> asortymentExternalIdList = new ArrayList<String>();
                List<String> logAsortyments = new ArrayList<String>();

                if (sourceType == AbstractRule.SourceType.DATA_EXCHANGE) {
                    Set<String> asortExternalIdSet = new HashSet<String>();
                    List<String> externalIdList = new ArrayList<String>();
                    for (int j = 0; j < asortyments.getCount(); ++j) {
                        Struct param = (Struct) asortyments.getRow(j);
                        // Fractions are dropped as in the excluded branch, so both branches build
                        // matching keys.
                        String externalIdAsort = String.valueOf(param.getBigDecimal("ExternalAsId").intValue());
                        asortExternalIdSet.add(externalIdAsort);
                    }

                    productGroups = TAppAndroPos.getInstance().getDatabase()
                            .getProductGroupsByExternalIds(new ArrayList<String>(asortExternalIdSet));

                    Set<String> groupExternalIdSet = new HashSet<String>();
                    for (ProductGroup grp : productGroups) {
                        groupExternalIdSet.add(grp.getExternalId());
                    }

                    for (String item : asortExternalIdSet) {
                        if (!groupExternalIdSet.contains(item)) {
                            logAsortyments.add(item);
                        }
                    }
                } else {
                    Set<String> asortymentSet = new HashSet<String>();
                    for (int j = 0; j < asortyments.getCount(); ++j) {
                        Struct param = (Struct) asortyments.getRow(j);
                        String asortName = param.getString("Nazwa");
                        asortymentSet.add(asortName);
                    }

                    productGroups = TAppAndroPos.getInstance().getDatabase()
                            .getProductGroupsByNames(new ArrayList<String>(asortymentSet));

                    Set<String> groupNameSet = new HashSet<String>();
                    for (ProductGroup grp : productGroups) {
                        groupNameSet.add(grp.getName());
                    }

                    for (String item : asortymentSet) {
                        if (!groupNameSet.contains(item)) {
                            logAsortyments.add(item);
                        }
                    }
                }

                // Lenient logging and strict aborting follow the same rule as for excluded
                // assortments.
                if (logAsortyments.size() > 0) {
                    if (unknwonOperation) {
                        for (String asort : logAsortyments) {
                            logMissingAssortment(aLogger, externalId, asort, expired);
                            missingAssortments.add(asort);
                        }
                    } else {
                        throwMissingAssortment(aLogger, externalId, false);
                    }
                }

                for (ProductGroup grp : productGroups) {
                    PointsRuleParam param2 = new PointsRuleParam();

                    param2.setParamType(1); // release
                    param2.setParam1(grp.getGroupId());
                    param2.setParam2("");
                    ranges.add(param2);
                }
            }
            
            // sourceType is only ever DATA_EXCHANGE or PCLOYALTY_ONLINE in this method, so this
            // starts true. Only the special code check below can turn it off.
            boolean checkProducts = sourceType == AbstractRule.SourceType.DATA_EXCHANGE
                    || sourceType == AbstractRule.SourceType.PCLOYALTY_ONLINE;

            boolean containsProductCodes = false;
            // A failure while probing RegulaKodProducts is logged and leaves containsProductCodes
            // false, so the import goes on without that table.
            try {
                if (struct.hasField("RegulaKodProducts") && struct.getTable("RegulaKodProducts") != null
                        && struct.getTable("RegulaKodProducts").getCount() > 0) {
                    containsProductCodes = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (AppContext.getLogger() != null) {
                    AppContext.getLogger().log(Level.WARNING, e.getMessage());
                }
            }

            // Product codes are imported when the source is LOYALTY_POINT or when the record
            // carries its own code table.
            boolean checkCodes = sourceType == AbstractRule.SourceType.LOYALTY_POINT || containsProductCodes;

            // Special code operations use only the raw codes: the product lookups are skipped, and
            // the codes are taken from Products unless RegulaKodProducts has rows.
            if (FiscalChecks.isSpecialCodeOperation(type)) {
                checkCodes = true;
                checkProducts = false;
            }

            if (checkProducts) {
                Table products = struct.getTable("Products");
                for (int j = 0; j < products.getCount(); ++j) {
                    Struct param = (Struct) products.getRow(j);

                    Product product = null;
                    // DATA_EXCHANGE rows identify the product by TowId, looked up through
                    // findOneByName with its text form. The other source identifies it by barcode
                    // through buildSearchQuery.
                    if (sourceType == AbstractRule.SourceType.DATA_EXCHANGE) {
                        Integer towId = param.getInteger("TowId");
                        product = TAppAndroPos.getInstance().getDatabase().findOneByName(String.valueOf(towId));
                        if (unknwonOperation) {
                            if (product == null) {
                                String kod = param.getString("Kod"); // barcode towaru
                                // The log names the TowId, while missingProducts gets the row's
                                // Kod barcode, so the ImportRecord lists codes and not ids.
                                logMissingGoodsItem(aLogger, externalId, String.valueOf(towId), expired);
                                missingProducts.add(kod);
                                continue;
                            }
                        } else {
                            // Throws only when product is null. When it returns, product is set
                            // and the condition below is built from it.
                            throwMissingGoodsById(aLogger, externalId, towId, product);
                        }
                    } else {
                        String kod = param.getString("Kod");
                        try {
                            product = TAppAndroPos.getInstance().getDatabase().buildSearchQuery(kod, true);
                        } catch (Exception e) {
                            product = null;
                        }
                        if (unknwonOperation) {
                            if (product == null) {
                                logMissingGoodsItem(aLogger, externalId, kod, expired);
                                missingProducts.add(kod);
                                continue;
                            }
                        } else {
                            throwMissingGoodsByCode(aLogger, externalId, kod, product);
                        }
                    }

                    // import towarow z reguły do zbioru towarow
                    PointsRuleProduct pointsRuleProduct = new PointsRuleProduct();
                    // product is non-null here: in lenient mode a null was skipped by continue,
                    // and in strict mode the helper would have thrown.
                    pointsRuleProduct.setProductId(product.getProductId());
                    pointsRuleProduct.setType(param.getInteger("Znaczenie"));
                    pointsRuleProduct.setParam1(param.getInteger("Parametr"));

                    if (param.getBigDecimal("Cena") != null) {
                        pointsRuleProduct.setPrice(Amounts.fromDecimal(param.getBigDecimal("Cena")));
                    }

                    if (param.getBigDecimal("Ilosc") != null) {
                        pointsRuleProduct.setQuantity(Amounts.fromDecimal(param.getBigDecimal("Ilosc")));
                    }

                    conditions.add(pointsRuleProduct);
                }
            }

            // Checking codes and checking products do not exclude each other. With both on, the
            // same incoming rows can give product conditions and code rewards.
            if (checkCodes) {
                Table products = struct.getTable("Products");
                if (containsProductCodes) {
                    products = struct.getTable("RegulaKodProducts");
                }

                // kody towarow
                for (int j = 0; j < products.getCount(); ++j) {
                    Struct param = (Struct) products.getRow(j);

                    PointsRuleProductCode pointsRuleProductCode = new PointsRuleProductCode();
                    // Codes are copied as given, with no lookup, so an unknown code here does not
                    // mark the import incomplete; only allProductCodesKnown can do that.
                    pointsRuleProductCode.setCode(param.getString("Kod"));
                    pointsRuleProductCode.setType(param.getInteger("Znaczenie"));

                    if (param.getBigDecimal("Ilosc") != null) {
                        pointsRuleProductCode.setQuantity(Amounts.fromDecimal(param.getBigDecimal("Ilosc")));
                    }

                    if (param.getBigDecimal("Cena") != null) {
                        pointsRuleProductCode.setPrice(Amounts.fromDecimal(param.getBigDecimal("Cena")));
                    }

                    if (param.getInteger("Parametr") != null) {
                        pointsRuleProductCode.setParam1(param.getInteger("Parametr"));
                    }

                    rewards.add(pointsRuleProductCode);
                }
            }
            // These setters run only for rules with IsActive equal to 1. Other rules are returned
            // without conditions, rewards or ranges being set.
            rule.setConditions(conditions);
            rule.setRewards(rewards);
            rule.setRanges(ranges);
        }

        boolean importSucceffly = true;
        // One unresolved product or assortment is enough to mark the import incomplete.
        if (missingProducts.size() > 0 || missingAssortments.size() > 0) {
            importSucceffly = false;
        }

        // This extra check runs only when nothing is missing yet and the record itself reports a
        // product code list.
        if (importSucceffly && struct.hasField("isProductCodeListExist") && struct.getBoolean("isProductCodeListExist")) {
            importSucceffly = allProductCodesKnown(struct);
        }

        RuleLimits limits = new RuleLimits(includedFlag, excludedflag);
        ImportRecord importRecord = null;
        if (!importSucceffly) {
            // Expired rules are recorded without writing their external id, so the next import
            // does not try again. Current rules keep it, so a later import can finish them, as the
            // log messages state.
            Coupon.ImportStatus importStatus = expired
                    ? Coupon.ImportStatus.InCompleted_NoWriteExternalId
                    : Coupon.ImportStatus.InCompleted_WriteExternalId;

            // The incomplete record also carries the missing product codes and assortment keys for
            // reporting.
            importRecord = new ImportRecord(rule.getRuleId(), type, externalId, importStatus, rule.getName(), limits,
                    missingProducts, missingAssortments);
        } else {
            importRecord = new ImportRecord(rule.getRuleId(), type, externalId, Coupon.ImportStatus.Completed,
                    rule.getName(), limits);
        }

        // The record travels with the rule as its parent, so whoever saves the rule also gets the
        // import status and limits.
        rule.setParent(importRecord);

        return rule;
    }

    /**
     * Returns true when there is no struct or no code table, and also when the table is empty. The
     * rows are checked in order, and the first barcode with zero matching products returns false
     * right away.
     */
    private static boolean allProductCodesKnown(Struct struct) {
        if (struct != null && struct.hasField("RegulaKodProducts") && struct.getTable("RegulaKodProducts") != null) {
            Table products = struct.getTable("RegulaKodProducts");
            for (int j = 0; j < products.getCount(); ++j) {
                Struct param = (Struct) products.getRow(j);
                // This reads the lowercase "kod" field, while the other code loops read "Kod".
                Filter filter = ProductFilter.ofBarcode(param.getString("kod"));
                if (TAppAndroPos.getInstance().getDatabase().countQuery(filter) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reports an assortment that was skipped while the rule itself is kept. The closing sentence
     * depends on expired, telling whether the next import will retry this assortment.
     */
    private static void logMissingAssortment(AppLogger aLogger, String externalId, String asort, boolean expired) {
        String message = "Nie zaimportowano asortymentu przypisanego do reguły o identyfikatorze zewnętrznym " +
                "[" + externalId + "], " +
                "ponieważ w bazie lokalnej nie istnieje asortyment o nazwie " +
                "[" + asort + "], " +
                "który jest powiązany z regułą. Reguła będzie działała bez tego asortymentu. " +
                (expired
                        ? "Upłynął termin ważności reguły lub reguła jest nieaktywna dlatego przy kolejnym imporcie " +
                        "nie nastąpi próba zapisania tego asortymentu."
                        : "Przy kolejnym imporcie nastąpi próba zapisania tego asortymentu. ");
        // Logged at SEVERE even though the import goes on.
        aLogger.log(Level.SEVERE, message);
    }

    /**
     * Works like logMissingAssortment for a product row. goods holds whichever key the caller
     * used: a TowId or a barcode.
     */
    private static void logMissingGoodsItem(AppLogger aLogger, String externalId, String goods, boolean expired) {
        String message = "Nie zaimportowano pozycji towaru przypisanej do reguły o identyfikatorze zewnętrznym "
                + "[" + externalId + "], "
                + "ponieważ w bazie lokalnej nie istnieje towar o identyfikatorze zewnętrznym " + "[" + goods + "], "
                + "który jest powiązany z regułą. Reguła będzie działała bez tej pozycji. "
                + (expired ? "Upłynął termin ważności reguły lub reguła jest nieaktywna dlatego przy kolejnym imporcie "
                + "nie nastąpi próba zapisania tej pozycji." : "Przy kolejnym imporcie nastąpi próba zapisania tej pozycji.");

        aLogger.log(Level.SEVERE, message);
    }

    @SneakyThrows
    private static void throwMissingAssortment(AppLogger aLogger, String externalId, boolean expired) {
        // Both callers pass false, so the triggering-assortment phrase is left out of their
        // messages.
        String message = "Nie zaimportowano reguły o identyfikatorze zewnętrznym "
                + "[" + externalId + "], "
                + "ponieważ w bazie lokalnej nie istnieje jeden z asortymentów "
                + (expired ? " wyzwalających  " : "") + " ,który jest powiązany z regułą. "
                + "Import reguł został wstrzymany.";
        aLogger.log(Level.SEVERE, message);

        // Always throws after logging, so the caller never gets control back.
        throw new DatabaseException(message);
    }

    /**
     * Throws only when product is null; a found product returns silently. That lets the caller
     * invoke it without a null check of its own.
     */
    @SneakyThrows
    private static void throwMissingGoodsById(AppLogger aLogger, String externalId, Integer goods,
                                              Product product) {
        if (product == null) {
            String message = "Nie zaimportowano reguły o identyfikatorze zewnętrznym "
                    + "[" + externalId + "], "
                    + "ponieważ w bazie lokalnej nie istnieje towar o identyfikatorze zewnętrznym " + "[" + goods + "], "
                    + "który jest powiązany z regułą. "
                    + "Import reguł został wstrzymany.";
            aLogger.log(Level.SEVERE, message);

            // Thrown after logging, so the message is recorded even if a caller catches the
            // exception.
            throw new DatabaseException(message);
        }
    }

    /**
     * Same contract as throwMissingGoodsById, but it names the missing product by its barcode.
     */
    @SneakyThrows
    private static void throwMissingGoodsByCode(AppLogger aLogger, String externalId, String kod,
                                                Product product) {
        if (product == null) {
            String message = "Nie zaimportowano reguły o identyfikatorze zewnętrznym "
                    + "[" + externalId + "], "
                    + "ponieważ w bazie lokalnej nie istnieje towar o kodzie kreskowym zewnętrznym " + "[" + kod + "], "
                    + "który jest powiązany z regułą. "
                    + "Import reguł został wstrzymany.";
            aLogger.log(Level.SEVERE, message);

            // Aborts the import of this rule; nothing built so far is returned to the caller.
            throw new DatabaseException(message);
        }
    }


}
