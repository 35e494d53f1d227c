package fiscal.printer2;

/** Which extra text goes with a sale line: none, description 1..5, dispenser number, product code text or barcode (setting PrintLineDescription, matched by name in upper case). */
public enum LineType {
	NONE, DESC1, DESC2, DESC3, DESC4, DESC5, DISPNO, TEXT, CODE, BEER_CODE, VIN_CODE, SPIRIT_CODE, TABACO_CODE, DNI_APTEKI_CODE, BOCIANIE_CODE, USLUGA_CODE, EXCISE_CODE
}
