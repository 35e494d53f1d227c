package fiscal.printer2;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.StructDumper;
import app.db.result.Table;
import app.db.result.UdrException;
import app.pricing.DiscountSetting;
import app.rules.OrderType;
import app.tlv.CardPaymentData;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.codes.CodeHolder;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import document.display.DisplayData;
import fiscal.settings.FiscalSettings;
import item.TransportOrder;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import lombok.SneakyThrows;
import app.db.PosDatabase;
import rows.RowView;
import tax.TaxSummary;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static decimal.Amounts.ZERO;
import static decimal.Amounts.fromDecimal;

/**
 * Has no fields and no instance methods; every member is static and works only on what it is
 * given, so the methods can be called in any order.
 */
class FiscalDataMapper {

    /**
     * Reads one payment-totals row written by packPaymentTotal into a new SaleSummary, in the same
     * field order the packer uses. Unlike the lazy views elsewhere here, every value is read now,
     * so a single unreadable field aborts the whole row instead of defaulting; the
     * RuntimeException is rewrapped as UdrException, which parsePaymentTotalsList passes straight
     * on to its caller.
     */
    private static FiscalPrinter.SaleItem parsePaymentTotals(Struct source) throws UdrException {
        SaleSummary info = new SaleSummary();

        try {
            info.setCurrencyCode(source.getString("CurrencyCode"));
            info.setCurrencyRate(source.getBigDecimal("CurrencyRate"));
            info.setDefaultCurrency(source.getBoolean("IsDefaultCurrency"));
            info.setCash(source.getBigDecimal("Cash"));
            info.setCashInCurrency(source.getBigDecimal("CashInCurrency"));
            info.setMoneyTransfer(source.getBigDecimal("MoneyTransfer"));
            info.setMoneyTransferInCurrency(source.getBigDecimal("MoneyTransferInCurrency"));
            info.setCard(source.getBigDecimal("Card"));
            info.setCardInCurrency(source.getBigDecimal("CardInCurrency"));
            // CardDescription is a nested table of Name, Value and ValueInCurrency rows, turned
            // into NamedAmount objects by parsePaymentDescriptions; a RuntimeException raised
            // inside it lands in the same handler below. packPaymentTotal fills this key from
            // getCards().
            info.setCardDescription(parsePaymentDescriptions(source.getTable("CardDescription")));
            info.setCardCode(source.getString("CardCode"));
            info.setCheck(source.getBigDecimal("Check"));
            info.setCheckInCurrency(source.getBigDecimal("CheckInCurrency"));
            info.setCheckNumber(source.getString("CheckNumber"));
            info.setCredit(source.getBigDecimal("Credit"));
            info.setCreditInCurrency(source.getBigDecimal("CreditInCurrency"));
            info.setCreditCardCode(source.getString("CreditCardCode"));
            info.setCoupon(source.getBigDecimal("Coupon"));
            info.setCouponInCurrency(source.getBigDecimal("CouponInCurrency"));
            // CouponDescription uses the same nested-table layout as CardDescription and is filled
            // on the packing side from getCoupons().
            info.setCouponDescription(parsePaymentDescriptions(source.getTable("CouponDescription")));
            info.setResidual(source.getBigDecimal("Residual"));
            info.setResidualInCurrency(source.getBigDecimal("ResidualInCurrency"));
            info.setTotal(source.getBigDecimal("Total"));
            info.setTotalInCurrency(source.getBigDecimal("TotalInCurrency"));
            info.setChange(source.getBigDecimal("Change"));
            info.setChangeInCurrency(source.getBigDecimal("ChangeInCurrency"));
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught here; the caught exception is kept as cause and its
            // message reused, so the caller still sees the text of the failed read.
            throw new UdrException(ex.getMessage(), ex);
        }

        return info;
    }

    /**
     * Turns receipt text lines into a table with one row per line, in array order, holding the
     * text under Info and the line type as the integer from TextReceiptLine.codeOf. unpackCommands
     * reads the same two keys back; an empty array yields an empty table, and a null element fails
     * on its getValue call.
     */
    static Table packCommands(FiscalPrinter.AdditionalInfo[] lines) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < lines.length; i++) {
            MapStruct struct = new MapStruct();

            struct.putString("Info", lines[i].getValue());
            struct.putInteger("Type", TextReceiptLine.codeOf(lines[i].getType()));
            table.add(struct);
        }

        return table;
    }

    /**
     * Builds a ReportItemView over one row in the layout packReceiptItem writes, reading each
     * field only when its getter is called. The pairings are not by name: getVatRate reads Price,
     * getText reads UnitName, getCounter reads DiscountType and DiscountValue, and getTaxGroup
     * reads the three VatRate keys, each matching the getter packReceiptItem stores under that
     * key.
     */
    private static ReportItemView parseReceiptItem(final Struct source) {
        return new ReportItemView() {
            @Override
            public FiscalPrinter.Discount getCounter() {
                // A new Discount view is created on every getCounter call; all of them read the
                // same row, so repeated calls agree as long as the struct is not changed in
                // between.
                return new FiscalPrinter.Discount() {
                    @Override
                    public FiscalPrinter.DiscountType getType() {
                        try {
                            // valueOf accepts only an exact constant name, as written by
                            // packReceiptItem through toString; an unreadable field, null or any
                            // other text falls back to NONE rather than failing the report.
                            return FiscalPrinter.DiscountType.valueOf(source.getString("DiscountType"));
                        } catch (Exception ex) {
                            return FiscalPrinter.DiscountType.NONE;
                        }
                    }

                    @Override
                    public String getName() {
                        // The discount name is not part of the row, so it comes back empty
                        // whatever the sender had.
                        return "";
                    }

                    @Override
                    public Decimal getValue() {
                        try {
                            // An unreadable DiscountValue reads as ZERO, which cannot be told
                            // apart from a real zero discount.
                            return fromDecimal(source.getBigDecimal("DiscountValue"));
                        } catch (Exception ex) {
                            return ZERO;
                        }
                    }
                };
            }

            @Override
            public Decimal getVatRate() {
                try {
                    // Price holds what packReceiptItem took from getVatRate, so this pairing must
                    // stay symmetric with the packer even though the key and the getter names
                    // differ.
                    return fromDecimal(source.getBigDecimal("Price"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public FiscalPrinter.VatRate getTaxGroup() {
                // Tax group data sits flat in the same row under VatRate-prefixed keys rather than
                // in a nested struct; each call returns a fresh view over it.
                return new FiscalPrinter.VatRate() {
                    @Override
                    public boolean isExempt() {
                        try {
                            // An unreadable flag counts as not exempt.
                            return source.getBoolean("VatRateIsTaxFree");
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    public char getSymbol() {
                        try {
                            // charAt(0) throws on an empty string, and a failed getString throws
                            // too; both land in the catch and give a blank symbol. packReceiptItem
                            // writes the letter as "" + char, so a packed row holds exactly one
                            // character, for example "A", and a blank symbol round-trips as ' '.
                            return source.getString("VatRateLetter").charAt(0);
                        } catch (Exception ex) {
                            return ' ';
                        }
                    }

                    @Override
                    public Decimal getValue() {
                        try {
                            return fromDecimal(source.getBigDecimal("VatRateValue"));
                        } catch (Exception ex) {
                            return ZERO;
                        }
                    }
                };
            }

            @Override
            public String getText() {
                try {
                    // UnitName carries getText on the packing side; an unreadable value becomes
                    // the empty string.
                    return source.getString("UnitName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getAmount() {
                try {
                    // Amount keeps its name in both directions; an unreadable value reads as ZERO.
                    return fromDecimal(source.getBigDecimal("Amount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Rebuilds the AdditionalInfo array from the table packCommands produces, sizing it from
     * getCount so indexes line up with rows. Nothing is caught here, so a row that is not a Struct
     * fails the cast with ClassCastException and an unreadable Type or Info stops the whole
     * conversion.
     */
    static FiscalPrinter.AdditionalInfo[] unpackCommands(Table table) {
        FiscalPrinter.AdditionalInfo[] lines = new FiscalPrinter.AdditionalInfo[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            Struct row = (Struct) table.getRow(i);
            lines[i] = new TextReceiptLine(row.getInteger("Type"), row.getString("Info"));
        }

        return lines;
    }

    /**
     * Lazy ValueEntry over a VAT table row in the layout packVatTableEntry writes: the rate's
     * letter, value and exemption flag under Rate-prefixed keys, plus Value and Brutto.
     * parseReceiptLists uses it for the RecVatTable rows; unreadable fields give ' ', ZERO or
     * false.
     */
    private static ValueEntry parseVatTableEntry(final Struct source) {
        return new ValueEntry() {
            @Override
            public FiscalPrinter.VatRate getRate() {
                return new FiscalPrinter.VatRate() {
                    @Override
                    public boolean isExempt() {
                        try {
                            return source.getBoolean("RateIsTaxFree");
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    public char getSymbol() {
                        try {
                            // An empty RateLetter string makes charAt(0) throw and gives ' ', the
                            // same blank packVatTableEntry would have written for a blank symbol.
                            return source.getString("RateLetter").charAt(0);
                        } catch (Exception ex) {
                            return ' ';
                        }
                    }

                    @Override
                    public Decimal getValue() {
                        try {
                            return fromDecimal(source.getBigDecimal("RateValue"));
                        } catch (Exception ex) {
                            return ZERO;
                        }
                    }
                };
            }

            @Override
            public Decimal getValue() {
                try {
                    return fromDecimal(source.getBigDecimal("Value"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("Brutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }
        };
    }

    /**
     * Writes a VAT rate as just its value and exemption flag; the symbol is not included, and
     * parseVatRateValue reads these two keys back into a SignedAmount. vat and its getValue() must
     * be non-null, as both are dereferenced.
     */
    static Struct packVatRate(FiscalPrinter.VatRate vat) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("VatRateValue", vat.getValue().toBigDecimal());
        struct.putBoolean("IsTaxFree", vat.isExempt());

        return struct;
    }

    /**
     * Lazy PrinterModel.Line over one Items row of a receipt, matching the keys packSaleLine
     * writes. Text fields fall back to the empty string and amounts to ZERO, but the two nested
     * parts, Discount and Vat, fall back to null, so callers of getDiscount and getVat must handle
     * null.
     */
    private static PrinterModel.Line parseSaleLine(final Struct source) {
        return new PrinterModel.Line() {
            @Override
            public String getBarcode() {
                try {
                    return source.getString("Barcode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getQuantity() {
                try {
                    return fromDecimal(source.getBigDecimal("Quantity"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public DiscountSetting getDiscount() {
                try {
                    // The nested Discount struct is wrapped anew on each call; if it cannot be
                    // read the line reports no discount setting at all, null, rather than a
                    // setting of type NONE.
                    return parseDiscountSetting(source.getStruct("Discount"));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public String getVatRate() {
                try {
                    // VatRate here is a plain string field, separate from the nested Vat struct
                    // read by getVat.
                    return source.getString("VatRate");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getUnitName() {
                try {
                    return source.getString("UnitName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public RowView getVat() {
                try {
                    // packSaleLine leaves Vat out when packing the rate fails, so an unreadable
                    // nested struct is an expected case and yields null.
                    return parseTaxRate(source.getStruct("Vat"));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public String getDescription5() {
                try {
                    return source.getString("Description5");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription4() {
                try {
                    return source.getString("Description4");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription3() {
                try {
                    return source.getString("Description3");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription2() {
                try {
                    return source.getString("Description2");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getProductName() {
                try {
                    return source.getString("ProductName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription1() {
                try {
                    return source.getString("Description1");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getDiscountValue() {
                try {
                    return fromDecimal(source.getBigDecimal("DiscountValue"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getAmountNetto() {
                try {
                    return fromDecimal(source.getBigDecimal("AmountNetto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getAmountBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("AmountBrutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPriceBaseNetto() {
                try {
                    return fromDecimal(source.getBigDecimal("PriceBaseNetto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPriceBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("PriceBrutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPriceBaseBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("PriceBaseBrutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getVatAmount() {
                try {
                    return fromDecimal(source.getBigDecimal("VatAmount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPriceNetto() {
                try {
                    return fromDecimal(source.getBigDecimal("PriceNetto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getDispenserNo() {
                try {
                    return source.getString("DispenserNo");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Eager counterpart of packVatRate: both fields are read immediately with no catch, so any
     * failure reading VatRateValue or IsTaxFree reaches the caller instead of defaulting.
     */
    static FiscalPrinter.VatRate parseVatRateValue(Struct source) {
        BigDecimal value = source.getBigDecimal("VatRateValue");
        boolean taxFree = source.getBoolean("IsTaxFree");

        return new SignedAmount(value, taxFree);
    }

    /**
     * Wraps each Items row, in table order, in a lazy line view; an empty table gives an empty
     * list, and a row that is not a Struct fails the cast.
     */
    private static List<PrinterModel.Line> parseSaleLines(Table table) {
        List<PrinterModel.Line> lines = new ArrayList<>();

        for (int i = 0; i < table.getCount(); i++) {
            lines.add(parseSaleLine((Struct) table.getRow(i)));
        }

        return lines;
    }

    @SneakyThrows
    static void rethrowRemoteException(Struct source) throws PrinterException {
        try {
            // Any failure in reading the Exception struct or its fields, other than the
            // PrinterException built below, ends in the generic catch at the bottom, and the
            // method returns without throwing.
            Struct exception = source.getStruct("Exception");
            String message = exception.hasField("Message") ? exception.getString("Message") : null;
            String causeMessage = exception.hasField("CauseMessage") ? exception.getString("CauseMessage") : null;
            // Type is the integer written by packException through errorCodeOf; errorTypeOf turns
            // it back into an ErrorCode below.
            Integer type = exception.hasField("Type") ? exception.getInteger("Type") : null;
            Integer nativeCode = exception.hasField("NativeCode") ? exception.getInteger("NativeCode") : null;
            String nativeMessage = exception.hasField("NativeMessage") ? exception.getString("NativeMessage") : null;

            // Message decides whether anything is thrown: without it the other fields are ignored,
            // even when Type or CauseMessage are present.
            if (message != null) {
                if (causeMessage != null) {
                    // The full form needs both CauseMessage and Type. Example: Message "Paper
                    // out", CauseMessage "IO", Type 1 and no native fields give a PrinterException
                    // with LINE_ERROR, native code 0 and native message "", whose cause is a plain
                    // Exception carrying "IO".
                    if (type != null) {
                        throw new PrinterException(message, new ErrorDetails(errorTypeOf(type), nativeCode != null ? nativeCode : 0, nativeMessage != null ? nativeMessage : ""), new Exception(causeMessage));
                    }

                    // With a cause but no Type, the error details are dropped and only the message
                    // and the cause survive.
                    throw new PrinterException(message, new Exception(causeMessage));
                }

                // Message alone, and also Message with Type but no CauseMessage, gives a bare
                // PrinterException; Type is used only on the path above.
                throw new PrinterException(message);
            }
        } catch (PrinterException ex) {
            // The PrinterException built above must be rethrown here, because the following catch
            // takes every other Exception and would otherwise swallow it.
            throw ex;
        } catch (Exception ex) {
        }
    }

    /**
     * Lazy TaxSummary over one VatInfo row in the layout packVatEntry writes: Vat, Brutto and
     * Netto amounts plus a nested VatRate struct, parsed by parseTaxRate on each call, or null
     * when that nested struct cannot be read.
     */
    private static TaxSummary parseVatEntry(final Struct source) {
        return new TaxSummary() {
            @Override
            public RowView getVatRate() {
                try {
                    return parseTaxRate(source.getStruct("VatRate"));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public Decimal getVat() {
                try {
                    return fromDecimal(source.getBigDecimal("Vat"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("Brutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getNetto() {
                try {
                    return fromDecimal(source.getBigDecimal("Netto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }
        };
    }

    /**
     * Builds a Cashier from the three name parts; the last two OperatorData arguments are passed
     * as empty strings, as parseShift also does.
     */
    static FiscalPrinter.Cashier createOperator(String name, String firstName, String familyName) {
        return new OperatorData(name, firstName, familyName, "", "");
    }

    /**
     * Sizes the array from getCount and wraps each row lazily, so an empty table gives an empty
     * array, not null.
     */
    private static TaxSummary[] parseVatEntries(Table table) {
        TaxSummary[] entries = new TaxSummary[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            entries[i] = parseVatEntry((Struct) table.getRow(i));
        }

        return entries;
    }

    /**
     * Serialises a PrinterException into the fields rethrowRemoteException reads: Message, an
     * optional CauseMessage, and Type, NativeCode and NativeMessage from getInfo(). getInfo() must
     * not return null, since its fields are read without a check. On the reading side Type is used
     * only when CauseMessage is present, so for an exception without a cause only its message
     * comes back.
     */
    static Struct packException(PrinterException e) {
        MapStruct struct = new MapStruct();

        struct.putString("Message", e.getMessage());

        Throwable cause = e.getCause();
        String causes = "";

        // Walks the whole cause chain, adding each message and a line separator. Each step appends
        // the separator, so causes is non-empty exactly when a direct cause exists; a cause with a
        // null message still adds the text "null".
        while (cause != null) {
            causes += cause.getMessage();
            causes += System.getProperty("line.separator");
            cause = cause.getCause();
        }

        if (causes.length() > 0) {
            // Only the direct cause's message is stored, not the joined chain; a direct cause
            // whose message is null passes null here.
            struct.putString("CauseMessage", e.getCause().getMessage());
        }

        PrinterException.ErrorInfo info = e.getInfo();

        // errorCodeOf turns the code into an integer from 0 to 3, which errorTypeOf maps back on
        // the receiving side.
        struct.putInteger("Type", errorCodeOf(info.getCode()));
        // getErrorNumber() is wrapped in an Integer for putInteger; rethrowRemoteException reads
        // it back as NativeCode and uses 0 only when the field is absent.
        struct.putInteger("NativeCode", new Integer(info.getErrorNumber()));
        struct.putString("NativeMessage", info.getDescription());

        return struct;
    }

    /**
     * Lazy CustomerAddress for transport orders over the seven keys packAddress writes;
     * CityZipCode and the separate City and ZIPCode fields are all kept, and each unreadable one
     * reads as the empty string.
     */
    static TransportOrder.CustomerAddress parseAddress(final Struct source) {
        return new TransportOrder.CustomerAddress() {
            @Override
            public String getCity() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCustomerName() {
                try {
                    return source.getString("CustomerName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getZipCode() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCityZipCode() {
                try {
                    return source.getString("CityZipCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStreetBuildingApartment() {
                try {
                    return source.getString("StreetBuildingApartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getPhoneNumber() {
                try {
                    return source.getString("PhoneNumber");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Same Message and optional CauseMessage layout as packException but with no Type or native
     * fields. Read back through rethrowRemoteException, such a struct yields a PrinterException
     * without error details, with a cause only when CauseMessage is present.
     */
    static Struct packErrorMessage(KitchenOrderException exception) {
        MapStruct struct = new MapStruct();

        struct.putString("Message", exception.getMessage());

        Throwable cause = exception.getCause();
        String causes = "";

        // As in packException, the loop only establishes whether a cause exists; any direct cause,
        // even one whose message is null, makes causes non-empty.
        while (cause != null) {
            causes += cause.getMessage();
            causes += System.getProperty("line.separator");
            cause = cause.getCause();
        }

        if (causes.length() > 0) {
            struct.putString("CauseMessage", exception.getCause().getMessage());
        }

        return struct;
    }

    private static PrinterModel.ReceiptDetails parseCustomerInfo(final Struct source) {
        return new PrinterModel.ReceiptDetails() {
            @Override
            public String getCity() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription() {
                try {
                    return source.getString("Description");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getZipCode() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStreetBuildingApartment() {
                try {
                    return source.getString("StreetBuildingApartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getMiastoPoczta() {
                try {
                    return source.getString("MiastoPoczta");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getComment() {
                try {
                    return source.getString("Comment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCarType() {
                try {
                    return source.getString("CarType");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getRegistrationNumber() {
                try {
                    return source.getString("RegistrationNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getMeterInfo() {
                try {
                    return source.getString("MeterInfo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDriveName() {
                try {
                    return source.getString("DriveName");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * The same Message and optional CauseMessage layout, here for OrderException; the stored cause
     * text is again only the direct cause's message.
     */
    static Struct packOrderException(OrderException exception) {
        MapStruct struct = new MapStruct();

        struct.putString("Message", exception.getMessage());

        Throwable cause = exception.getCause();
        String causes = "";

        while (cause != null) {
            causes += cause.getMessage();
            causes += System.getProperty("line.separator");
            cause = cause.getCause();
        }

        if (causes.length() > 0) {
            struct.putString("CauseMessage", exception.getCause().getMessage());
        }

        return struct;
    }

    /**
     * Lazy Payment view over one PackagesSold or PackagesReturned row of a receipt, reading the
     * four keys packPackageLine writes; amounts default to ZERO and the name to the empty string.
     */
    private static PrinterModel.Payment parsePackageLine(final Struct source) {
        return new PrinterModel.Payment() {
            @Override
            public Decimal getQuantity() {
                try {
                    return fromDecimal(source.getBigDecimal("Quantity"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPrice() {
                try {
                    return fromDecimal(source.getBigDecimal("Price"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getAmount() {
                try {
                    return fromDecimal(source.getBigDecimal("Amount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getProductName() {
                try {
                    return source.getString("ProductName");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * The same two-field layout for ItemProcessingException; an exception without a cause yields a
     * struct holding Message only.
     */
    static Struct packItemProcessingException(ItemProcessingException exception) {
        MapStruct struct = new MapStruct();

        struct.putString("Message", exception.getMessage());

        Throwable cause = exception.getCause();
        String causes = "";

        while (cause != null) {
            causes += cause.getMessage();
            causes += System.getProperty("line.separator");
            cause = cause.getCause();
        }

        if (causes.length() > 0) {
            struct.putString("CauseMessage", exception.getCause().getMessage());
        }

        return struct;
    }

    /**
     * Keeps table order; both package tables in parseReceipt go through here.
     */
    private static List<PrinterModel.Payment> parsePackageLines(Table table) {
        List<PrinterModel.Payment> lines = new ArrayList<>();

        for (int i = 0; i < table.getCount(); i++) {
            lines.add(parsePackageLine((Struct) table.getRow(i)));
        }

        return lines;
    }

    /**
     * The same two-field layout once more, for PaymentProcessException.
     */
    static Struct packPaymentException(PaymentProcessException exception) {
        MapStruct struct = new MapStruct();

        struct.putString("Message", exception.getMessage());

        Throwable cause = exception.getCause();
        String causes = "";

        while (cause != null) {
            causes += cause.getMessage();
            causes += System.getProperty("line.separator");
            cause = cause.getCause();
        }

        if (causes.length() > 0) {
            struct.putString("CauseMessage", exception.getCause().getMessage());
        }

        return struct;
    }

    /**
     * Lazy ItemDetails view over the ShopInfo struct of a receipt, matching the eight keys
     * packShopInfo writes, BDO and BankAccount included.
     */
    private static PrinterModel.ItemDetails parseShopInfo(final Struct source) {
        return new PrinterModel.ItemDetails() {
            @Override
            public String getCity() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getZipCode() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStreetBuildingApartment() {
                try {
                    return source.getString("StreetBuildingApartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getMiastoPoczta() {
                try {
                    return source.getString("MiastoPoczta");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getBdo() {
                try {
                    return source.getString("BDO");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getBankAccount() {
                try {
                    return source.getString("BankAccount");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Name matching ignores case, so "printrecitem" and "PrintRecItem" give the same command. Any
     * name not listed throws ConnectionException with the unknown name appended.
     */
    static FiscalCommand parseCommand(String name) throws ConnectionException {
        // compareToIgnoreCase returns zero only when the strings are equal apart from case, so
        // each test is an exact match: VatInvoice is never taken for VatInvoiceBegin, and the
        // order of the tests has no effect. A null name throws NullPointerException on this first
        // call, and surrounding spaces are not trimmed.
        if (name.compareToIgnoreCase("BeginFiscalReceipt") == 0) {
            return FiscalCommand.beginFiscalReceipt;
        }

        if (name.compareToIgnoreCase("CancelReceipt") == 0) {
            return FiscalCommand.cancelReceipt;
        }

        if (name.compareToIgnoreCase("CashIn") == 0) {
            return FiscalCommand.cashIn;
        }

        if (name.compareToIgnoreCase("CashOut") == 0) {
            return FiscalCommand.cashOut;
        }

        if (name.compareToIgnoreCase("CloseConnection") == 0) {
            return FiscalCommand.closeConnection;
        }

        if (name.compareToIgnoreCase("DisplayMessage") == 0) {
            return FiscalCommand.displayMessage;
        }

        if (name.compareToIgnoreCase("EndFiscalReceipt") == 0) {
            return FiscalCommand.endFiscalReceipt;
        }

        if (name.compareToIgnoreCase("GetDeviceDateTime") == 0) {
            return FiscalCommand.getDeviceDateTime;
        }

        if (name.compareToIgnoreCase("GetMaxLinesCount") == 0) {
            return FiscalCommand.getMaxLinesCount;
        }

        if (name.compareToIgnoreCase("GetPrinterStatus") == 0) {
            return FiscalCommand.getPrinterStatus;
        }

        if (name.compareToIgnoreCase("GetRecItemRoundupMethod") == 0) {
            return FiscalCommand.getRecItemRoundupMethod;
        }

        if (name.compareToIgnoreCase("Initialize") == 0) {
            return FiscalCommand.initialize;
        }

        if (name.compareToIgnoreCase("IsCashCalculated") == 0) {
            return FiscalCommand.isCashCalculated;
        }

        if (name.compareToIgnoreCase("IsDepositAsOnlyItemAllowed") == 0) {
            return FiscalCommand.isDepositAsOnlyItemAllowed;
        }

        if (name.compareToIgnoreCase("IsDepositInFirstLineAllowed") == 0) {
            return FiscalCommand.isDepositInFirstLineAllowed;
        }

        if (name.compareToIgnoreCase("IsDepositReturnedInFirstLineAllowed") == 0) {
            return FiscalCommand.isDepositReturnedInFirstLineAllowed;
        }

        if (name.compareToIgnoreCase("IsInTransaction") == 0) {
            return FiscalCommand.isInTransaction;
        }

        if (name.compareToIgnoreCase("IsPackageFractionalQuantityAllowed") == 0) {
            return FiscalCommand.isPackageFractionalQuantityAllowed;
        }

        if (name.compareToIgnoreCase("OpenDrawer") == 0) {
            return FiscalCommand.openDrawer;
        }

        if (name.compareToIgnoreCase("OperatorLogOff") == 0) {
            return FiscalCommand.operatorLogOff;
        }

        if (name.compareToIgnoreCase("OperatorLogOn") == 0) {
            return FiscalCommand.operatorLogOn;
        }

        if (name.compareToIgnoreCase("PaperFeed") == 0) {
            return FiscalCommand.paperFeed;
        }

        if (name.compareToIgnoreCase("PrintCustomReport") == 0) {
            return FiscalCommand.printCustomReport;
        }

        if (name.compareToIgnoreCase("PrintDailyReport") == 0) {
            return FiscalCommand.printDailyReport;
        }

        if (name.compareToIgnoreCase("PrintPeriodicReport") == 0) {
            return FiscalCommand.printPeriodicReport;
        }

        if (name.compareToIgnoreCase("PrintRecItem") == 0) {
            return FiscalCommand.printRecItem;
        }

        if (name.compareToIgnoreCase("PrintRecPackage") == 0) {
            return FiscalCommand.printRecPackage;
        }

        if (name.compareToIgnoreCase("PrintRTAP") == 0) {
            return FiscalCommand.printRTAP;
        }

        if (name.compareToIgnoreCase("PrintRTAS") == 0) {
            return FiscalCommand.printRTAS;
        }

        if (name.compareToIgnoreCase("PrintRTAN") == 0) {
            return FiscalCommand.printRTAN;
        }

        if (name.compareToIgnoreCase("PrintRTC") == 0) {
            return FiscalCommand.printRTC;
        }

        if (name.compareToIgnoreCase("PrintRTD") == 0) {
            return FiscalCommand.printRTD;
        }

        if (name.compareToIgnoreCase("PrintRTE") == 0) {
            return FiscalCommand.printRTE;
        }

        if (name.compareToIgnoreCase("PrintSubTotal") == 0) {
            return FiscalCommand.printSubTotal;
        }

        if (name.compareToIgnoreCase("PrintTotalCash") == 0) {
            return FiscalCommand.printTotalCash;
        }

        if (name.compareToIgnoreCase("SetParams") == 0) {
            return FiscalCommand.setParams;
        }

        if (name.compareToIgnoreCase("StornoRecItem") == 0) {
            return FiscalCommand.stornoRecItem;
        }

        if (name.compareToIgnoreCase("StornoRecPackage") == 0) {
            return FiscalCommand.stornoRecPackage;
        }

        if (name.compareToIgnoreCase("IsZeroTotalizersAllowed") == 0) {
            return FiscalCommand.isZeroTotalizersAllowed;
        }

        if (name.compareToIgnoreCase("PrintKitchenDoc") == 0) {
            return FiscalCommand.printKitchenDoc;
        }

        if (name.compareToIgnoreCase("PrintPreliminaryBill") == 0) {
            return FiscalCommand.printPreliminaryBill;
        }

        if (name.compareToIgnoreCase("PrintOrderNumber") == 0) {
            return FiscalCommand.printOrderNumber;
        }

        if (name.compareToIgnoreCase("VatInvoiceBegin") == 0) {
            return FiscalCommand.vatInvoiceBegin;
        }

        if (name.compareToIgnoreCase("VatInvoicePrintItem") == 0) {
            return FiscalCommand.vatInvoicePrintItem;
        }

        if (name.compareToIgnoreCase("VatInvoiceEnd") == 0) {
            return FiscalCommand.vatInvoiceEnd;
        }

        if (name.compareToIgnoreCase("VatInvoice") == 0) {
            return FiscalCommand.vatInvoice;
        }

        if (name.compareToIgnoreCase("IsVatInvoiceSupported") == 0) {
            return FiscalCommand.isVatInvoiceSupported;
        }

        if (name.compareToIgnoreCase("PrintTransportOrder") == 0) {
            return FiscalCommand.printTransportOrder;
        }

        // The message text comes from MessageBundle under a fixed key, with the rejected name
        // appended unchanged.
        throw new ConnectionException(MessageBundle.getInstance().getText("TRemoteFPWorker.Nieprawidlowa_nazwa_rozkazu_") + name);
    }

    /**
     * Lazy Details view over the optional TaxPayerInfo struct, reading the seven keys
     * packTaxPayerInfo writes.
     */
    private static PrinterModel.Details parseTaxPayerInfo(final Struct source) {
        return new PrinterModel.Details() {
            @Override
            public String getCity() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription() {
                try {
                    return source.getString("Description");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getZipCode() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStreetBuildingApartment() {
                try {
                    return source.getString("StreetBuildingApartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getMiastoPoczta() {
                try {
                    return source.getString("MiastoPoczta");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Inverse of parseCommand: each of the 48 FiscalCommand constants has a case returning the
     * exact string parseCommand accepts for it, so commandName followed by parseCommand gives back
     * the same constant. A null command throws NullPointerException at the switch.
     */
    static String commandName(FiscalCommand command) throws ConnectionException {
        switch (command) {
            case beginFiscalReceipt:
                return "BeginFiscalReceipt";
            case cancelReceipt:
                return "CancelReceipt";
            case cashIn:
                return "CashIn";
            case cashOut:
                return "CashOut";
            case closeConnection:
                return "CloseConnection";
            case displayMessage:
                return "DisplayMessage";
            case endFiscalReceipt:
                return "EndFiscalReceipt";
            case getDeviceDateTime:
                return "GetDeviceDateTime";
            case getMaxLinesCount:
                return "GetMaxLinesCount";
            case getPrinterStatus:
                return "GetPrinterStatus";
            case getRecItemRoundupMethod:
                return "GetRecItemRoundupMethod";
            case initialize:
                return "Initialize";
            case isCashCalculated:
                return "IsCashCalculated";
            case isDepositAsOnlyItemAllowed:
                return "IsDepositAsOnlyItemAllowed";
            case isDepositInFirstLineAllowed:
                return "IsDepositInFirstLineAllowed";
            case isDepositReturnedInFirstLineAllowed:
                return "IsDepositReturnedInFirstLineAllowed";
            case isInTransaction:
                return "IsInTransaction";
            case isPackageFractionalQuantityAllowed:
                return "IsPackageFractionalQuantityAllowed";
            case openDrawer:
                return "OpenDrawer";
            case operatorLogOff:
                return "OperatorLogOff";
            case operatorLogOn:
                return "OperatorLogOn";
            case paperFeed:
                return "PaperFeed";
            case printCustomReport:
                return "PrintCustomReport";
            case printDailyReport:
                return "PrintDailyReport";
            case printPeriodicReport:
                return "PrintPeriodicReport";
            case printRecItem:
                return "PrintRecItem";
            case printRecPackage:
                return "PrintRecPackage";
            case printRTAP:
                return "PrintRTAP";
            case printRTAS:
                return "PrintRTAS";
            case printRTAN:
                return "PrintRTAN";
            case printRTC:
                return "PrintRTC";
            case printRTD:
                return "PrintRTD";
            case printRTE:
                return "PrintRTE";
            case printSubTotal:
                return "PrintSubTotal";
            case printTotalCash:
                return "PrintTotalCash";
            case setParams:
                return "SetParams";
            case stornoRecItem:
                return "StornoRecItem";
            case stornoRecPackage:
                return "StornoRecPackage";
            case isZeroTotalizersAllowed:
                return "IsZeroTotalizersAllowed";
            case printKitchenDoc:
                return "PrintKitchenDoc";
            case printPreliminaryBill:
                return "PrintPreliminaryBill";
            case printOrderNumber:
                return "PrintOrderNumber";
            case vatInvoiceBegin:
                return "VatInvoiceBegin";
            case vatInvoicePrintItem:
                return "VatInvoicePrintItem";
            case vatInvoiceEnd:
                return "VatInvoiceEnd";
            case vatInvoice:
                return "VatInvoice";
            case isVatInvoiceSupported:
                return "IsVatInvoiceSupported";
            case printTransportOrder:
                return "PrintTransportOrder";
        }

        // Reached only for a constant that has no case above; the message names no constant.
        throw new ConnectionException(MessageBundle.getInstance().getText("TRemoteFPWorker.Nieprawidlowy_typ_rozkazu"));
    }

    /**
     * Lazy RowView over a nested VAT rate struct in the layout packTaxRate writes. Keys and
     * getters pair up by position, not by name: isLoaded reads isDeleted, getGrossValue reads
     * NumericValueAsHundredth and isZeroRate reads isZeroTechniczne, exactly as packTaxRate fills
     * them, so a change on one side needs the same change on the other.
     */
    private static RowView parseTaxRate(final Struct source) {
        return new RowView() {
            @Override
            public boolean isExempt() {
                try {
                    return source.getBoolean("isTaxFree");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getExternalId() {
                try {
                    return source.getString("ExternalId");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isLoaded() {
                try {
                    return source.getBoolean("isDeleted");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public Decimal getValue() {
                try {
                    return fromDecimal(source.getBigDecimal("NumericValue"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public boolean isReadOnly() {
                try {
                    return source.getBoolean("isReadOnly");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public Decimal getGrossValue() {
                try {
                    // NumericValueAsHundredth carries getGrossValue in both directions; an
                    // unreadable value reads as ZERO.
                    return fromDecimal(source.getBigDecimal("NumericValueAsHundredth"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isZeroRate() {
                try {
                    return source.getBoolean("isZeroTechniczne");
                } catch (Exception ex) {
                    return false;
                }
            }
        };
    }

    /**
     * Reads the boolean Result of a reply; any failure, an absent field included, reads as false,
     * so a caller cannot tell a failed read from a false answer.
     */
    static boolean parseResult(Struct source) {
        try {
            return source.getBoolean("Result");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes one kitchen order line. UUID and ParentUUID go through String.valueOf, so a null
     * value is stored as the text "null"; parseItemSnapshot then fails UUID.fromString on it and
     * returns a null UUID, while its getParentUuid returns "null" as text. IsDishByWeight,
     * AbbrevName, KitchenPrinterNumberTab and ItemKitchenTime, which parseItemSnapshot reads, are
     * not written here and come back as defaults.
     */
    private static Struct packItemSnapshot(Item.ItemSnapshot item) {
        MapStruct struct = new MapStruct();

        struct.putString("CommentsToMelviLixItem", item.getCommentsToMelviLixItem());
        struct.putString("CommentsToItem", item.getCommentsToItem());
        struct.putString("Description1", item.getDescription1());
        struct.putString("Description2", item.getDescription2());
        struct.putString("Description3", item.getDescription3());
        struct.putString("Description4", item.getDescription4());
        struct.putString("Description5", item.getDescription5());
        struct.putString("MelviLixName", item.getMelviLixName());
        struct.putString("ItemName", item.getName());
        struct.putString("UUID", String.valueOf(item.getUuid()));
        struct.putString("ParentUUID", String.valueOf(item.getParentUuid()));
        struct.putString("StornoType", item.getStornoType());
        struct.putInteger("ItemId", item.getItemId());
        struct.putInteger("ItemOrder", item.getItemOrder());
        struct.putBoolean("Changed", item.isChanged());
        struct.putBoolean("ChangedOnlyGastroComment", item.isChangedOnlyGastroComment());
        struct.putBoolean("Finalized", item.isFinalized());
        struct.putBoolean("FirstMelviLixItem", item.isFirstMelviLixItem());
        struct.putBoolean("FormulaItem", item.isFormulaItem());
        struct.putBoolean("MelviLixItem", item.isMelviLixItem());
        struct.putBoolean("ItemStorno", item.isStorno());

        // Quantity is stored as ItemQuantity, the key parseItemSnapshot reads; Price keeps its
        // name.
        struct.putDecimal("ItemQuantity", item.getQuantity().toBigDecimal());
        struct.putDecimal("Price", item.getPrice().toBigDecimal());

        ArrayTable comments = new ArrayTable(Struct.FieldType.STRUCT);

        // Gastro comments become a nested table with one single-field row per comment, in order;
        // the loop calls getGastroComments() on every pass and for every element, and relies on it
        // returning the same contents each time.
        for (int i = 0; i < item.getGastroComments().length; i++) {
            MapStruct comment = new MapStruct();
            comment.putString("GastroComments", item.getGastroComments()[i]);
            comments.add(comment);
        }

        struct.putTable("SelectedGastroComments", comments);

        return struct;
    }

    /**
     * Writes a kitchen order for transfer; parseOrder reads the same keys back. Most keys carry a
     * getter of another name, for example UserName holds getDescription5 and GastroTableNo holds
     * getComments. isAllowedReadByKitchenScreen, LocIsAllowedOrderDisplay,
     * LeavePrintingOrderIfNotChanged, isOrderDisplaySerialized, PrintChangesAfterWeightUpdate,
     * PagerNumber and ItemsDoneNoCopy are written but not read back by parseOrder, whose matching
     * getters return constants.
     */
    static MapStruct packOrder(Item order) {
        MapStruct struct = new MapStruct();

        struct.putString("UserName", order.getDescription5());
        struct.putString("GastroTableNo", order.getComments());
        struct.putString("fullPosOrderNo", order.getItemName());
        struct.putString("orderNo", order.getDescription1());

        // getKitchenTime() must not be null here; parseOrder turns the stored date back with
        // DateUtils.fromDate.
        struct.putDate("creation", order.getKitchenTime().toDate());
        struct.putString("name", order.getDescriptionText());
        struct.putInteger("kasaid", order.getPrinterNumber());
        // The identifier is stored through copy() under dokid, which parseOrder's getIdentifier
        // reads back.
        struct.putIdentifier("dokid", order.getIdentifier().copy());
        struct.putInteger("printerNumber", order.getItemNumber());

        struct.putBoolean("SendError", order.isFormulaItem());
        struct.putBoolean("isClose", order.isSubItem());
        struct.putBoolean("isReturn", order.isVoided());
        struct.putBoolean("isDeleted", order.isDeleted());
        struct.putBoolean("isChanged", order.isChanged());

        struct.putDecimal("quantity", order.getQuantity().toBigDecimal());

        struct.putString("status", order.getDocumentState().toString());
        struct.putInteger("docDayCounter", order.getSortOrder());

        // getPriority() serves as the number of order lines: the array is sized by it and filled
        // with getItem(0) to getItem(n-1). With a priority of 3, items 0, 1 and 2 are packed;
        // ItemCount below stores the same number, which parseOrder returns from getPriority.
        Item.ItemSnapshot[] items = new Item.ItemSnapshot[order.getPriority()];

        for (int i = 0; i < order.getPriority(); i++) {
            items[i] = order.getItem(i);
        }

        struct.putTable("Items", packOrderItems(items));
        // ItemsDone and ItemsDoneNoCopy are both built from getItems(), called once for each;
        // parseOrder reads only ItemsDone.
        struct.putTable("ItemsDone", packOrderItems(order.getItems()));
        struct.putTable("ItemsDoneNoCopy", packOrderItems(order.getItems()));

        struct.putString("KitchenComment", order.getDescription4());

        struct.putBoolean("isAllowedReadByKitchenScreen", order.isWeighed());
        struct.putBoolean("LocIsAllowedOrderDisplay", order.isFirstMelviLixItem());
        struct.putBoolean("LeavePrintingOrderIfNotChanged", order.isNew());

        struct.putInteger("ReceiptContainerId", order.getOrderNumber());

        struct.putBoolean("isOrderDisplaySerialized", order.isPrinted());
        struct.putString("DeliveryDriverName", order.getParentUuid());

        struct.putBoolean("PrintChangesAfterWeightUpdate", order.isCanceled());
        struct.putString("PagerNumber", order.getDescription2());
        struct.putBoolean("KitchenCommentChanged", order.isMelviLixItem());
        struct.putInteger("ItemCount", order.getPriority());
        struct.putBoolean("isFromBonownik", order.isStornoed());

        // DiningOption is written only when product info exists; parseOrder maps the code back
        // with OrderType.fromCode and returns null when that read fails.
        if (order.getProductInfo() != null) {
            struct.putInteger("DiningOption", order.getProductInfo().getCode());
        }

        return struct;
    }

    /**
     * Each element must be non-null, since packItemSnapshot reads it without a check; order is
     * kept.
     */
    private static Table packOrderItems(Item.ItemSnapshot[] items) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < items.length; i++) {
            table.add(packItemSnapshot(items[i]));
        }

        return table;
    }

    /**
     * Wraps a packed order as an Item whose getters read the struct on every call, with defaults
     * on failure. It is read-only: every setter and mutator below does nothing, so a value set on
     * it is not what a later getter returns. Identity and merge checks answer with constants, so
     * such an order never matches or merges with another item.
     */
    static Item parseOrder(final Struct source) {
        return new Item() {
            @Override
            public String getItemName() {
                try {
                    // fullPosOrderNo carries getItemName in both directions.
                    return source.getString("fullPosOrderNo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Item mergeWith(Item other) {
                // Merging is not supported on this view; null comes back for any argument.
                return null;
            }

            @Override
            public boolean isExpiredAt(long time) {
                // Any time counts as expired for a received order.
                return true;
            }

            @Override
            public void setKitchenTime(CalendarDate time) {
            }

            @Override
            public OrderType getProductInfo() {
                try {
                    // DiningOption holds the OrderType code written by packOrder; a failed read
                    // gives null.
                    return OrderType.fromCode(source.getInteger("DiningOption"));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void setPrinted(boolean printed) {
            }

            @Override
            public void setChanged(boolean changed) {
            }

            @Override
            public boolean isPrinted() {
                return false;
            }

            @Override
            public int getSortOrder() {
                try {
                    // docDayCounter carries getSortOrder; 0 when unreadable.
                    return source.getInteger("docDayCounter");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public boolean isWeighed() {
                return false;
            }

            @Override
            public boolean isStornoed() {
                try {
                    // isFromBonownik carries isStornoed, as packOrder writes it.
                    return source.getBoolean("isFromBonownik");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public void setStornoType(String stornoType) {
            }

            @Override
            public int getPrinterNumber() {
                try {
                    return source.getInteger("kasaid");
                } catch (Exception ex) {
                    // -1 marks an unreadable kasaid, unlike the 0 used for most integer defaults
                    // here; getItemNumber uses -1 the same way.
                    return -1;
                }
            }

            @Override
            public boolean isMelviLixItem() {
                try {
                    // KitchenCommentChanged carries isMelviLixItem in both directions.
                    return source.getBoolean("KitchenCommentChanged");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public int getPriority() {
                try {
                    // ItemCount holds the same number packOrder used to size Items, so this is the
                    // bound for loops over getItem.
                    return source.getInteger("ItemCount");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public boolean isSuitableFor(Identifier documentId) {
                return false;
            }

            @Override
            public Identifier getIdentifier() {
                try {
                    // Only UdrException is caught here, so any other exception from getIdentifier
                    // reaches the caller, unlike the other getters, which catch everything.
                    return source.getIdentifier("dokid");
                } catch (UdrException ex) {
                    return null;
                }
            }

            @Override
            public boolean isSubItem() {
                try {
                    // isClose carries isSubItem.
                    return source.getBoolean("isClose");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public boolean isFirstMelviLixItem() {
                return false;
            }

            @Override
            public void setSortOrder(int order) {
            }

            @Override
            public Integer getOrderNumber() {
                try {
                    return source.getInteger("ReceiptContainerId");
                } catch (Exception ex) {
                    // Returns an Integer but falls back to 0 rather than null.
                    return 0;
                }
            }

            @Override
            public boolean isNew() {
                return false;
            }

            @Override
            public void resetState() {
            }

            @Override
            public DocumentState getDocumentState() {
                try {
                    // status holds getDocumentState().toString() from packOrder; valueOf needs an
                    // exact constant name and otherwise falls back to DOC_OPEN.
                    return DocumentState.valueOf(source.getString("status"));
                } catch (Exception ex) {
                    return DocumentState.DOC_OPEN;
                }
            }

            @Override
            public Decimal getQuantity() {
                try {
                    return fromDecimal(source.getBigDecimal("quantity"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public CalendarDate getKitchenTime() {
                try {
                    // Falls back to the current time, so an order without a readable creation date
                    // reports a different time on each call.
                    return DateUtils.fromDate(source.getDate("creation"));
                } catch (Exception ex) {
                    return DateUtils.now();
                }
            }

            @Override
            public boolean isDeleted() {
                try {
                    return source.getBoolean("isDeleted");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public Struct toProperties() {
                // Hands back the same struct this view reads from; writing to it changes what
                // every getter returns.
                return source;
            }

            @Override
            public boolean isChanged() {
                try {
                    return source.getBoolean("isChanged");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getDescription1() {
                try {
                    return source.getString("orderNo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public ItemSnapshot getItem(int index) {
                try {
                    // Re-reads the Items table and builds a new snapshot view on each call; any
                    // failure to read the row gives null, so callers looping up to getPriority()
                    // must handle null.
                    return parseItemSnapshot((Struct) source.getTable("Items").getRow(index));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public boolean isFormulaItem() {
                try {
                    // SendError carries isFormulaItem.
                    return source.getBoolean("SendError");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getDescription2() {
                // Returns null, so the PagerNumber that packOrder writes from this getter is not
                // returned by this view.
                return null;
            }

            @Override
            public boolean isFinalized() {
                return false;
            }

            @Override
            public void setParent(Item parent) {
            }

            @Override
            public boolean isVoided() {
                try {
                    // isReturn carries isVoided.
                    return source.getBoolean("isReturn");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public ItemSnapshot[] getItems() {
                // Builds a new array on each call from ItemsDone; if reading stops partway, rows
                // read before the failure are kept, and an unreadable table gives an empty array.
                List<ItemSnapshot> items = new ArrayList<>();

                try {
                    Table table = source.getTable("ItemsDone");

                    for (int i = 0; i < table.getCount(); i++) {
                        items.add(parseItemSnapshot((Struct) table.getRow(i)));
                    }
                } catch (Exception ex) {
                }

                return items.toArray(new ItemSnapshot[items.size()]);
            }

            @Override
            public String getDescription4() {
                try {
                    return source.getString("KitchenComment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setFinalized(boolean finalized) {
            }

            @Override
            public void setDocumentState(DocumentState state) {
            }

            @Override
            public void setNew(boolean isNew) {
            }

            @Override
            public String getDescription5() {
                try {
                    return source.getString("UserName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public int getSeatNumber() {
                try {
                    // posno is read here but packOrder does not write it, so an order packed by
                    // packOrder reads as seat 0.
                    return source.getInteger("posno");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public String getComments() {
                try {
                    return source.getString("GastroTableNo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String toString() {
                // Dumps the underlying struct through StructDumper with an empty prefix, so text
                // output shows the raw fields rather than Item values.
                return StructDumper.dumpStruct(source, "");
            }

            @Override
            public boolean isSameItem(Item other) {
                return false;
            }

            @Override
            public String getParentUuid() {
                try {
                    // DeliveryDriverName carries getParentUuid in both directions; unlike the
                    // other string getters this one returns null on failure.
                    return source.getString("DeliveryDriverName");
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public void clearChanges() {
            }

            @Override
            public String getDescriptionText() {
                try {
                    return source.getString("name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setPartialDone(boolean partialDone) {
            }

            @Override
            public int getItemNumber() {
                try {
                    return source.getInteger("printerNumber");
                } catch (Exception ex) {
                    return -1;
                }
            }
        };
    }

    /**
     * Writes the twelve customer fields parseCustomerInfo reads back; info must be non-null.
     */
    private static Struct packCustomerInfo(PrinterModel.ReceiptDetails info) {
        MapStruct struct = new MapStruct();

        struct.putString("CarType", info.getCarType());
        struct.putString("City", info.getCity());
        struct.putString("Comment", info.getComment());
        struct.putString("DriveName", info.getDriveName());
        struct.putString("MeterInfo", info.getMeterInfo());
        struct.putString("MiastoPoczta", info.getMiastoPoczta());
        struct.putString("Name", info.getName());
        struct.putString("Nip", info.getNip());
        struct.putString("RegistrationNumber", info.getRegistrationNumber());
        struct.putString("StreetBuildingApartment", info.getStreetBuildingApartment());
        struct.putString("ZIPCode", info.getZipCode());
        struct.putString("Description", info.getDescription());

        return struct;
    }

    /**
     * Wraps a report reply as a ReportSource whose four getters each read one table:
     * getReceiptItems reads RecPackagesSold, getInvoiceItems reads RecPackagesReturned,
     * getTotalizerItems reads RecItems and getPaymentItems reads RecVatTable. Every call re-reads
     * its table into a new list; an unreadable table gives an empty list, and a failure partway
     * keeps the rows read before it.
     */
    static ReportSource parseReceiptLists(final Struct source) {
        return new ReportSource() {
            @Override
            public ArrayList<ReportItemView> getReceiptItems() {
                ArrayList<ReportItemView> items = new ArrayList<>();

                try {
                    Table table = source.getTable("RecPackagesSold");

                    for (int i = 0; i < table.getCount(); i++) {
                        items.add(parseReceiptItem((Struct) table.getRow(i)));
                    }
                } catch (Exception ex) {
                }

                return items;
            }

            @Override
            public ArrayList<ReportItemView> getInvoiceItems() {
                ArrayList<ReportItemView> items = new ArrayList<>();

                try {
                    Table table = source.getTable("RecPackagesReturned");

                    for (int i = 0; i < table.getCount(); i++) {
                        items.add(parseReceiptItem((Struct) table.getRow(i)));
                    }
                } catch (Exception ex) { }

                return items;
            }

            @Override
            public ArrayList<ReportItemView> getTotalizerItems() {
                ArrayList<ReportItemView> items = new ArrayList<>();

                try {
                    Table table = source.getTable("RecItems");

                    for (int i = 0; i < table.getCount(); i++) {
                        items.add(parseReceiptItem((Struct) table.getRow(i)));
                    }
                } catch (Exception ex) { }

                return items;
            }

            @Override
            public ArrayList<ValueEntry> getPaymentItems() {
                ArrayList<ValueEntry> entries = new ArrayList<>();

                try {
                    Table table = source.getTable("RecVatTable");

                    for (int i = 0; i < table.getCount(); i++) {
                        entries.add(parseVatTableEntry((Struct) table.getRow(i)));
                    }
                } catch (Exception ex) { }

                return entries;
            }
        };
    }

    /**
     * Writes the four fields parsePackageLine reads; every amount must be non-null since
     * toBigDecimal is called on each.
     */
    private static Struct packPackageLine(PrinterModel.Payment line) {
        MapStruct struct = new MapStruct();

        struct.putString("ProductName", line.getProductName());
        struct.putDecimal("Amount", line.getAmount().toBigDecimal());
        struct.putDecimal("Price", line.getPrice().toBigDecimal());
        struct.putDecimal("Quantity", line.getQuantity().toBigDecimal());

        return struct;
    }

    private static Table packPackageLines(List<PrinterModel.Payment> lines) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < lines.size(); i++) {
            table.add(packPackageLine(lines.get(i)));
        }

        return table;
    }

    private static Struct packShopInfo(PrinterModel.ItemDetails info) {
        MapStruct struct = new MapStruct();

        struct.putString("BankAccount", info.getBankAccount());
        struct.putString("BDO", info.getBdo());
        struct.putString("City", info.getCity());
        struct.putString("MiastoPoczta", info.getMiastoPoczta());
        struct.putString("Name", info.getName());
        struct.putString("Nip", info.getNip());
        struct.putString("StreetBuildingApartment", info.getStreetBuildingApartment());
        struct.putString("ZIPCode", info.getZipCode());

        return struct;
    }

    private static Struct packTaxPayerInfo(PrinterModel.Details info) {
        MapStruct struct = new MapStruct();

        struct.putString("City", info.getCity());
        struct.putString("MiastoPoczta", info.getMiastoPoczta());
        struct.putString("Name", info.getName());
        struct.putString("Nip", info.getNip());
        struct.putString("StreetBuildingApartment", info.getStreetBuildingApartment());
        struct.putString("ZIPCode", info.getZipCode());
        struct.putString("Description", info.getDescription());

        return struct;
    }

    /**
     * rate must be non-null, as every getter is called without a check. packSaleLine guards this
     * call with a try, so a line without a rate just lacks Vat, while packVatEntry does not, so a
     * VAT entry without a rate makes packing fail.
     */
    private static Struct packTaxRate(RowView rate) {
        MapStruct struct = new MapStruct();

        struct.putString("ExternalId", rate.getExternalId());
        struct.putString("Name", rate.getName());
        struct.putDecimal("NumericValue", rate.getValue().toBigDecimal());
        struct.putDecimal("NumericValueAsHundredth", rate.getGrossValue().toBigDecimal());

        struct.putBoolean("isDeleted", rate.isLoaded());
        struct.putBoolean("isReadOnly", rate.isReadOnly());
        struct.putBoolean("isTaxFree", rate.isExempt());
        struct.putBoolean("isZeroTechniczne", rate.isZeroRate());

        return struct;
    }

    /**
     * The command travels as its name under Function; an unmapped constant makes commandName throw
     * ConnectionException before anything is returned.
     */
    static MapStruct packCommand(FiscalCommand command) throws ConnectionException {
        MapStruct struct = new MapStruct();
        struct.putString("Function", commandName(command));
        return struct;
    }

    /**
     * Writes card transaction data for transfer. Keys are paired with getters by position rather
     * than meaning, for example TransactionType holds getLanguage and TermIdent holds
     * getReferenceNumber, and parseTransaction reads the same keys back into CardPaymentData.
     * Three optional amounts are written only when non-null; getDccAmount, getVerificationMethod
     * and getCard are used without a check and must be non-null.
     */
    static MapStruct packTransaction(PaymentTerminal.TransactionData data, boolean copy) {
        MapStruct struct = new MapStruct();

        // Copy is written only here; parseTransaction does not read it back.
        struct.putBoolean("Copy", copy);
        struct.putString("TransactionType", data.getLanguage());
        struct.putDate("TransactionDateTime", data.getTransactionDate().getTime());
        struct.putDate("ExpirationDateTime", data.getDateTime().getTime());

        struct.putString("TermIdent", data.getReferenceNumber());
        struct.putString("IdentCodeMID", data.getCardholderName());

        struct.putInteger("TransNumber", data.getSequenceNumber());
        struct.putInteger("BatchNumber", data.getStatusCode());
        struct.putInteger("Stan", data.getOperationCode());
        struct.putString("CardName", data.getPaymentScheme());
        struct.putString("CommCode", data.getCardBrand());
        struct.putString("CardDataInputMode", data.getTerminalId());
        struct.putString("PrimaryAccountNumber", data.getCardExpiry());
        struct.putInteger("TransAmount", data.getReceiptCopies());
        struct.putString("CardHolderVerif", data.getAuthorizationMethod());
        struct.putString("ApprovalCode", data.getOperator());
        struct.putString("AuthSourceCode", data.getDescription());
        struct.putString("MsgReceipt", data.getMerchantName());
        struct.putString("ResponseCode", data.getAuthorizationCode());
        struct.putInteger("PosNumber", data.getTimeoutSeconds());
        struct.putInteger("PosTransNumber", data.getRetryCount());
        struct.putString("PosCashierName", data.getMessage());
        struct.putDecimal("CashbackAmountAuthorized", data.getDccAmount().toBigDecimal());

        // DCC_CurrencyAmount, DCC_ConversionRate and DCC_ConversionCommision are optional;
        // parseTransaction reads each inside its own try, so a failed read leaves the matching
        // setter uncalled.
        if (data.getTip() != null) {
            struct.putDecimal("DCC_CurrencyAmount", data.getTip().toBigDecimal());
        }

        if (data.getAmount() != null) {
            struct.putDecimal("DCC_ConversionRate", data.getAmount().toBigDecimal());
        }

        struct.putString("DCC_CurrencyShortcut", data.getAid());

        if (data.getCashback() != null) {
            struct.putDecimal("DCC_ConversionCommision", data.getCashback().toBigDecimal());
        }

        struct.putString("DCC_ConversionMarkUp", data.getReceiptNumber());
        struct.putString("DCC_ConversionMarkUpText", data.getTvr());
        struct.putString("DCC_Service", data.getCardName());
        struct.putString("DCC_Statement", data.getSignature());

        struct.putString("EMV_AID", data.getAtc());
        struct.putString("EMV_TC", data.getResponseCode());
        struct.putString("EMV_ATC", data.getErrorMessage());
        struct.putString("EMV_AAC", data.getCurrencyName());
        struct.putString("EMV_ARQC", data.getCardNumberMasked());

        // These three values are passed through new String(...) before storing; the other string
        // fields are stored as returned.
        struct.putString("ReferenceCode", new String(data.getIssuer()));
        struct.putString("Service", new String(data.getProcessorName()));
        struct.putString("MarketingText", new String(data.getMerchantAddress()));
        struct.putString("AuthorizationText", data.getInvoiceNumber());
        // Stored as toString() of the verification method; parseTransaction turns it back with
        // CardholderVerification.valueOf, which needs an exact constant name.
        struct.putString("AuthorizationMethod", data.getVerificationMethod().toString());

        // The card's settings travel as a nested struct in the packShopSettings layout and come
        // back through parseShopSettings.
        struct.putStruct("POSShopInfo", packShopSettings(data.getCard()));

        return struct;
    }

    /**
     * Eager counterpart of packTransaction: most fields are read and set at once with no catch, so
     * any failure there reaches the caller, while the four decimal fields are each read in their
     * own try and skipped if they fail. Copy is not read.
     */
    static PaymentTerminal.TransactionData parseTransaction(Struct source) {
        CardPaymentData data = new CardPaymentData();

        data.setTransactionKind(source.getString("TransactionType"));
        data.setTransactionDate(source.getDate("TransactionDateTime"));
        data.setDateTime(source.getDate("ExpirationDateTime"));
        data.setRrn(source.getString("TermIdent"));
        data.setCardholderName(source.getString("IdentCodeMID"));

        data.setSequenceNumber(source.getInteger("TransNumber"));
        data.setStatusCode(source.getInteger("BatchNumber"));
        data.setResponseCode(source.getInteger("Stan"));
        data.setBatchNumber(source.getString("CardName"));
        data.setCardScheme(source.getString("CommCode"));
        data.setTerminalId(source.getString("CardDataInputMode"));
        data.setExpiryDate(source.getString("PrimaryAccountNumber"));
        data.setAttempts(source.getInteger("TransAmount"));
        data.setPrintLine(source.getString("CardHolderVerif"));
        data.setOperatorId(source.getString("ApprovalCode"));
        data.setMerchantId(source.getString("AuthSourceCode"));
        data.setFirstLine(source.getString("MsgReceipt"));
        data.setAuthCode(source.getString("ResponseCode"));
        data.setTransactionType(source.getInteger("PosNumber"));
        data.setServiceFee(source.getInteger("PosTransNumber"));
        data.setCustomerCopyText(source.getString("PosCashierName"));

        try {
            // CashbackAmountAuthorized is written by packTransaction without a condition, yet it
            // is read here under its own guard like the optional amounts.
            data.setTotalAmount(fromDecimal(source.getBigDecimal("CashbackAmountAuthorized")));
        } catch (Exception exc) { }

        try {
            data.setBalance(fromDecimal(source.getBigDecimal("DCC_CurrencyAmount")));
        } catch (Exception exc) { }

        try {
            data.setAmount(fromDecimal(source.getBigDecimal("DCC_ConversionRate")));
        } catch (Exception exc) { }

        data.setAid(source.getString("DCC_CurrencyShortcut"));

        try {
            data.setCashback(fromDecimal(source.getBigDecimal("DCC_ConversionCommision")));
        } catch (Exception exc) { }

        data.setReceiptNumber(source.getString("DCC_ConversionMarkUp"));
        data.setApplicationLabel(source.getString("DCC_ConversionMarkUpText"));
        data.setCardType(source.getString("DCC_Service"));
        data.setReceiptFooter(source.getString("DCC_Statement"));
        data.setStatusText(source.getString("EMV_AID"));
        data.setTerminalSerial(source.getString("EMV_TC"));
        data.setErrorText(source.getString("EMV_ATC"));
        data.setCurrency(source.getString("EMV_AAC"));
        data.setMaskedPan(source.getString("EMV_ARQC"));
        data.setIssuerName(source.getString("ReferenceCode"));
        data.setAcquirerName(source.getString("Service"));
        data.setSecondLine(source.getString("MarketingText"));
        data.setStan(source.getString("AuthorizationText"));
        // valueOf throws IllegalArgumentException for a string that is not a constant name, and
        // this call has no guard.
        data.setCardholderVerification(PaymentTerminal.TransactionData.CardholderVerification.valueOf(source.getString("AuthorizationMethod")));
        // POSShopInfo is wrapped lazily by parseShopSettings; its fields are read only when that
        // view's getters are called.
        data.setDevice(parseShopSettings(source.getStruct("POSShopInfo")));

        return data;
    }

    /**
     * Each group nests its payment forms as a table. Form types travel as payment form type codes (PosDatabase.PaymentType values),
     * not names.
     */
    static Table packExtTypeGroups(FiscalPrinter.Group[] groups) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < groups.length; i++) {
            // One row per group with its id under ExtType, its count and its total value.
            MapStruct group = new MapStruct();
            group.putInteger("ExtType", groups[i].getId());
            group.putInteger("Count", groups[i].getCount());
            group.putDecimal("Value", groups[i].getValue().toBigDecimal());

            ArrayTable forms = new ArrayTable(Struct.FieldType.STRUCT);

            FiscalPrinter.PaymentFormEntry[] entries = groups[i].getItems();

            // Each group's payment form entries become a nested PaymentForms table, one row per
            // entry in order; getItems() must not return null.
            for (int j = 0; j < entries.length; j++) {
                MapStruct form = new MapStruct();
                form.putString("CurrencyName", entries[j].getDescription());
                form.putString("PaymentFormName", entries[j].getCode());
                // getPaymentType().getValue() gives the integer code; a null payment type throws
                // NullPointerException here.
                form.putInteger("Type", entries[j].getPaymentType().getValue());
                form.putInteger("Count", entries[j].getCount());
                form.putDecimal("Value", entries[j].getValue().toBigDecimal());
                forms.add(form);
            }

            group.putTable("PaymentForms", forms);
            table.add(group);
        }

        return table;
    }

    /**
     * One row per currency through packCurrency; parseCurrencies reads them back.
     */
    static Table packCurrencies(FiscalPrinter.Payment[] currencies) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < currencies.length; i++) {
            table.add(packCurrency(currencies[i]));
        }

        return table;
    }

    /**
     * Builds the array row by row; parseCurrency wraps any RuntimeException in UdrException, so
     * the first bad row aborts the whole conversion and no partial array is returned.
     */
    static FiscalPrinter.Payment[] parseCurrencies(Table table) throws UdrException {
        FiscalPrinter.Payment[] currencies = new FiscalPrinter.Payment[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            currencies[i] = parseCurrency((Struct) table.getRow(i));
        }

        return currencies;
    }

    /**
     * Writes the six company fields parseCompany reads back; company must be non-null.
     */
    static Struct packCompany(FiscalPrinter.Address company) {
        MapStruct struct = new MapStruct();

        struct.putString("City", company.getCity());
        struct.putString("Name", company.getName());
        struct.putString("NameAbbrev", company.getNameAbbrev());
        struct.putString("Nip", company.getNip());
        struct.putString("StreetBuildingApartment", company.getStreetBuildingApartment());
        struct.putString("ZIPCode", company.getZipCode());

        return struct;
    }

    /**
     * Lazy Address view over the keys packCompany writes, with the empty string for anything
     * unreadable.
     */
    static FiscalPrinter.Address parseCompany(final Struct source) {
        return new FiscalPrinter.Address() {
            @Override
            public String getCity() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getZipCode() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStreetBuildingApartment() {
                try {
                    return source.getString("StreetBuildingApartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNameAbbrev() {
                try {
                    return source.getString("NameAbbrev");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Writes a discount as its value and an integer type code from Discount.typeCode; parsePayment
     * rebuilds a Discount from the same two keys.
     */
    static Struct packPayment(FiscalPrinter.Discount discount) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("Value", discount.getValue().toBigDecimal());
        struct.putInteger("Type", Discount.typeCode(discount.getType()));

        return struct;
    }

    /**
     * Stores the five DisplayData amounts under payment-total keys: Change holds getNet,
     * ChangeInCurrency holds getTax, CurrencyRate holds getDiscount, Total holds getAmount and
     * TotalInCurrency holds getGross. parseInvoicePayment reads them back by the same pairing;
     * getHeader is not stored.
     */
    private static Struct packInvoicePayment(DisplayData payment) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("Change", payment.getNet().toBigDecimal());
        struct.putDecimal("ChangeInCurrency", payment.getTax().toBigDecimal());
        struct.putDecimal("CurrencyRate", payment.getDiscount().toBigDecimal());
        struct.putDecimal("Total", payment.getAmount().toBigDecimal());
        struct.putDecimal("TotalInCurrency", payment.getGross().toBigDecimal());

        return struct;
    }

    /**
     * Eager and unguarded: both fields are read at once and a failure reaches the caller; Discount
     * receives the type code first and the value second.
     */
    static FiscalPrinter.Discount parsePayment(Struct source) {
        return new Discount(source.getInteger("Type"), source.getBigDecimal("Value"));
    }

    private static Table packInvoicePayments(DisplayData[] payments) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < payments.length; i++) {
            table.add(packInvoicePayment(payments[i]));
        }

        return table;
    }

    /**
     * Maps error codes to the integers 0 to 3 for transfer. Any constant without a case falls to
     * 0, which errorTypeOf reads back as IO_ERROR, and a null code throws NullPointerException at
     * the switch.
     */
    static Integer errorCodeOf(PrinterException.ErrorCode code) {
        switch (code) {
            case IO_ERROR:
                return 0;
            case LINE_ERROR:
                return 1;
            case TRANSACTION_ERROR:
                return 2;
            case OPERATION_NOT_POSSIBLE:
                return 3;
        }

        return 0;
    }

    /**
     * discount, its type and its value must be non-null; packSaleLine calls this without a guard.
     */
    private static Struct packDiscountSetting(DiscountSetting discount) {
        MapStruct struct = new MapStruct();

        struct.putString("Type", discount.getType().toString());
        struct.putDecimal("Value", discount.getValue().toBigDecimal());

        return struct;
    }

    /**
     * Inverse of errorCodeOf; any other integer, for example 7, gives IO_ERROR. code must not be
     * null, because comparing an Integer with an int unboxes it.
     */
    static PrinterException.ErrorCode errorTypeOf(Integer code) {
        if (code == 0) {
            return PrinterException.ErrorCode.IO_ERROR;
        }

        if (code == 1) {
            return PrinterException.ErrorCode.LINE_ERROR;
        }

        if (code == 2) {
            return PrinterException.ErrorCode.TRANSACTION_ERROR;
        }

        if (code == 3) {
            return PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE;
        }

        return PrinterException.ErrorCode.IO_ERROR;
    }

    /**
     * Writes the seven currency fields parseCurrency reads back; the order here differs from the
     * PaymentLine constructor order used there, which has no effect because fields are matched by
     * key.
     */
    private static Struct packCurrency(FiscalPrinter.Payment currency) {
        MapStruct struct = new MapStruct();

        struct.putString("Code", currency.getCode());
        struct.putString("Name", currency.getName());
        struct.putString("NameAbbrev", currency.getNameAbbrev());
        struct.putBoolean("IsDefault", currency.isDefault());
        struct.putDecimal("Rate", currency.getRate().toBigDecimal());
        struct.putDecimal("Value", currency.getValue().toBigDecimal());
        struct.putDecimal("ValueInDefaultCurrency", currency.getValueInDefaultCurrency().toBigDecimal());

        return struct;
    }

    /**
     * Writes a receipt or invoice model with its nested parts. Many string keys carry getters of
     * unrelated names, for example BaseReceiptDocumentNumber holds getFooter and KsefLink holds
     * getCity; parseReceipt maps each key back to the same getter, so both sides must change
     * together. Apart from getTaxPayerInfo nothing is checked for null: each amount, date, nested
     * info and list is dereferenced.
     */
    static MapStruct packReceipt(PrinterModel invoice) {
        MapStruct struct = new MapStruct();

        struct.putString("BaseReceiptDocumentNumber", invoice.getFooter());
        struct.putString("BaseReceiptFiscalNumber", invoice.getName2());
        struct.putString("BaseReportFiscalNumber", invoice.getStatus());
        struct.putString("CashierName", invoice.getLabel());
        struct.putString("Comment", invoice.getComment());
        // The footer travels under "StopkaDok", which the view's getText reads back.
        struct.putString("StopkaDok", invoice.getText());
        struct.putString("DocumentAdditionalTitle", invoice.getOperator());
        // DocumentComment carries getDate, a string, not the DocumentDate written further down.
        struct.putString("DocumentComment", invoice.getDate());
        struct.putString("DocumentName", invoice.getPostCode());
        struct.putString("DocumentNumber", invoice.getDocumentNumber());
        struct.putString("GroupsGTU", invoice.getCashier());
        struct.putString("InvoiceAdditionalInfoMeterInfo", invoice.getUnit());
        struct.putString("InvoiceAdditionalInfoName", invoice.getPhone());
        struct.putString("InvoiceAdditionalInfoRegistrationNumber", invoice.getTitle());
        struct.putString("PaymentMethod", invoice.getPaymentMethod());
        struct.putString("PhraseText", invoice.getSerialNumber());
        struct.putString("PosName", invoice.getPosName());
        // PaymentType is stored as toString() of the value; parseReceipt reads it with
        // PeriodType.valueOf and falls back to DAY.
        struct.putString("PaymentType", invoice.getPaymentType().toString());
        struct.putString("PackagesDocNo", invoice.getPackagesDocNo());
        struct.putString("InvoiceSaleType", invoice.getInvoiceSaleType());
        struct.putString("KsefTitle", invoice.getAddress());
        struct.putString("KsefNo", invoice.getVatNumber());
        struct.putString("KsefDate", invoice.getKsefDate());
        struct.putString("KsefStatus", invoice.getKsefStatus());
        struct.putString("KsefLinkTitle", invoice.getMemo());
        struct.putString("KsefLink", invoice.getCity());
        struct.putString("KsefLinkFooter", invoice.getNote());
        struct.putString("KsefLinkCertTitle", invoice.getPrefix());
        struct.putString("KsefLinkCert", invoice.getGroup());
        struct.putString("KsefLinkCertFooter", invoice.getCustomer());

        struct.putDecimal("PackagesSoldAmount", invoice.getPackagesSoldAmount().toBigDecimal());
        struct.putDecimal("PackagesReturnedAmount", invoice.getPackagesReturnedAmount().toBigDecimal());
        struct.putDecimal("Total", invoice.getTotal().toBigDecimal());
        struct.putDecimal("TotalDiscount", invoice.getDeposit().toBigDecimal());
        struct.putDecimal("TotalNettoSP", invoice.getTotalNettoSp().toBigDecimal());
        struct.putDecimal("TotalPackages", invoice.getTotalPackages().toBigDecimal());
        struct.putDecimal("TotalVatSP", invoice.getTotalVatSp().toBigDecimal());
        struct.putDecimal("TotalWithPackages", invoice.getMargin().toBigDecimal());
        struct.putDecimal("ValuePaid", invoice.getValuePaid().toBigDecimal());
        struct.putDecimal("ValueToPay", invoice.getValueToPay().toBigDecimal());
        struct.putDecimal("VatTotalBrutto", invoice.getVatTotalBrutto().toBigDecimal());
        struct.putDecimal("VatTotalNetto", invoice.getVatTotalNetto().toBigDecimal());
        struct.putDecimal("VatTotalVat", invoice.getVatTotalVat().toBigDecimal());
        struct.putDecimal("PackagesDocTotalValue", invoice.getPackagesDocTotalValue().toBigDecimal());

        struct.putBoolean("isDuplicate", invoice.isDuplicate());
        struct.putBoolean("isSourceRetailValueBrutto", invoice.isSourceRetailValueBrutto());

        // Dates go through toDate(); parseReceipt turns them back with DateUtils.fromDate and
        // substitutes the current time when one cannot be read.
        struct.putDate("DocumentDate", invoice.getDocumentDate().toDate());
        struct.putDate("DocumentDateOfSale", invoice.getDocumentDateOfSale().toDate());
        struct.putDate("PaymentDate", invoice.getPaymentDate().toDate());

        struct.putStruct("ShopInfo", packShopInfo(invoice.getShopInfo()));
        struct.putStruct("CustomerInfo", packCustomerInfo(invoice.getCustomerInfo()));

        // TaxPayerInfo is the only optional part; parseReceipt catches its absence and leaves it
        // null.
        if (invoice.getTaxPayerInfo() != null) {
            struct.putStruct("TaxPayerInfo", packTaxPayerInfo(invoice.getTaxPayerInfo()));
        }

        // The five collections become nested tables that parseReceipt converts back eagerly when
        // it is called.
        struct.putTable("Payments", packInvoicePayments(invoice.getPayments()));
        struct.putTable("VatInfo", packVatEntries(invoice.getVatInfo()));

        struct.putTable("Items", packSaleLines(invoice.getItems()));
        struct.putTable("PackagesSold", packPackageLines(invoice.getPackagesSold()));
        struct.putTable("PackagesReturned", packPackageLines(invoice.getPackagesReturned()));

        return struct;
    }

    /**
     * Name, the amount under ValueInCurrency and the value under Value; parsePaymentDescription
     * reads the same keys.
     */
    private static Struct packPaymentDescription(FiscalPrinter.NamedAmount description) {
        MapStruct struct = new MapStruct();

        struct.putString("Name", description.getName());
        struct.putDecimal("ValueInCurrency", description.getAmount().toBigDecimal());
        struct.putDecimal("Value", description.getValue().toBigDecimal());

        return struct;
    }

    /**
     * Builds a PrinterModel from a packed receipt in two stages. The nested parts are parsed now:
     * ShopInfo, CustomerInfo and the five tables have no guard, so if any of them cannot be read
     * the call fails, while TaxPayerInfo is optional. Scalar fields are read lazily on each getter
     * call with the usual defaults, and the nested parts come back as the same instances every
     * time.
     */
    static PrinterModel parseReceipt(final Struct source) {
        final PrinterModel.ItemDetails shopInfo = parseShopInfo(source.getStruct("ShopInfo"));

        final PrinterModel.ReceiptDetails customerInfo = parseCustomerInfo(source.getStruct("CustomerInfo"));

        PrinterModel.Details parsedTaxPayerInfo = null;

        // A failure to read TaxPayerInfo is swallowed, leaving null, which matches packReceipt
        // skipping the key when the info is null.
        try {
            parsedTaxPayerInfo = parseTaxPayerInfo(source.getStruct("TaxPayerInfo"));
        } catch (Exception ex) {
        }

        final DisplayData[] payments = parseInvoicePayments(source.getTable("Payments"));
        final TaxSummary[] vatInfo = parseVatEntries(source.getTable("VatInfo"));
        final List<PrinterModel.Line> items = parseSaleLines(source.getTable("Items"));
        final List<PrinterModel.Payment> packagesSold = parsePackageLines(source.getTable("PackagesSold"));
        final List<PrinterModel.Payment> packagesReturned = parsePackageLines(source.getTable("PackagesReturned"));

        // Copied into a final local because the anonymous class can capture only final or
        // effectively final variables, and parsedTaxPayerInfo is assigned twice.
        final PrinterModel.Details taxPayerInfo = parsedTaxPayerInfo;

        return new PrinterModel() {
            @Override
            public Decimal getValueToPay() {
                try {
                    return fromDecimal(source.getBigDecimal("ValueToPay"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getPaymentMethod() {
                try {
                    return source.getString("PaymentMethod");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isDuplicate() {
                // An unreadable isDuplicate flag reads as false, so the document then counts as
                // not a duplicate.
                try {
                    return source.getBoolean("isDuplicate");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public CalendarDate getPaymentDate() {
                try {
                    return DateUtils.fromDate(source.getDate("PaymentDate"));
                } catch (Exception ex) {
                    // As with the other dates here, the fallback is the current time at each call.
                    return DateUtils.now();
                }
            }

            @Override
            public String getPackagesDocNo() {
                try {
                    return source.getString("PackagesDocNo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getPackagesReturnedAmount() {
                try {
                    return fromDecimal(source.getBigDecimal("PackagesReturnedAmount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getCashier() {
                try {
                    // GroupsGTU carries getCashier in both directions, one of the renamed pairings
                    // in packReceipt.
                    return source.getString("GroupsGTU");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getFooter() {
                try {
                    return source.getString("BaseReceiptDocumentNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getOperator() {
                try {
                    return source.getString("DocumentAdditionalTitle");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNote() {
                try {
                    return source.getString("KsefLinkFooter");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public CalendarDate getDocumentDateOfSale() {
                try {
                    return DateUtils.fromDate(source.getDate("DocumentDateOfSale"));
                } catch (Exception ex) {
                    return DateUtils.now();
                }
            }

            @Override
            public String getDate() {
                try {
                    return source.getString("DocumentComment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getVatTotalBrutto() {
                try {
                    return fromDecimal(source.getBigDecimal("VatTotalBrutto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getSerialNumber() {
                try {
                    return source.getString("PhraseText");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getTotalNettoSp() {
                try {
                    return fromDecimal(source.getBigDecimal("TotalNettoSP"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPackagesSoldAmount() {
                try {
                    return fromDecimal(source.getBigDecimal("PackagesSoldAmount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public PeriodType getPaymentType() {
                try {
                    // Falls back to DAY when PaymentType is unreadable or not an exact PeriodType
                    // constant name.
                    return PeriodType.valueOf(source.getString("PaymentType"));
                } catch (Exception ex) {
                    return PeriodType.DAY;
                }
            }

            @Override
            public String getTitle() {
                try {
                    return source.getString("InvoiceAdditionalInfoRegistrationNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getAddress() {
                try {
                    return source.getString("KsefTitle");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getPosName() {
                try {
                    return source.getString("PosName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getVatNumber() {
                try {
                    return source.getString("KsefNo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCity() {
                try {
                    return source.getString("KsefLink");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getPostCode() {
                try {
                    return source.getString("DocumentName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getPhone() {
                try {
                    return source.getString("InvoiceAdditionalInfoName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getLabel() {
                try {
                    return source.getString("CashierName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getMemo() {
                try {
                    return source.getString("KsefLinkTitle");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getTotal() {
                try {
                    return fromDecimal(source.getBigDecimal("Total"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getTotalPackages() {
                try {
                    return fromDecimal(source.getBigDecimal("TotalPackages"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getDeposit() {
                try {
                    // TotalDiscount carries getDeposit, as packReceipt stores it.
                    return fromDecimal(source.getBigDecimal("TotalDiscount"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getDocumentNumber() {
                try {
                    return source.getString("DocumentNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public CalendarDate getDocumentDate() {
                try {
                    return DateUtils.fromDate(source.getDate("DocumentDate"));
                } catch (Exception ex) {
                    return DateUtils.now();
                }
            }

            @Override
            public String getStatus() {
                try {
                    return source.getString("BaseReportFiscalNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getPackagesDocTotalValue() {
                try {
                    return fromDecimal(source.getBigDecimal("PackagesDocTotalValue"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getComment() {
                try {
                    return source.getString("Comment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getInvoiceSaleType() {
                try {
                    return source.getString("InvoiceSaleType");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public DisplayData[] getPayments() {
                // Returns the array parsed when parseReceipt ran, so all callers share the same
                // array and see each other's changes to it.
                return payments;
            }

            @Override
            public ItemDetails getShopInfo() {
                return shopInfo;
            }

            @Override
            public ReceiptDetails getCustomerInfo() {
                return customerInfo;
            }

            @Override
            public String getName2() {
                try {
                    return source.getString("BaseReceiptFiscalNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getUnit() {
                try {
                    return source.getString("InvoiceAdditionalInfoMeterInfo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getGroup() {
                try {
                    return source.getString("KsefLinkCert");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getKsefStatus() {
                try {
                    return source.getString("KsefStatus");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getText() {
                try {
                    return source.getString("StopkaDok");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getVatTotalNetto() {
                try {
                    return fromDecimal(source.getBigDecimal("VatTotalNetto"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getTotalVatSp() {
                try {
                    return fromDecimal(source.getBigDecimal("TotalVatSP"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public String getCustomer() {
                try {
                    return source.getString("KsefLinkCertFooter");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getKsefDate() {
                try {
                    return source.getString("KsefDate");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Decimal getVatTotalVat() {
                try {
                    return fromDecimal(source.getBigDecimal("VatTotalVat"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getMargin() {
                try {
                    // TotalWithPackages carries getMargin, as packReceipt stores it.
                    return fromDecimal(source.getBigDecimal("TotalWithPackages"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getValuePaid() {
                try {
                    return fromDecimal(source.getBigDecimal("ValuePaid"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Details getTaxPayerInfo() {
                return taxPayerInfo;
            }

            @Override
            public List<Line> getItems() {
                return items;
            }

            @Override
            public List<PrinterModel.Payment> getPackagesSold() {
                return packagesSold;
            }

            @Override
            public List<PrinterModel.Payment> getPackagesReturned() {
                return packagesReturned;
            }

            @Override
            public TaxSummary[] getVatInfo() {
                return vatInfo;
            }

            @Override
            public boolean isSourceRetailValueBrutto() {
                try {
                    return source.getBoolean("isSourceRetailValueBrutto");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getPrefix() {
                try {
                    return source.getString("KsefLinkCertTitle");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * One row per description in order; an empty array gives an empty table.
     */
    private static Table packPaymentDescriptions(FiscalPrinter.NamedAmount[] descriptions) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < descriptions.length; i++) {
            table.add(packPaymentDescription(descriptions[i]));
        }

        return table;
    }

    /**
     * One row per SaleItem in array order; parsePaymentTotalsList reads them back.
     */
    static Table packPaymentTotals(FiscalPrinter.SaleItem[] infos) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < infos.length; i++) {
            table.add(packPaymentTotal(infos[i]));
        }

        return table;
    }

    /**
     * Writes the same keys parsePaymentTotals reads, with the card and coupon descriptions as
     * nested tables; every amount getter and both description arrays must be non-null.
     */
    private static Struct packPaymentTotal(FiscalPrinter.SaleItem info) {
        MapStruct struct = new MapStruct();

        struct.putString("CurrencyCode", info.getCurrencyCode());
        struct.putDecimal("CurrencyRate", info.getCurrencyRate().toBigDecimal());
        struct.putBoolean("IsDefaultCurrency", info.isDefaultCurrency());
        struct.putDecimal("Cash", info.getCash().toBigDecimal());
        struct.putDecimal("CashInCurrency", info.getCashInCurrency().toBigDecimal());
        struct.putDecimal("MoneyTransfer", info.getMoneyTransfer().toBigDecimal());
        struct.putDecimal("MoneyTransferInCurrency", info.getMoneyTransferInCurrency().toBigDecimal());
        struct.putDecimal("Card", info.getCard().toBigDecimal());
        struct.putDecimal("CardInCurrency", info.getCardInCurrency().toBigDecimal());
        struct.putTable("CardDescription", packPaymentDescriptions(info.getCards()));
        struct.putString("CardCode", info.getCardCode());
        struct.putDecimal("Check", info.getCheck().toBigDecimal());
        struct.putDecimal("CheckInCurrency", info.getCheckInCurrency().toBigDecimal());
        struct.putString("CheckNumber", info.getCheckNumber());
        struct.putDecimal("Credit", info.getCredit().toBigDecimal());
        struct.putDecimal("CreditInCurrency", info.getCreditInCurrency().toBigDecimal());
        struct.putString("CreditCardCode", info.getCreditCardCode());
        struct.putDecimal("Coupon", info.getCoupon().toBigDecimal());
        struct.putDecimal("CouponInCurrency", info.getCouponInCurrency().toBigDecimal());
        struct.putTable("CouponDescription", packPaymentDescriptions(info.getCoupons()));
        struct.putDecimal("Residual", info.getResidual().toBigDecimal());
        struct.putDecimal("ResidualInCurrency", info.getResidualInCurrency().toBigDecimal());
        struct.putDecimal("Total", info.getTotal().toBigDecimal());
        struct.putDecimal("TotalInCurrency", info.getTotalInCurrency().toBigDecimal());
        struct.putDecimal("Change", info.getChange().toBigDecimal());
        struct.putDecimal("ChangeInCurrency", info.getChangeInCurrency().toBigDecimal());

        return struct;
    }

    /**
     * The first row that fails raises UdrException from parsePaymentTotals and ends the loop, so
     * the caller gets either every row or an exception.
     */
    static FiscalPrinter.SaleItem[] parsePaymentTotalsList(Table table) throws UdrException {
        FiscalPrinter.SaleItem[] infos = new FiscalPrinter.SaleItem[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            infos[i] = parsePaymentTotals((Struct) table.getRow(i));
        }

        return infos;
    }

    /**
     * Writes one report line in the flat layout parseReceiptItem reads. getCounter() and
     * getTaxGroup() are called once per field; with views from parseReceiptItem each call returns
     * a new object over the same row, so the values agree. The VAT letter is stored as "" + char,
     * a one-character string.
     */
    private static Struct packReceiptItem(ReportItemView item) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("Amount", item.getAmount().toBigDecimal());
        struct.putDecimal("Price", item.getVatRate().toBigDecimal());
        struct.putString("Name", item.getName());
        struct.putString("UnitName", item.getText());
        struct.putString("DiscountType", item.getCounter().getType().toString());
        struct.putDecimal("DiscountValue", item.getCounter().getValue().toBigDecimal());
        struct.putString("VatRateLetter", "" + item.getTaxGroup().getSymbol());
        struct.putDecimal("VatRateValue", item.getTaxGroup().getValue().toBigDecimal());
        struct.putBoolean("VatRateIsTaxFree", item.getTaxGroup().isExempt());

        return struct;
    }

    /**
     * Stores each description under Desc, one row per string in order; parseDescriptions reads
     * them back.
     */
    static Table packDescriptions(String[] descriptions) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < descriptions.length; i++) {
            MapStruct struct = new MapStruct();
            struct.putString("Desc", descriptions[i]);
            table.add(struct);
        }

        return table;
    }

    /**
     * Writes a VAT table entry flat, with its rate under Rate-prefixed keys, in the layout
     * parseVatTableEntry reads; entry and its rate must be non-null.
     */
    private static Struct packVatTableEntry(ValueEntry entry) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("Brutto", entry.getBrutto().toBigDecimal());
        struct.putDecimal("Value", entry.getValue().toBigDecimal());

        struct.putString("RateLetter", "" + entry.getRate().getSymbol());
        struct.putDecimal("RateValue", entry.getRate().getValue().toBigDecimal());
        struct.putBoolean("RateIsTaxFree", entry.getRate().isExempt());

        return struct;
    }

    /**
     * Eager and unguarded; a row that is not a Struct, or has no readable Desc, stops the
     * conversion.
     */
    static String[] parseDescriptions(Table table) {
        String[] descriptions = new String[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            descriptions[i] = ((Struct) table.getRow(i)).getString("Desc");
        }

        return descriptions;
    }

    /**
     * Writes one invoice line in the layout parseSaleLine reads. Discount is packed without a
     * guard, so getDiscount() must be non-null here, whereas the nested Vat is optional.
     */
    private static Struct packSaleLine(PrinterModel.Line line) {
        MapStruct struct = new MapStruct();

        struct.putString("Barcode", line.getBarcode());
        struct.putString("Description1", line.getDescription1());
        struct.putString("Description2", line.getDescription2());
        struct.putString("Description3", line.getDescription3());
        struct.putString("Description4", line.getDescription4());
        struct.putString("Description5", line.getDescription5());
        struct.putString("DispenserNo", line.getDispenserNo());
        struct.putString("ProductName", line.getProductName());
        struct.putString("UnitName", line.getUnitName());
        struct.putString("VatRate", line.getVatRate());

        struct.putDecimal("AmountBrutto", line.getAmountBrutto().toBigDecimal());
        struct.putDecimal("AmountNetto", line.getAmountNetto().toBigDecimal());
        struct.putStruct("Discount", packDiscountSetting(line.getDiscount()));
        struct.putDecimal("DiscountValue", line.getDiscountValue().toBigDecimal());
        struct.putDecimal("PriceBaseBrutto", line.getPriceBaseBrutto().toBigDecimal());
        struct.putDecimal("PriceBaseNetto", line.getPriceBaseNetto().toBigDecimal());
        struct.putDecimal("PriceNetto", line.getPriceNetto().toBigDecimal());
        struct.putDecimal("PriceBrutto", line.getPriceBrutto().toBigDecimal());
        struct.putDecimal("Quantity", line.getQuantity().toBigDecimal());
        struct.putDecimal("VatAmount", line.getVatAmount().toBigDecimal());

        // A failure while packing the rate, such as a null getVat() making packTaxRate throw
        // NullPointerException, leaves Vat out of the struct; parseSaleLine then returns null from
        // getVat.
        try {
            struct.putStruct("Vat", packTaxRate(line.getVat()));
        } catch (Exception ex) { }

        return struct;
    }

    /**
     * packItems, packPackages and packPackageItems produce the same rows through packReceiptItem,
     * in list order, in the layout parseReceiptLists reads back.
     */
    static Table packItems(ArrayList<ReportItemView> items) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (ReportItemView item : items) {
            table.add(packReceiptItem(item));
        }

        return table;
    }

    private static Table packSaleLines(List<PrinterModel.Line> lines) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < lines.size(); i++) {
            table.add(packSaleLine(lines.get(i)));
        }

        return table;
    }

    /**
     * Identical to packItems; only the method name differs.
     */
    static Table packPackages(ArrayList<ReportItemView> items) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (ReportItemView item : items) {
            table.add(packReceiptItem(item));
        }

        return table;
    }

    /**
     * Writes Brutto, Netto and Vat with the rate nested under VatRate; packTaxRate is called
     * unguarded, so getVatRate() must be non-null.
     */
    private static Struct packVatEntry(TaxSummary summary) {
        MapStruct struct = new MapStruct();

        struct.putDecimal("Brutto", summary.getBrutto().toBigDecimal());
        struct.putDecimal("Netto", summary.getNetto().toBigDecimal());
        struct.putDecimal("Vat", summary.getVat().toBigDecimal());
        struct.putStruct("VatRate", packTaxRate(summary.getVatRate()));

        return struct;
    }

    /**
     * Same rows as packItems and packPackages.
     */
    static Table packPackageItems(ArrayList<ReportItemView> items) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (ReportItemView item : items) {
            table.add(packReceiptItem(item));
        }

        return table;
    }

    /**
     * One row per summary in array order, read back by parseVatEntries.
     */
    private static Table packVatEntries(TaxSummary[] summaries) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < summaries.length; i++) {
            table.add(packVatEntry(summaries[i]));
        }

        return table;
    }

    /**
     * Builds rows through packVatTableEntry, the layout parseReceiptLists reads for
     * getPaymentItems.
     */
    static Table packVatRateEntries(ArrayList<ValueEntry> entries) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (ValueEntry entry : entries) {
            table.add(packVatTableEntry(entry));
        }

        return table;
    }

    /**
     * Writes the seven address fields parseAddress reads back; address must be non-null.
     */
    static Struct packAddress(TransportOrder.CustomerAddress address) {
        MapStruct struct = new MapStruct();

        struct.putString("CustomerName", address.getCustomerName());
        struct.putString("StreetBuildingApartment", address.getStreetBuildingApartment());
        struct.putString("CityZipCode", address.getCityZipCode());
        struct.putString("City", address.getCity());
        struct.putString("ZIPCode", address.getZipCode());
        struct.putString("Nip", address.getNip());
        struct.putString("PhoneNumber", address.getPhoneNumber());

        return struct;
    }

    /**
     * Writes a cashier shift report. The operator's name parts and the two shift times are what
     * parseShift reads directly; the rest of the struct is handed as a whole to
     * CustomShiftReportDef. The operator and every amount and date must be non-null, and the
     * payment totals and the cash-in and cash-out groups travel as nested tables.
     */
    static MapStruct packShiftReport(FiscalPrinter.CashStatusReport report) {
        MapStruct struct = new MapStruct();

        struct.putString("OperatorName", report.getOperator().getName());
        struct.putString("OperatorFirstName", report.getOperator().getFirstName());
        struct.putString("OperatorFamilyName", report.getOperator().getFamilyName());
        struct.putString("EcrNumber", report.getECRNumber());

        struct.putDate("ShiftBeginTime", report.getShiftBeginTime().toDate());
        struct.putDate("ShiftEndTime", report.getShiftEndTime().toDate());

        struct.putDecimal("TotalIncome", report.getTotalIncome().toBigDecimal());
        struct.putDecimal("TotalOutcome", report.getTotalOutcome().toBigDecimal());

        // Per-currency payment totals nested in the row layout parsePaymentTotalsList reads.
        struct.putTable("PaymentInfo", packPaymentTotals(report.getPaymentInfo()));

        struct.putDecimal("TotalCashIn", report.getTotalCashIn().toBigDecimal());
        struct.putDecimal("TotalCashOut", report.getTotalCashOut().toBigDecimal());
        struct.putDecimal("TotalCash", report.getTotalCash().toBigDecimal());
        struct.putDecimal("TotalCashInForBill", report.getTotalCashInForBill().toBigDecimal());
        struct.putDecimal("TotalChange", report.getTotalChange().toBigDecimal());

        struct.putInteger("TotalReceiptCount", report.getTotalReceiptCount());
        struct.putInteger("TotalCanceledReceiptCount", report.getTotalCanceledReceiptCount());
        struct.putInteger("TotalStornoCount", report.getTotalStornoCount());

        struct.putDecimal("TotalDeposit", report.getTotalDeposit().toBigDecimal());
        struct.putDecimal("TotalDepositReturned", report.getTotalDepositReturned().toBigDecimal());

        struct.putDecimal("TotalKaucjaDRS", report.getTotalKaucjaDrs().toBigDecimal());
        struct.putDecimal("TotalKaucjaDRSReturned", report.getTotalKaucjaDrsReturned().toBigDecimal());
        struct.putDecimal("TotalKaucjaDRSCount", report.getTotalKaucjaDrsCount().toBigDecimal());
        struct.putDecimal("TotalKaucjaDRSReturnedCount", report.getTotalKaucjaDrsReturnedCount().toBigDecimal());

        struct.putInteger("IleKuponowKaucyjnych", report.getCouponCount());
        struct.putDecimal("WartKuponowKaucyjnych", report.getCouponValue().toBigDecimal());
        struct.putDecimal("TotalPrepaid", report.getTotalPrepaid().toBigDecimal());
        struct.putInteger("TotalPrepaidCount", report.getPrepaidCount());
        struct.putDecimal("TotalBill", report.getTotalBill().toBigDecimal());
        struct.putDecimal("TotalSale", report.getTotalSale().toBigDecimal());
        struct.putDecimal("TotalDiscountRazem", report.getTotalDiscountRazem().toBigDecimal());
        struct.putDecimal("TotalDiscountParagony", report.getTotalDiscountParagony().toBigDecimal());
        struct.putDecimal("TotalDiscountFaktury", report.getTotalDiscountFaktury().toBigDecimal());
        struct.putDecimal("TotalPercentDiscount", report.getTotalPercentDiscount().toBigDecimal());
        struct.putDecimal("TotalValueDiscount", report.getTotalValueDiscount().toBigDecimal());
        struct.putInteger("ReceiptWithDiscountCount", report.getReceiptWithDiscountCount());
        struct.putInteger("FakturyWithDiscountCount", report.getFakturyWithDiscountCount());
        struct.putInteger("TotalBillCount", report.getBillCount());

        // Cash-in and cash-out totals grouped by ExtType, each group with its own PaymentForms
        // table, as packExtTypeGroups builds them.
        struct.putTable("CashInByExtType", packExtTypeGroups(report.getCashInByExtType()));
        struct.putTable("CashOutByExtType", packExtTypeGroups(report.getCashOutByExtType()));

        return struct;
    }

    /**
     * Lazy DisplayData view reading the five keys packInvoicePayment writes, by the same pairing:
     * getAmount reads Total, getDiscount reads CurrencyRate, getTax reads ChangeInCurrency, getNet
     * reads Change and getGross reads TotalInCurrency. getHeader is not transmitted and returns
     * null.
     */
    private static DisplayData parseInvoicePayment(final Struct source) {
        return new DisplayData() {
            @Override
            public CodeHolder getHeader() {
                return null;
            }

            @Override
            public Decimal getAmount() {
                try {
                    return fromDecimal(source.getBigDecimal("Total"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getDiscount() {
                try {
                    return fromDecimal(source.getBigDecimal("CurrencyRate"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getTax() {
                try {
                    return fromDecimal(source.getBigDecimal("ChangeInCurrency"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getNet() {
                try {
                    return fromDecimal(source.getBigDecimal("Change"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getGross() {
                try {
                    return fromDecimal(source.getBigDecimal("TotalInCurrency"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }
        };
    }

    /**
     * Reads the operator's three name parts and the shift start and end at once, with no guard, so
     * a failed read of any of them fails the call. The remaining fields stay in the struct passed
     * to CustomShiftReportDef.
     */
    static FiscalPrinter.CashStatusReport parseShift(Struct source) throws PrinterException {
        OperatorData operator = new OperatorData(source.getString("OperatorName"), source.getString("OperatorFirstName"), source.getString("OperatorFamilyName"), "", "");

        // getDate(...).getTime() gives epoch milliseconds, which DateUtils.fromMillis turns into a
        // CalendarDate; a null date would throw NullPointerException here.
        CalendarDate shiftBegin = DateUtils.fromMillis(source.getDate("ShiftBeginTime").getTime());
        CalendarDate shiftEnd = DateUtils.fromMillis(source.getDate("ShiftEndTime").getTime());

        return new CustomShiftReportDef(operator, source, shiftBegin, shiftEnd);
    }

    /**
     * Array sized by getCount, one lazy view per row, in table order.
     */
    private static DisplayData[] parseInvoicePayments(Table table) {
        DisplayData[] payments = new DisplayData[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            payments[i] = parseInvoicePayment((Struct) table.getRow(i));
        }

        return payments;
    }

    /**
     * Writes shop settings under keys that do not follow the getter names, for example getLogo
     * under Apartment and getTaxId under BankName; parseShopSettings reads each key back into the
     * getter it came from. settings must be non-null.
     */
    static Struct packShopSettings(FiscalSettings settings) {
        MapStruct struct = new MapStruct();

        struct.putString("Apartment", settings.getLogo());
        struct.putString("BankAccount", settings.getCountry());
        struct.putString("BankDomyslny", settings.getPhone());
        struct.putString("BankName", settings.getTaxId());
        struct.putString("BDO", settings.getTimeFormat());
        struct.putString("City", settings.getHeader());
        struct.putString("Email", settings.getReceiptNote());
        struct.putString("Fax", settings.getBankAccount());
        struct.putString("Gmina", settings.getStoreId());
        struct.putString("House", settings.getOwnerName());
        struct.putString("KontoDomyslne", settings.getCurrency());
        struct.putString("MiastoPoczta", settings.getVatRate());
        struct.putString("Name", settings.getName());
        struct.putString("Nip", settings.getWebsite());
        struct.putString("PhoneNumber", settings.getLanguage());
        struct.putString("Poczta", settings.getSerialNumber());
        struct.putString("Powiat", settings.getPrinterModel());
        struct.putString("ShortName", settings.getDateFormat());
        struct.putString("Street", settings.getCashier());
        struct.putString("UlicaDomLokal", settings.getTimezone());
        struct.putString("Wojewodztwo", settings.getEmail());
        struct.putString("ZIPCode", settings.getTrailer());
        struct.putInteger("Rola", settings.getMaxCopies());
        struct.putInteger("ShopNumber", settings.getPrecision());

        return struct;
    }

    /**
     * Lazy DiscountSetting over the struct packDiscountSetting writes; Type must be an exact
     * constant name, otherwise NONE, and an unreadable Value gives ZERO.
     */
    private static DiscountSetting parseDiscountSetting(final Struct source) {
        return new DiscountSetting() {
            @Override
            public DiscountSetting.DiscountType getType() {
                try {
                    return DiscountSetting.DiscountType.valueOf(source.getString("Type"));
                } catch (Exception ex) {
                    return DiscountSetting.DiscountType.NONE;
                }
            }

            @Override
            public Decimal getValue() {
                try {
                    return fromDecimal(source.getBigDecimal("Value"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }
        };
    }

    /**
     * Read-only FiscalSettings view over the struct packShopSettings writes. Each getter reads the
     * key its value was stored under, with the empty string or 0 as fallback; every setter does
     * nothing, and getOwnerAddress, getFooter and getPort return the empty string and getDecimals
     * 0 because they are not transmitted.
     */
    static FiscalSettings parseShopSettings(final Struct source) {
        return new FiscalSettings() {
            @Override
            public void setOwnerName(String value) {
            }

            @Override
            public void setOwnerAddress(String value) {
            }

            @Override
            public String getOwnerAddress() {
                return "";
            }

            @Override
            public String getTaxId() {
                try {
                    // BankName holds getTaxId, matching packShopSettings.
                    return source.getString("BankName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public Integer getDecimals() {
                return 0;
            }

            @Override
            public void setTaxId(String value) {
            }

            @Override
            public void setPhone(String value) {
            }

            @Override
            public String getPhone() {
                try {
                    return source.getString("BankDomyslny");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setEmail(String value) {
            }

            @Override
            public String getEmail() {
                try {
                    // Wojewodztwo holds getEmail, as packShopSettings writes it.
                    return source.getString("Wojewodztwo");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setWebsite(String value) {
            }

            @Override
            public void setBankAccount(String value) {
            }

            @Override
            public void setDecimals(Integer value) {
            }

            @Override
            public void setCurrency(String value) {
            }

            @Override
            public String getCurrency() {
                try {
                    return source.getString("KontoDomyslne");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getBankAccount() {
                try {
                    return source.getString("Fax");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setFooter(String value) {
            }

            @Override
            public String getFooter() {
                return "";
            }

            @Override
            public void setHeader(String value) {
            }

            @Override
            public void setTrailer(String value) {
            }

            @Override
            public String getHeader() {
                try {
                    return source.getString("City");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getTrailer() {
                try {
                    return source.getString("ZIPCode");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getWebsite() {
                try {
                    return source.getString("Nip");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getNip() {
                // getNip and getWebsite both read Nip, since packShopSettings fills that key from
                // getWebsite.
                return getWebsite();
            }

            @Override
            public String getOwnerName() {
                try {
                    return source.getString("House");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getVatRate() {
                try {
                    return source.getString("MiastoPoczta");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("Name");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getLogo() {
                try {
                    return source.getString("Apartment");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCashier() {
                try {
                    return source.getString("Street");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public int getPrecision() {
                try {
                    // ShopNumber holds getPrecision; 0 when unreadable.
                    return source.getInteger("ShopNumber");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public String getDateFormat() {
                try {
                    return source.getString("ShortName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getTimeFormat() {
                try {
                    return source.getString("BDO");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getLanguage() {
                try {
                    return source.getString("PhoneNumber");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCountry() {
                try {
                    return source.getString("BankAccount");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getReceiptNote() {
                try {
                    return source.getString("Email");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setPrecision(int value) {
            }

            @Override
            public String getTimezone() {
                try {
                    return source.getString("UlicaDomLokal");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getStoreId() {
                try {
                    return source.getString("Gmina");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setMaxCopies(Integer value) {
            }

            @Override
            public void setLanguage(String value) {
            }

            @Override
            public void setCountry(String value) {
            }

            @Override
            public String getPort() {
                return "";
            }

            @Override
            public int getMaxCopies() {
                try {
                    // Rola holds getMaxCopies; 0 when unreadable.
                    return source.getInteger("Rola");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public String getPrinterModel() {
                try {
                    return source.getString("Powiat");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getSerialNumber() {
                try {
                    return source.getString("Poczta");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public void setPrinterModel(String value) {
            }

            // The EORI number does not travel with the shop data.
            @Override
            public String getOwnerCode() {
                return "";
            }
        };
    }

    /**
     * Lazy ItemSnapshot over one row of an order's Items or ItemsDone table. Reads the keys
     * packItemSnapshot writes plus IsDishByWeight, AbbrevName, KitchenPrinterNumberTab and
     * ItemKitchenTime, which that packer does not write, so they default after such a round trip.
     * duplicate, toProperties, getItemType and getItemState return null, and isPartialDone returns
     * false.
     */
    private static Item.ItemSnapshot parseItemSnapshot(final Struct source) {
        return new Item.ItemSnapshot() {
            @Override
            public boolean isChangedOnlyGastroComment() {
                try {
                    return source.getBoolean("ChangedOnlyGastroComment");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public int[] getKitchenPrinterNumbers() {
                ArrayList<Integer> numbers = new ArrayList<>();

                try {
                    // KitchenPrinterNumberTab rows are read as plain Integer values, not structs;
                    // a row of another type fails the cast and stops the loop, keeping the numbers
                    // read so far.
                    Table table = source.getTable("KitchenPrinterNumberTab");

                    for (int i = 0; i < table.getCount(); i++) {
                        numbers.add((Integer) table.getRow(i));
                    }
                } catch (Exception ex) {
                }

                // Copies into an int array, unboxing each Integer; an unreadable table yields a
                // zero-length array.
                int[] result = new int[numbers.size()];

                for (int i = 0; i < numbers.size(); i++) {
                    result[i] = numbers.get(i);
                }

                return result;
            }

            @Override
            public boolean isDishByWeight() {
                try {
                    return source.getBoolean("IsDishByWeight");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getCommentsToItem() {
                try {
                    return source.getString("CommentsToItem");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getAbbrevName() {
                try {
                    return source.getString("AbbrevName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public ItemType getItemType() {
                return null;
            }

            @Override
            public Decimal getQuantity() {
                try {
                    return fromDecimal(source.getBigDecimal("ItemQuantity"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Decimal getPrice() {
                try {
                    return fromDecimal(source.getBigDecimal("Price"));
                } catch (Exception ex) {
                    return ZERO;
                }
            }

            @Override
            public Item.ItemSnapshot duplicate() {
                return null;
            }

            @Override
            public Struct toProperties() {
                return null;
            }

            @Override
            public boolean isChanged() {
                try {
                    return source.getBoolean("Changed");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public UUID getUuid() {
                try {
                    // UUID.fromString rejects both malformed text and the literal "null" that
                    // packItemSnapshot stores for a null UUID, and either case gives null.
                    return UUID.fromString(source.getString("UUID"));
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public int getItemId() {
                try {
                    return source.getInteger("ItemId");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public String getName() {
                try {
                    return source.getString("ItemName");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription5() {
                try {
                    return source.getString("Description5");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription4() {
                try {
                    return source.getString("Description4");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription3() {
                try {
                    return source.getString("Description3");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription2() {
                try {
                    return source.getString("Description2");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getCommentsToMelviLixItem() {
                try {
                    return source.getString("CommentsToMelviLixItem");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public String getDescription1() {
                try {
                    return source.getString("Description1");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isFinalized() {
                try {
                    return source.getBoolean("Finalized");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String getParentUuid() {
                try {
                    // Returned as stored, so a null parent written by packItemSnapshot comes back
                    // as the text "null" rather than null or empty.
                    return source.getString("ParentUUID");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isPartialDone() {
                return false;
            }

            @Override
            public String getStornoType() {
                try {
                    return source.getString("StornoType");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            public boolean isFormulaItem() {
                try {
                    return source.getBoolean("FormulaItem");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public CalendarDate getKitchenTime() {
                try {
                    // The only getter in this view that catches Throwable; any failure, including
                    // an absent ItemKitchenTime, gives null.
                    return DateUtils.fromDate(source.getDate("ItemKitchenTime"));
                } catch (Throwable ex) {
                    return null;
                }
            }

            @Override
            public boolean isFirstMelviLixItem() {
                try {
                    return source.getBoolean("FirstMelviLixItem");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public ItemState getItemState() {
                return null;
            }

            @Override
            public boolean isStorno() {
                try {
                    return source.getBoolean("ItemStorno");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public int getItemOrder() {
                try {
                    return source.getInteger("ItemOrder");
                } catch (Exception ex) {
                    return 0;
                }
            }

            @Override
            public boolean isMelviLixItem() {
                try {
                    return source.getBoolean("MelviLixItem");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            public String[] getGastroComments() {
                ArrayList<String> comments = new ArrayList<>();

                try {
                    Table table = source.getTable("SelectedGastroComments");

                    for (int i = 0; i < table.getCount(); i++) {
                        // Each row holds one comment under GastroComments, as packItemSnapshot
                        // writes them; order is kept.
                        comments.add(((Struct) table.getRow(i)).getString("GastroComments"));
                    }
                } catch (Exception ex) {
                }

                return comments.toArray(new String[comments.size()]);
            }

            @Override
            public String getMelviLixName() {
                try {
                    return source.getString("MelviLixName");
                } catch (Exception ex) {
                    return "";
                }
            }
        };
    }

    /**
     * Writes device status, pairing each value with an Is flag. The two totalizer tables are
     * packed only when their flag is true and are otherwise empty, and Cash is written as ZERO
     * when its flag is false, so readers must check the flag to tell zero from unknown. Counts,
     * the unique number and the version strings are written whatever their flags say.
     */
    static Struct packStatus(FiscalPrinter.DeviceStatus status) {
        MapStruct struct = new MapStruct();

        struct.putBoolean("IsReceiptCount", status.isReceiptCount());
        struct.putInteger("ReceiptCount", status.getReceiptCount());

        struct.putBoolean("IsReceiptFinishedCount", status.isReceiptFinishedCount());
        struct.putInteger("ReceiptFinishedCount", status.getReceiptFinishedCount());

        struct.putBoolean("IsInvoiceCount", status.isInvoiceCount());
        struct.putInteger("InvoiceCount", status.getInvoiceCount());

        struct.putBoolean("IsReportCount", status.isReportCount());
        struct.putInteger("ReportCount", status.getReportCount());

        struct.putBoolean("IsTotalizers", status.isTotalizers());
        // The ternary keeps getTotalizers() from being called when IsTotalizers is false.
        struct.putTable("Totalizers", status.isTotalizers() ? packTotalizers(status.getTotalizers()) : new ArrayTable(Struct.FieldType.STRUCT));

        struct.putBoolean("IsTotalizersFV", status.isTotalizersFV());
        struct.putTable("TotalizersFV", status.isTotalizersFV() ? packTotalizers(status.getTotalizersFV()) : new ArrayTable(Struct.FieldType.STRUCT));

        struct.putBoolean("IsCash", status.isCash());
        // When IsCash is false, ZERO is written and getCash() is not called.
        struct.putDecimal("Cash", (status.isCash() ? status.getCash() : ZERO).toBigDecimal());

        struct.putBoolean("IsWorkMode", status.isWorkMode());

        // Only FISCAL and TRAINING produce a WorkMode entry; any other mode leaves the key out,
        // and a null mode throws NullPointerException at the switch.
        switch (status.getWorkMode()) {
            case FISCAL:
                struct.putString("WorkMode", "FISCAL");
                break;
            case TRAINING:
                struct.putString("WorkMode", "TRAINING");
                break;
        }

        struct.putBoolean("IsRAMClearCount", status.isRamClearCount());
        struct.putInteger("RAMClearCount", status.getRamClearCount());

        struct.putBoolean("IsUniqueNumber", status.isUniqueNumber());
        struct.putString("UniqueNumber", status.getUniqueNumber());

        struct.putBoolean("IsVersionInfo", status.isVersionInfo());
        struct.putString("DeviceType", status.getDeviceType());
        struct.putString("FirmwareVersion", status.getFirmwareVersion());

        return struct;
    }

    /**
     * Reads all seven currency fields at once in PaymentLine's constructor order: name,
     * abbreviation, code, default flag, value, rate and value in default currency; a
     * RuntimeException becomes UdrException with the caught exception as cause.
     */
    private static FiscalPrinter.Payment parseCurrency(Struct source) throws UdrException {
        try {
            return new PaymentLine(source.getString("Name"), source.getString("NameAbbrev"), source.getString("Code"), source.getBoolean("IsDefault"), fromDecimal(source.getBigDecimal("Value")), fromDecimal(source.getBigDecimal("Rate")),
                    fromDecimal(source.getBigDecimal("ValueInDefaultCurrency")));
        } catch (RuntimeException ex) {
            throw new UdrException(ex.getMessage(), ex);
        }
    }

    /**
     * No field is read here; the struct goes to StatusInfo as it is.
     */
    static FiscalPrinter.DeviceStatus wrapStatus(Struct source) {
        return new StatusInfo(source);
    }

    /**
     * Eager and unguarded; ReceiptItem takes the name, then Value, then ValueInCurrency.
     */
    private static FiscalPrinter.NamedAmount parsePaymentDescription(final Struct source) {
        String name = source.getString("Name");
        BigDecimal value = source.getBigDecimal("Value");
        BigDecimal valueInCurrency = source.getBigDecimal("ValueInCurrency");

        return new ReceiptItem(name, value, valueInCurrency);
    }

    /**
     * Writes one row per VAT totalizer with rate value, exemption flag, gross total and VAT total,
     * the keys parseVatTotal reads. Each element, its rate and both amounts must be non-null.
     */
    static Table packTotalizers(FiscalPrinter.Payment2[] totalizers) {
        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < totalizers.length; i++) {
            MapStruct struct = new MapStruct();

            struct.putDecimal("VatRateValue", totalizers[i].getVatRate().getValue().toBigDecimal());
            struct.putBoolean("IsTaxFree", totalizers[i].getVatRate().isExempt());
            struct.putDecimal("TotalBrutto", totalizers[i].getGross().toBigDecimal());
            struct.putDecimal("TotalVat", totalizers[i].getTax().toBigDecimal());

            // A failed add is printed to standard error and that row is skipped; the loop carries
            // on with the next totalizer.
            try {
                table.add(struct);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return table;
    }

    /**
     * Sized from getCount; parsePaymentDescription reads each row at once, so a bad row fails the
     * whole table, and parsePaymentTotals turns a RuntimeException from it into UdrException.
     */
    private static FiscalPrinter.NamedAmount[] parsePaymentDescriptions(Table table) {
        FiscalPrinter.NamedAmount[] descriptions = new FiscalPrinter.NamedAmount[table.getCount()];

        for (int i = 0; i < table.getCount(); i++) {
            descriptions[i] = parsePaymentDescription((Struct) table.getRow(i));
        }

        return descriptions;
    }

    /**
     * Eager, unguarded read of one totalizer row; ReceiptTotals receives gross total, VAT total,
     * rate value and exemption flag in that order.
     */
    static FiscalPrinter.Payment2 parseVatTotal(Struct source) {
        BigDecimal totalBrutto = source.getBigDecimal("TotalBrutto");
        BigDecimal totalVat = source.getBigDecimal("TotalVat");
        BigDecimal vatRateValue = source.getBigDecimal("VatRateValue");

        boolean taxFree = source.getBoolean("IsTaxFree");

        return new ReceiptTotals(totalBrutto, totalVat, vatRateValue, taxFree);
    }

    /**
     * Commands that packCommand sends in the Function field. The text sent for each is fixed by
     * commandName and accepted by parseCommand, not taken from the constant name; a new constant
     * needs a case in commandName and a branch in parseCommand, or commandName throws
     * ConnectionException for it and parseCommand never returns it.
     */
    enum FiscalCommand {
        beginFiscalReceipt,
        cancelReceipt,
        cashIn,
        cashOut,
        closeConnection,
        displayMessage,
        endFiscalReceipt,
        getDeviceDateTime,
        getMaxLinesCount,
        getPrinterStatus,
        getRecItemRoundupMethod,
        initialize,
        isCashCalculated,
        isDepositAsOnlyItemAllowed,
        isDepositInFirstLineAllowed,
        isDepositReturnedInFirstLineAllowed,
        isInTransaction,
        isPackageFractionalQuantityAllowed,
        operatorLogOff,
        operatorLogOn,
        paperFeed,
        printCustomReport,
        printDailyReport,
        printPeriodicReport,
        printRecItem,
        printRecPackage,
        printSubTotal,
        printTotalCash,
        setParams,
        stornoRecItem,
        stornoRecPackage,
        openDrawer,
        printRTAP,
        printRTAS,
        printRTAN,
        printRTC,
        printRTD,
        printRTE,
        isZeroTotalizersAllowed,
        printKitchenDoc,
        printPreliminaryBill,
        printOrderNumber,
        vatInvoiceBegin,
        vatInvoicePrintItem,
        vatInvoiceEnd,
        vatInvoice,
        isVatInvoiceSupported,
        printTransportOrder
    }
}
