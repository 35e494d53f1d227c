package fiscal.printer2;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class Combo101Printer extends AbstractFiscalPrinter {

    protected enum ProtocolError {
        PROTO_00_ERR_OK,
        PROTO_01_ERR_CMD_UNKNOWN,
        PROTO_02_ERR_CMD_MANDATORY_FIELDS,
        PROTO_03_ERR_DATA_CONVERSION,
        PROTO_04_ERR_TOKEN_INVALID,
        PROTO_05_ERR_CRC_INVALID,
        PROTO_06_ERR_FLD_INVALID,
        PROTO_07_ERR_CMD_LENGTH,
        PROTO_08_ERR_TOKEN_LENGTH,
        PROTO_09_ERR_CRC_LENGTH,
        PROTO_10_ERR_DATA_LENGTH,
        PROTO_11_ERR_INPUT_BUFFER_OVERRUN,
        PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN,
        PROTO_13_ERR_TOKEN_NOT_FOUND,
        PROTO_14_ERR_INPUT_QUEUE_FULL,
        PROTO_15_ERR_SYNTAX,
        PROTO_99_UNKNOWN
    }

    protected class Frame {
        protected final String name;
        protected final Param params[];

        protected Frame(String name, Param... params) {
            this.name = name;
            this.params = params;
        }

        // Layout: STX, command name, TAB, each parameter followed by TAB, "#" + CRC in hex, ETX
        protected byte[] encode() {
            StringBuilder sb = new StringBuilder();
            sb.append('\u0002');
            sb.append(name);
            sb.append('\t');
            for (Param param : params) {
                sb.append(param.name);
                sb.append(param.value);
                sb.append('\t');
            }
            sb.append(String.format("#%04X", Crc16.compute(sb.substring(1))));
            sb.append('\u0003');
            return StringUtils.toBytes(sb.toString());
        }

        @Override
        public String toString() {
            return new String(encode(), 0)
                    .replaceAll("\u0002", "[STX]")
                    .replaceAll("\u0003", "[ETX]")
                    .replaceAll("\t", "[TAB]")
                    .replaceAll("\n", "[LF]");
        }
    }

    protected class Param {
        protected final String name;
        protected final String value;

        protected Param(String name, Decimal value, int precision) {
            this.name = name;
            this.value = value.formatWithDigits(precision);
        }

        protected Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Param(String name, boolean value) {
            this.name = name;
            this.value = (value) ? "1" : "0";
        }

        protected Param(String name, int value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        protected Param(String name, CalendarDate date, boolean onlyDate) {
            this.name = name;
            this.value = date.format2((onlyDate) ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    protected class Response {
        protected final byte[] raw;
        protected final String name;
        protected final ResponseField[] fields;

        protected Response() {
            this.raw = new byte[0];
            this.name = "";
            this.fields = new ResponseField[0];
        }

        protected Response(byte[] raw) throws ErrorCause, ProtocolFailure {
            this.raw = raw;
            logFine("DF:", toString(), 0);

            if ((raw.length < 7) || (raw[0] != 2) || (raw[raw.length - 1] != 3)) {
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            String h[] = StringUtils.split(new String(
                    StringUtils.subArray(raw, 1, raw.length - 2), 0), "\t");
            if (h.length < 2) {
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            this.name = h[0];
            // the last element is the checksum, the one before it carries the printer status
            String status = h[h.length - 2];
            this.fields = new ResponseField[h.length - 2];
            for (int i = 1; i <= fields.length; ++i) {
                fields[i - 1] = new ResponseField(h[i]);
            }

            if (name.equals("ERR")) {
                ResponseField errField = findField("?");
                if (errField != null) {
                    throw new ProtocolFailure(errField.valueAfter("?"));
                }
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            if (status.startsWith("?")) {
                throw new ErrorCause(status.substring(1));
            }
        }

        protected String getName() {
            return name;
        }

        protected ResponseField findField(String name) {
            for (ResponseField field : fields) {
                if (field.value.startsWith(name)) {
                    return field;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return new String(raw, 0)
                    .replaceAll("\u0002", "[STX]")
                    .replaceAll("\u0003", "[ETX]")
                    .replaceAll("\t", "[TAB]")
                    .replaceAll("\n", "[LF]");
        }
    }

    protected class ResponseField {
        protected final String value;

        protected ResponseField(String value) {
            this.value = value;
        }

        protected boolean isTrue(String name) {
            return valueAfter(name).equals("T");
        }

        protected String valueAfter(String name) {
            return value.substring(name.length());
        }

        protected CalendarDate asDate(String name) throws PrinterException {
            try {
                return DateUtils.fromDate(new SimpleDateFormat("yyyy-MM-dd;HH:mm").parse(valueAfter(name)));
            } catch (ParseException e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
            }
        }

        protected Decimal asDecimal(String name) throws PrinterException {
            try {
                return Amounts.parse(valueAfter(name));
            } catch (NumberFormatException e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    protected class ErrorCause extends Exception {
        private final int code;
        private final ErrorDetails details;

        protected ErrorCause(String code) {
            this.code = Integer.valueOf(code);
            this.details = new ErrorDetails(PrinterException.ErrorCode.RECOVERABLE_ERROR, this.code, code);
        }

        protected int getCode() {
            return code;
        }

        protected PrinterException.ErrorInfo getInfo() {
            return details;
        }

        @Override
        public String getMessage() {
            return details.getDescription();
        }
    }

    protected class ProtocolFailure extends Exception {
        private final ProtocolError error;
        private final ErrorDetails details;

        protected ProtocolFailure(String code) {
            ProtocolError error;
            try {
                error = fromCode(Integer.valueOf(code));
            } catch (NumberFormatException e) {
                error = ProtocolError.PROTO_99_UNKNOWN;
            }
            this.error = error;
            this.details = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, numberOf(this.error), messageOf(this.error));
        }

        protected ProtocolFailure(ProtocolError error) {
            this.error = error;
            this.details = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, numberOf(error), messageOf(error));
        }

        private int numberOf(ProtocolError error) {
            int r;
            switch (error) {
                case PROTO_00_ERR_OK:
                    r = 0;
                    break;
                case PROTO_01_ERR_CMD_UNKNOWN:
                    r = 1;
                    break;
                case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
                    r = 2;
                    break;
                case PROTO_03_ERR_DATA_CONVERSION:
                    r = 3;
                    break;
                case PROTO_04_ERR_TOKEN_INVALID:
                    r = 4;
                    break;
                case PROTO_05_ERR_CRC_INVALID:
                    r = 5;
                    break;
                case PROTO_06_ERR_FLD_INVALID:
                    r = 6;
                    break;
                case PROTO_07_ERR_CMD_LENGTH:
                    r = 7;
                    break;
                case PROTO_08_ERR_TOKEN_LENGTH:
                    r = 8;
                    break;
                case PROTO_09_ERR_CRC_LENGTH:
                    r = 9;
                    break;
                case PROTO_10_ERR_DATA_LENGTH:
                    r = 10;
                    break;
                case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
                    r = 11;
                    break;
                case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
                    r = 12;
                    break;
                case PROTO_13_ERR_TOKEN_NOT_FOUND:
                    r = 13;
                    break;
                case PROTO_14_ERR_INPUT_QUEUE_FULL:
                    r = 14;
                    break;
                case PROTO_15_ERR_SYNTAX:
                    r = 15;
                    break;
                default:
                    r = 99;
                    break;
            }
            return r;
        }

        private ProtocolError fromCode(int code) {
            ProtocolError r;
            switch (code) {
                case 0:
                    r = ProtocolError.PROTO_00_ERR_OK;
                    break;
                case 1:
                    r = ProtocolError.PROTO_01_ERR_CMD_UNKNOWN;
                    break;
                case 2:
                    r = ProtocolError.PROTO_02_ERR_CMD_MANDATORY_FIELDS;
                    break;
                case 3:
                    r = ProtocolError.PROTO_03_ERR_DATA_CONVERSION;
                    break;
                case 4:
                    r = ProtocolError.PROTO_04_ERR_TOKEN_INVALID;
                    break;
                case 5:
                    r = ProtocolError.PROTO_05_ERR_CRC_INVALID;
                    break;
                case 6:
                    r = ProtocolError.PROTO_06_ERR_FLD_INVALID;
                    break;
                case 7:
                    r = ProtocolError.PROTO_07_ERR_CMD_LENGTH;
                    break;
                case 8:
                    r = ProtocolError.PROTO_08_ERR_TOKEN_LENGTH;
                    break;
                case 9:
                    r = ProtocolError.PROTO_09_ERR_CRC_LENGTH;
                    break;
                case 10:
                    r = ProtocolError.PROTO_10_ERR_DATA_LENGTH;
                    break;
                case 11:
                    r = ProtocolError.PROTO_11_ERR_INPUT_BUFFER_OVERRUN;
                    break;
                case 12:
                    r = ProtocolError.PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN;
                    break;
                case 13:
                    r = ProtocolError.PROTO_13_ERR_TOKEN_NOT_FOUND;
                    break;
                case 14:
                    r = ProtocolError.PROTO_14_ERR_INPUT_QUEUE_FULL;
                    break;
                case 15:
                    r = ProtocolError.PROTO_15_ERR_SYNTAX;
                    break;
                default:
                    r = ProtocolError.PROTO_99_UNKNOWN;
                    break;
            }
            return r;
        }

        private String messageOf(ProtocolError error) {
            String r;
            switch (error) {
                case PROTO_00_ERR_OK:
                    r = "OK";
                    break;
                case PROTO_01_ERR_CMD_UNKNOWN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nierozpoznana_komenda");
                    break;
                case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_obowiazkowego_pola");
                    break;
                case PROTO_03_ERR_DATA_CONVERSION:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_konwersji_pola_(np._przeslana_zostala_wartosc_z_przecinkiem_w_polu_ktorego_wartosc_przesyla_sie_w_czesciach_setnych_np._12,34_zamiast_1234,_lub_przekroczony_zakres_danych)");
                    break;
                case PROTO_04_ERR_TOKEN_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_token");
                    break;
                case PROTO_05_ERR_CRC_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zla_suma_kontrolna");
                    break;
                case PROTO_06_ERR_FLD_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Puste_pole_(kolejno_dwa_tabulatory)");
                    break;
                case PROTO_07_ERR_CMD_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_nazwy_rozkazu");
                    break;
                case PROTO_08_ERR_TOKEN_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_tokena");
                    break;
                case PROTO_09_ERR_CRC_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_sumy_kontrolnej");
                    break;
                case PROTO_10_ERR_DATA_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_pola_danych");
                    break;
                case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelniony_bufor_odbiorczy");
                    break;
                case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_mozna_wykonac_rozkazu_w_trybie_natychmiastowym");
                    break;
                case PROTO_13_ERR_TOKEN_NOT_FOUND:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_rozkazu_o_podanym_tokenie");
                    break;
                case PROTO_14_ERR_INPUT_QUEUE_FULL:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelniona_kolejka_wejsciowa");
                    break;
                case PROTO_15_ERR_SYNTAX:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_budowy_ramki");
                    break;
                case PROTO_99_UNKNOWN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.PC-POS_Drukarka_nie_odpowiada_lub_odpowiada_nieprawidlowo");
                    break;
                default:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezidentyfikowany_kod_bledu");
            }
            return r;
        }

        protected PrinterException.ErrorInfo getInfo() {
            return details;
        }

        @Override
        public String getMessage() {
            return error.toString();
        }
    }

}
