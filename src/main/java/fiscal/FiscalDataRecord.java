/*
 * Parses one device data-record reply into numeric header fields, a timestamp, a name and a
 * decoded body, then turns the body into either a JSON object or a RecordSet. The previous and
 * next fields let callers chain records; the constructor does not link them.
 */
package fiscal;

import org.json.JSONObject;

import fiscal.text.StringUtils;

/**
 * Rekord danych urządzenia
 */
public class FiscalDataRecord {
    /**
     * Zestaw danych rekordu
     */
    public RecordSet status;
    /**
     * Indeks danych w bloku
     */
    public int index;
    /**
     * Licznik
     */
    public int count;
    /**
     * Numer rekordu
     */
    public int number;
    /**
     * Typ rekordu
     */
    public int type;
    /**
     * Zawartość rekordu
     */
    public String body;
    /**
     * Obiekt hierarchiczny
     */
    public JSONObject json;
    /**
     * Nazwa rekordu
     */
    public String name;
    /**
     * Znacznik czasu
     */
    public long timestamp;
    /**
     * Poprzedni rekord
     */
    public FiscalDataRecord previous;
    /**
     * Następny rekord
     */
    public FiscalDataRecord next;

    FiscalDataRecord(String responseBody, boolean returnObjects) throws FiscalException {
        this.json = new JSONObject();
        try {
            // The first six characters are dropped and the rest is split on '/': pieces 0 to 3 are
            // type, number, count and index, and piece 4 holds timestamp, name and encoded body
            // separated by CR.
            String[] val = StringUtils.split(responseBody.substring(6), "/");

            try {
                this.type = Integer.parseInt(val[0]);
            } catch (Exception ex) {
                // A missing or unparsable type becomes 9, while number, count, index and timestamp
                // fall back to 0.
                this.type = 9;
            }

            try {
                this.number = Integer.parseInt(val[1]);
            } catch (Exception ex) {
                this.number = 0;
            }

            try {
                this.count = Integer.parseInt(val[2]);
            } catch (Exception ex) {
                this.count = 0;
            }

            try {
                this.index = Integer.parseInt(val[3]);
            } catch (Exception ex) {
                this.index = 0;
            }

            // A missing piece 4 or a body shorter than six characters escapes the per-field
            // fallbacks and reaches the outer catch.
            String[] props = StringUtils.split(val[4], "\r");
            try {
                this.timestamp = Long.parseLong(props[0]);
            } catch (Exception ex) {
                this.timestamp = 0;
            }

            try {
                this.name = props[1];
            } catch (Exception ex) {
                this.name = new String();
            }

            try {
                this.body = StringUtils.decode(props[2]);
            } catch (Exception ex) {
                this.body = new String();
            }

            // With returnObjects the body is parsed as JSON; otherwise it goes to RecordSet and
            // json keeps the empty object. A failed parse resets json and leaves status null.
            try {
                if (returnObjects) {
                    this.json = new JSONObject(this.body);
                } else {
                    this.status = new RecordSet(this.body);
                }
            } catch (Exception ex) {
                this.json = new JSONObject();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }

    public void setPrevious(FiscalDataRecord record) {
        this.previous = record;
    }

    public void setNext(FiscalDataRecord record) {
        this.next = record;
    }
}
