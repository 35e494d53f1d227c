/*
 * Maps a numeric currency code to one text attribute of a currency: its country, its name or its
 * alphabetic code. The public lookup method first turns the number into a small immutable
 * CurrencyEntry through a large switch. A second switch over CurrencyField then picks which of
 * that entry's three strings to return. No state is kept between calls: each call builds a fresh
 * entry, so the class needs no setup and calls can come in any order or from several threads at
 * once. Numbers without a case fall to a blank entry whose strings are all empty.
 */
package app.tlv;

/*
 * Looks up ISO 4217 currency details (country, name or alphabetic code) by numeric currency code.
 * Unknown codes yield empty strings.
 */
public class CurrencyLookup {
    /**
     * Gets its result in two steps. The numeric switch resolves the code to one entry, and the
     * field switch then reads a single attribute of that entry, so both arguments are needed on
     * every call. For example, lookup(CODE, 978) picks the Andorra/Euro entry and returns "EUR",
     * while lookup(COUNTRY, 978) returns "Andorra". Switching on a null field throws
     * NullPointerException, as Java does for any switch on a null enum, and that happens after the
     * entry is built. An unknown number returns "" for every field.
     */
    public static String lookup(CurrencyField field, int numericCode) {
        // Every branch of the following switch assigns this, including the default, so Java sees
        // it as definitely assigned before the field switch reads it; a new case that forgot the
        // assignment would not compile.
        CurrencyEntry entry;
        // The cases are plain int constants in ascending order, but order has no effect on
        // matching. Two cases with the same number would be a compile error, so each numeric code
        // maps to at most one entry. Numbers outside the listed set, including 0, negatives and
        // anything above 998, reach the default. Each break matters: without one, control falls
        // into the next case and its entry overwrites this one, so lookup(CODE, 8) would silently
        // return the next currency's code.
        switch(numericCode) {
            case 8:
                // The numericCode argument given to each entry repeats the case label; lookup
                // itself never reads it back, so keeping the two in step matters only to code that
                // reads the entry's field directly.
                entry = new CurrencyEntry("Albania", "Lek", "ALL", 8);
                break;
            case 12:
                entry = new CurrencyEntry("Algeria", "Algerian Dinar", "DZD", 12);
                break;
            case 20:
                // An empty country is kept for several entries, such as this one, 40, 56, 280 and
                // 356. A COUNTRY lookup for these returns "" even though the code is known, so an
                // empty result does not prove the code is unknown; only an empty CODE lookup is a
                // sign of that.
                entry = new CurrencyEntry("", "Andorran Peseta", "ADP", 20);
                break;
            case 31:
                entry = new CurrencyEntry("Azerbaijan", "Azerbaijan Manat", "AZN", 31);
                break;
            case 32:
                entry = new CurrencyEntry("Argentina", "Argentine Peso", "ARS", 32);
                break;
            case 36:
                entry = new CurrencyEntry("Australia", "Australian Dollar", "AUD", 36);
                break;
            case 40:
                entry = new CurrencyEntry("", "Austrian Schilling", "ATS", 40);
                break;
            case 44:
                entry = new CurrencyEntry("Bahamas", "Bahamian Dollar", "BSD", 44);
                break;
            case 48:
                entry = new CurrencyEntry("Bahrain", "Bahraini Dinar", "BHD", 48);
                break;
            case 50:
                entry = new CurrencyEntry("Bangladesh", "Taka", "BDT", 50);
                break;
            case 51:
                entry = new CurrencyEntry("Armenia", "Armenian Dram", "AMD", 51);
                break;
            case 52:
                entry = new CurrencyEntry("Barbados", "Barbados Dollar", "BBD", 52);
                break;
            case 56:
                entry = new CurrencyEntry("", "Belgium Francs", "BEF", 56);
                break;
            case 60:
                entry = new CurrencyEntry("Bermuda", "Bermudian Dollar", "BMD", 60);
                break;
            case 64:
                entry = new CurrencyEntry("Bhutan", "Ngultrum", "BTN", 64);
                break;
            case 68:
                entry = new CurrencyEntry("Bolivia", "Boliviano", "BOB", 68);
                break;
            case 72:
                entry = new CurrencyEntry("Botswana", "Pula", "BWP", 72);
                break;
            case 84:
                entry = new CurrencyEntry("Belize", "Belize Dollar", "BZD", 84);
                break;
            case 90:
                entry = new CurrencyEntry("Solomon Islands", "Solomon Islands Dollar", "SBD", 90);
                break;
            case 96:
                entry = new CurrencyEntry("Brunei Darussalam", "Brunei Dollar", "BND", 96);
                break;
            case 100:
                entry = new CurrencyEntry("Bulgaria", "Lev", "BGL", 100);
                break;
            case 104:
                entry = new CurrencyEntry("Myanmar", "Kyat", "MMK", 104);
                break;
            case 108:
                entry = new CurrencyEntry("Burundi", "Burundi Franc", "BIF", 108);
                break;
            case 116:
                // Strings are returned exactly as stored, with no trimming. A COUNTRY lookup for
                // 116 therefore returns the name with its trailing space, and callers comparing it
                // to other text must allow for that.
                entry = new CurrencyEntry("Cambodia ", "Riel", "KHR", 116);
                break;
            case 124:
                entry = new CurrencyEntry("Canada", "Canadian Dollar", "CAD", 124);
                break;
            case 132:
                entry = new CurrencyEntry("Cape Verde", "Cape Verde Escudo", "VE", 132);
                break;
            case 136:
                entry = new CurrencyEntry("Cayman Islands", "Cayman Islands Dollar", "KYD", 136);
                break;
            case 144:
                entry = new CurrencyEntry("Sri Lanka", "Sri Lanka Rupee", "LKR", 144);
                break;
            // Bulgaria appears under two numbers, this one with "BGL" and 975 with "BGN". A lookup
            // by country or name alone cannot tell them apart; only the numeric code selects
            // between them.
            case 152:
                entry = new CurrencyEntry("Chile", "Chilean Peso", "CLP", 152);
                break;
            case 156:
                entry = new CurrencyEntry("China", "Yuan Renminbi", "CNY", 156);
                break;
            case 170:
                entry = new CurrencyEntry("Colombia", "Colombian Peso", "COP", 170);
                break;
            case 174:
                entry = new CurrencyEntry("Comoros", "Comoro Franc", "KMF", 174);
                break;
            case 188:
                entry = new CurrencyEntry("Costa Rica", "Costa Rican Colon", "CRC", 188);
                break;
            case 191:
                entry = new CurrencyEntry("Croatia/Hrvatska", "Croatian Kuna", "HRK", 191);
                break;
            case 192:
                entry = new CurrencyEntry("Cuba", "Cuban Peso", "CUP", 192);
                break;
            case 203:
                entry = new CurrencyEntry("Czech Republic", "Czech Koruna", "CZK", 203);
                break;
            case 208:
                entry = new CurrencyEntry("Denmark", "Danish Krone", "DKK", 208);
                break;
            case 214:
                entry = new CurrencyEntry("Dominican Republic", "Dominican Peso", "DOP", 214);
                break;
            case 222:
                entry = new CurrencyEntry("El Salvador", "El Salvador Colon", "SVC", 222);
                break;
            case 230:
                entry = new CurrencyEntry("Ethiopia", "Ethiopian Birr", "ETB", 230);
                break;
            case 232:
                entry = new CurrencyEntry("Eritrea", "Nakfa", "ERN", 232);
                break;
            case 233:
                entry = new CurrencyEntry("Estonia", "Kroon", "EEK", 233);
                break;
            case 238:
                entry = new CurrencyEntry("Falkland Islands (Malvinas)", "Falkland Islands Pound", "FKP", 238);
                break;
            case 242:
                entry = new CurrencyEntry("Fiji", "Fiji Dollar", "FJD", 242);
                break;
            case 246:
                entry = new CurrencyEntry("", "Markka", "FIM", 246);
                break;
            case 262:
                entry = new CurrencyEntry("Djibouti", "Djibouti Franc", "DJF", 262);
                break;
            case 270:
                entry = new CurrencyEntry("Gambia", "Dalasi", "GMD", 270);
                break;
            case 280:
                entry = new CurrencyEntry("", "Deutsche Mark", "DEM", 280);
                break;
            case 288:
                entry = new CurrencyEntry("Ghana", "Cedi", "GHC", 288);
                break;
            case 292:
                entry = new CurrencyEntry("Gibraltar", "Gibraltar Pound", "GIP", 292);
                break;
            case 300:
                entry = new CurrencyEntry("", "Drachma", "GRD", 300);
                break;
            case 320:
                entry = new CurrencyEntry("Guatemala", "Quetzal", "GTQ", 320);
                break;
            case 324:
                entry = new CurrencyEntry("Guinea", "Guinea Franc", "GNF", 324);
                break;
            case 328:
                entry = new CurrencyEntry("Guyana", "Guyana Dollar", "GYD", 328);
                break;
            case 332:
                entry = new CurrencyEntry("Haiti", "Gourde", "HTG", 332);
                break;
            case 340:
                entry = new CurrencyEntry("Honduras", "Lempira", "HNL", 340);
                break;
            case 344:
                entry = new CurrencyEntry("Hong Kong", "Hong Kong Dollar", "HKD", 344);
                break;
            case 348:
                entry = new CurrencyEntry("Hungary", "Forint", "HUF", 348);
                break;
            case 352:
                entry = new CurrencyEntry("Iceland", "Iceland Krona", "ISK", 352);
                break;
            case 356:
                entry = new CurrencyEntry("", "Indian Rupee", "INR", 356);
                break;
            case 360:
                entry = new CurrencyEntry("Indonesia", "Rupiah", "IDR", 360);
                break;
            case 364:
                entry = new CurrencyEntry("Iran", "Iranian Rial", "IRR", 364);
                break;
            case 368:
                entry = new CurrencyEntry("Iraq", "Iraqi Dinar", "IQD", 368);
                break;
            case 372:
                entry = new CurrencyEntry("", "Irish Pound (Punt)", "IEP", 372);
                break;
            case 376:
                entry = new CurrencyEntry("Israel", "New Israeli Sheqel", "ILS", 376);
                break;
            case 380:
                entry = new CurrencyEntry("", "Lira", "ITL", 380);
                break;
            case 388:
                entry = new CurrencyEntry("Jamaica", "Jamaican Dollar", "JMD", 388);
                break;
            case 392:
                entry = new CurrencyEntry("Japan", "Yen", "JPY", 392);
                break;
            case 398:
                entry = new CurrencyEntry("Kazakhstan", "Tenge", "KZT", 398);
                break;
            case 400:
                entry = new CurrencyEntry("Jordan", "Jordanian Dinar", "JOD", 400);
                break;
            case 404:
                entry = new CurrencyEntry("Kenya", "Kenyan Shilling", "KES", 404);
                break;
            case 408:
                entry = new CurrencyEntry("Korea (North Korea)", "North Korean Won", "KPW", 408);
                break;
            case 410:
                entry = new CurrencyEntry("Korea (South Korea)", "Won", "KRW", 410);
                break;
            case 414:
                entry = new CurrencyEntry("Kuwait", "Kuwaiti Dinar", "KWD", 414);
                break;
            case 417:
                entry = new CurrencyEntry("Kyrgyzstan", "Som", "KGS", 417);
                break;
            case 418:
                entry = new CurrencyEntry("Lao", "Kip", "LAK", 418);
                break;
            case 422:
                entry = new CurrencyEntry("Lebanon", "Lebanese Pound", "LBP", 422);
                break;
            case 426:
                entry = new CurrencyEntry("Lesotho", "Loti", "LSL", 426);
                break;
            case 428:
                entry = new CurrencyEntry("Latvia", "Latvian Lats", "LVL", 428);
                break;
            case 430:
                entry = new CurrencyEntry("Liberia", "Liberian Dollar", "LRD", 430);
                break;
            case 434:
                entry = new CurrencyEntry("Libya", "Lybian Dinar", "LYD", 434);
                break;
            case 440:
                entry = new CurrencyEntry("Lithuania", "Lithuanian Litas", "LTL", 440);
                break;
            case 442:
                entry = new CurrencyEntry("", "Luxembourg Franc", "LUF", 442);
                break;
            case 446:
                entry = new CurrencyEntry("Macau", "Pataca", "MOP", 446);
                break;
            case 450:
                entry = new CurrencyEntry("Madagascar", "Malagasy Franc", "MGF", 450);
                break;
            case 454:
                entry = new CurrencyEntry("Malawi", "Kwacha", "MWK", 454);
                break;
            case 458:
                entry = new CurrencyEntry("Malaysia", "Malaysian Ringgit", "MYR", 458);
                break;
            case 462:
                entry = new CurrencyEntry("Maldives", "Rufiyaa", "MVR", 462);
                break;
            case 470:
                // As with 116, the stored string carries a trailing space and lookup passes it
                // through unchanged.
                entry = new CurrencyEntry("Malta", "Maltese Lira ", "MTL", 470);
                break;
            case 478:
                entry = new CurrencyEntry("Mauritania", "Ouguiya", "MRO", 478);
                break;
            case 480:
                entry = new CurrencyEntry("Mauritius", "Mauritius Rupee", "MUR", 480);
                break;
            case 484:
                entry = new CurrencyEntry("Mexico", "Mexican Peso", "MXN", 484);
                break;
            case 496:
                entry = new CurrencyEntry("Mongolia", "Tugrik (Tugrug)", "MNT", 496);
                break;
            case 498:
                entry = new CurrencyEntry("Moldova, Republic of", "Moldovan Leu", "MDL", 498);
                break;
            case 504:
                entry = new CurrencyEntry("Morocco", "Moroccan Dirham", "MAD", 504);
                break;
            case 508:
                entry = new CurrencyEntry("Mozambique", "Metical", "MZM", 508);
                break;
            case 512:
                entry = new CurrencyEntry("Oman", "Rial Omani", "OMR", 512);
                break;
            case 516:
                entry = new CurrencyEntry("", "Namibia Dollar", "NAD", 516);
                break;
            case 524:
                entry = new CurrencyEntry("Nepal", "Nepalese Rupee", "NPR", 524);
                break;
            case 528:
                entry = new CurrencyEntry("", "Netherlands Guilder", "NLG", 528);
                break;
            case 532:
                entry = new CurrencyEntry("Netherlands Antilles", "Netherlands Antillan Guilder", "ANG", 532);
                break;
            case 533:
                entry = new CurrencyEntry("Aruba", "Aruban Guilder", "AWG", 533);
                break;
            case 548:
                entry = new CurrencyEntry("Vanuatu", "Vatu", "VUV", 548);
                break;
            case 554:
                entry = new CurrencyEntry("Cook Islands", "New Zealand Dollar", "NZD", 554);
                break;
            case 558:
                entry = new CurrencyEntry("Nicaragua", "Cordoba Oro", "NIO", 558);
                break;
            case 566:
                entry = new CurrencyEntry("Nigeria", "Naira", "NGN", 566);
                break;
            case 578:
                entry = new CurrencyEntry("Norway", "Norwegian Krone", "NOK", 578);
                break;
            case 586:
                entry = new CurrencyEntry("Pakistan", "Pakistan Rupee", "PKR", 586);
                break;
            case 590:
                entry = new CurrencyEntry("Panama", "Balboa", "PAB", 590);
                break;
            case 598:
                entry = new CurrencyEntry("Papua New Guinea", "Kina", "PGK", 598);
                break;
            case 600:
                entry = new CurrencyEntry("Paraguay", "Guarani", "PYG", 600);
                break;
            case 604:
                entry = new CurrencyEntry("Peru", "Nuevo Sol", "PEN", 604);
                break;
            case 608:
                entry = new CurrencyEntry("Philippines", "Philippine Peso", "PHP", 608);
                break;
            case 620:
                entry = new CurrencyEntry("", "Portugese Escudo", "PTE", 620);
                break;
            case 624:
                entry = new CurrencyEntry("Guinea-Bissau", "Guinea-Bissau Peso", "GWP", 624);
                break;
            case 634:
                entry = new CurrencyEntry("Qatar", "Qatari Rial", "QAR", 634);
                break;
            case 642:
                entry = new CurrencyEntry("Romania", "Leu", "ROL", 642);
                break;
            case 643:
                // 643 and 810 both carry the name "Russian Ruble" but different alphabetic codes,
                // so a NAME result is not a unique key and cannot be mapped back to one numeric
                // code.
                entry = new CurrencyEntry("", "Russian Ruble", "RUB", 643);
                break;
            case 646:
                entry = new CurrencyEntry("Rwanda", "Rwanda Franc", "RWF", 646);
                break;
            case 654:
                entry = new CurrencyEntry("Saint Helena", "Saint Helena Pound", "SHP", 654);
                break;
            case 678:
                entry = new CurrencyEntry("Sao Tome and Principe", "Dobra", "STD", 678);
                break;
            case 682:
                entry = new CurrencyEntry("Saudi Arabia", "Saudi Riyal", "SAR", 682);
                break;
            case 690:
                entry = new CurrencyEntry("Seychelles", "Seychelles Rupee", "SCR", 690);
                break;
            case 694:
                entry = new CurrencyEntry("Sierra Leone", "Leone", "SLL", 694);
                break;
            case 702:
                entry = new CurrencyEntry("Singapore", "Singapore Dollar", "SGD", 702);
                break;
            case 703:
                entry = new CurrencyEntry("Slovakia (Slovak Republic)", "Slovak Koruna", "SKK", 703);
                break;
            case 704:
                entry = new CurrencyEntry("Vietnam", "Dong", "VND", 704);
                break;
            case 705:
                // Both country and name are empty here, so only a CODE lookup returns anything
                // non-empty for 705; COUNTRY and NAME lookups look exactly like an unknown code.
                entry = new CurrencyEntry("", "", "SIT", 705);
                break;
            case 706:
                entry = new CurrencyEntry("Somalia", "Somali Shilling", "SOS", 706);
                break;
            case 710:
                // This entry stores a country while 516 stores "", so lookup(COUNTRY, 710) returns
                // "Namibia" but lookup(COUNTRY, 516) returns an empty string.
                entry = new CurrencyEntry("Namibia", "Rand", "ZAR", 710);
                break;
            case 716:
                entry = new CurrencyEntry("Zimbabwe", "Zimbabwe Dollar", "ZWD", 716);
                break;
            case 724:
                entry = new CurrencyEntry("", "Spanish Peseta", "ESP", 724);
                break;
            case 728:
                entry = new CurrencyEntry("South Sudan", "South Sudanese pound", "SSP", 728);
                break;
            case 736:
                entry = new CurrencyEntry("Sudan", "Sudanese Dinar [obsolete]", "SDD", 736);
                break;
            case 740:
                entry = new CurrencyEntry("Suriname", "Suriname Guilder", "SRG", 740);
                break;
            case 748:
                entry = new CurrencyEntry("Swaziland", "Lilangeni", "SZL", 748);
                break;
            case 752:
                // The name starts with a space, which lookup(NAME, 752) returns as is, since
                // nothing trims values on the way out.
                entry = new CurrencyEntry("Sweden", " Swedish Krona", "SEK", 752);
                break;
            case 756:
                entry = new CurrencyEntry("Liechtenstein", "Swiss Franc", "CHF", 756);
                break;
            case 760:
                entry = new CurrencyEntry("Syrian Arab Republic", "Syrian Pound", "SYP", 760);
                break;
            case 764:
                entry = new CurrencyEntry("Thailand", "Baht", "THB", 764);
                break;
            case 776:
                entry = new CurrencyEntry("Tonga", "PaYanga", "TOP", 776);
                break;
            case 780:
                entry = new CurrencyEntry("Trinidad and Tobago", "Trinidad and Tobago Dollar", "TTD", 780);
                break;
            case 784:
                entry = new CurrencyEntry("United Arab Emirates", "UAE Dirham", "AED", 784);
                break;
            case 788:
                entry = new CurrencyEntry("Tunisia", "Tunisian Dinar", "TND", 788);
                break;
            case 795:
                entry = new CurrencyEntry("Turkmenistan", "Manat", "TMM", 795);
                break;
            case 800:
                entry = new CurrencyEntry("Uganda", "Uganda Shilling", "UGX", 800);
                break;
            // "Kwacha" is also the name under 894, another case where NAME values repeat across
            // numeric codes.
            case 807:
                entry = new CurrencyEntry("Macedonia, Rep. of", "Denar", "MKD", 807);
                break;
            case 810:
                entry = new CurrencyEntry("Russian Federation", "Russian Ruble", "RUR", 810);
                break;
            case 818:
                entry = new CurrencyEntry("Egypt", "Egyptian Pound", "EGP", 818);
                break;
            case 826:
                entry = new CurrencyEntry("United Kingdom", "Pound Sterling", "GBP", 826);
                break;
            case 834:
                entry = new CurrencyEntry("Tanzania", "Tanzanian Shilling", "TZS", 834);
                break;
            case 840:
                // Each entry holds one country even when a currency is used in several, so
                // lookup(COUNTRY, 840) returns "American Samoa", while 997 and 998 return "United
                // States".
                entry = new CurrencyEntry("American Samoa", "US Dollar", "USD", 840);
                break;
            case 858:
                entry = new CurrencyEntry("Uruguay", "Peso Uruguayo", "UYU", 858);
                break;
            case 860:
                entry = new CurrencyEntry("Uzbekistan", "Uzbekistan Sum", "UZS", 860);
                break;
            case 862:
                entry = new CurrencyEntry("", "Bolivar", "VEB", 862);
                break;
            case 882:
                entry = new CurrencyEntry("Samoa", "Tala", "WST", 882);
                break;
            case 886:
                entry = new CurrencyEntry("Yemen", "Yemeni Rial", "YER", 886);
                break;
            case 891:
                entry = new CurrencyEntry("Serbia", "Serbian Dinar", "CSD", 891);
                break;
            case 894:
                entry = new CurrencyEntry("Zambia", "Kwacha", "ZMK", 894);
                break;
            case 901:
                entry = new CurrencyEntry("Taiwan, Republic of China", "New Taiwan Dollar", "TWD", 901);
                break;
            case 937:
                entry = new CurrencyEntry("Venezuela", "Bolívar fuerte venezolano", "VEF", 937);
                break;
            case 938:
                entry = new CurrencyEntry("", "Sudanese Pound", "SDG", 938);
                break;
            case 949:
                // Like 705, only the alphabetic code is filled in, so COUNTRY and NAME lookups for
                // 949 both give "".
                entry = new CurrencyEntry("", "", "TRY", 949);
                break;
            case 950:
                entry = new CurrencyEntry("Cameroon", "CFA Franc BEAC", "XAF", 950);
                break;
            case 951:
                entry = new CurrencyEntry("Anguilla / Antigua and Barbuda", "East Carribbean Dollar", "XCD", 951);
                break;
            case 952:
                entry = new CurrencyEntry("Benin", "CFA Franc BCEAO", "XOF", 952);
                break;
            case 953:
                entry = new CurrencyEntry("New Caledonia", "CFP Franc", "XPF", 953);
                break;
            case 971:
                entry = new CurrencyEntry("Afghanistan", "Afghani", "AFN", 971);
                break;
            case 972:
                entry = new CurrencyEntry("Tajikistan", "Somoni", "TJS", 972);
                break;
            case 973:
                entry = new CurrencyEntry("", "Angola", "AOA", 973);
                break;
            case 974:
                entry = new CurrencyEntry("Belarus", "Belarussian Ruble", "BYR", 974);
                break;
            case 975:
                entry = new CurrencyEntry("", "Bulgarian Lev", "BGN", 975);
                break;
            case 976:
                entry = new CurrencyEntry("Congo, Democratic Republic", "Franc Congolais", "CDF", 976);
                break;
            case 977:
                entry = new CurrencyEntry("Bosnia and Herzegovina", "Convertible Marks", "BAM", 977);
                break;
            case 978:
                // As with 840, only a single country is stored for a shared currency;
                // lookup(COUNTRY, 978) yields "Andorra" and no other country using it.
                entry = new CurrencyEntry("Andorra", "Euro", "EUR", 978);
                break;
            case 979:
                entry = new CurrencyEntry("", "Mexican Unidad de Inversion (UDI)", "MXV", 979);
                break;
            case 980:
                entry = new CurrencyEntry("Ukraine", "Hryvnia", "UAH", 980);
                break;
            case 981:
                entry = new CurrencyEntry("Georgia", "Lari", "GEL", 981);
                break;
            case 984:
                entry = new CurrencyEntry("", "Mvdol", "BOV", 984);
                break;
            case 985:
                entry = new CurrencyEntry("Poland", "Zloty", "PLN", 985);
                break;
            case 986:
                entry = new CurrencyEntry("Brazil", "Brazilian Real", "BRL", 986);
                break;
            case 990:
                entry = new CurrencyEntry("", "Unidades de Fomento", "CLF", 990);
                break;
            case 997:
                // 997 and 998 share their country and differ only in name and code, so a COUNTRY
                // lookup cannot tell these two apart.
                entry = new CurrencyEntry("United States", "US Dollar r (Next day)", "USN", 997);
                break;
            case 998:
                entry = new CurrencyEntry("United States", "US Dollar r (Same day)", "USS", 998);
                break;
            // The blank entry makes unknown codes return "" rather than null for all three fields,
            // so callers can use the result without a null check. Its 0 is only a filler and is
            // never returned by lookup. Because several known entries also hold empty country or
            // name strings, callers should test a CODE lookup to learn whether a code is known.
            default:
                entry = new CurrencyEntry("", "", "", 0);
                break;
        }

        // The entry is fully built before this switch runs, so the choice of field never changes
        // which currency is matched; it only picks one of the three stored strings.
        switch(field) {
            case COUNTRY:
                return entry.getCountry();
            case CODE:
                return entry.getCode();
            case NAME:
                return entry.getName();
            default:
                // Reached only by a CurrencyField constant with no case above. All three current
                // constants have cases, so today lookup returns null only if a new constant is
                // added to the enum without a matching case here.
                return null;
        }
    }

    /**
     * Selects which attribute lookup returns. The constants' order and ordinals are not used
     * anywhere in this class, so reordering them changes no result, but adding one requires a
     * matching case in the field switch.
     */
    public enum CurrencyField {
        COUNTRY,
        NAME,
        CODE;
    }

    /**
     * Plain value holder built once per lookup call and dropped after one getter is read; nothing
     * caches or shares instances. All fields are final and set only in the constructor, so an
     * entry cannot change after creation.
     */
    static class CurrencyEntry {
        final String country;
        final String name;
        final String code;
        final int numericCode;

        /**
         * Stores the four values as given, with no checks. Empty strings are accepted and used on
         * purpose for unknown codes and missing countries or names; nothing here rejects null or
         * checks that numericCode matches the case that built the entry.
         */
        CurrencyEntry(String country, String name, String code, int numericCode) {
            this.country = country;
            this.name = name;
            this.code = code;
            this.numericCode = numericCode;
        }

        /**
         * Returns the alphabetic code as stored. It is "" for unknown codes, and it
         * can be shorter than three letters, as with 132.
         */
        public String getCode() {
            return code;
        }

        /**
         * Returns the single stored country. For currencies used in several countries this is just
         * one of them, as the 756 entry returning "Liechtenstein" shows, so callers cannot derive
         * the full set of countries from it.
         */
        public String getCountry() {
            return country;
        }

        /**
         * Returns the stored currency name, which may be empty, as for 705 and 949. It is not
         * unique across entries, as the repeated "Russian Ruble" and "Kwacha" show, so it should
         * not be used as a key.
         */
        public String getName() {
            return name;
        }
    }
}
