/*
 * Names nine document kinds as plain constants carrying no data.
 */
package doctype;

public enum DocumentType {
    SprzedazDet,
    WydaniePrezentu,
    PrzyjecieOpakowan,
    NotaObciazeniowa,
    WydaniePrezentuFiskalnego,
    FakturaVATOnline,
    WZOnline,
    WZParOnline,
    RWOnline;
}
