/*
 * Classifies raw ECR protocol frames into a packet type, a command and a sub-command, and keeps
 * the raw bytes for later reading. Frames arrive either as bytes from the serial port or as text
 * from the FTP manager channel. Serial bytes are sorted into single control codes, ESC-led frames
 * and framed 'S' or 'D' records, and an ETX check sets completeness. Text is always taken as a
 * data record. Both paths turn the command character into a Command through commandOf and the
 * following three characters into a SubCommand through subCommandOf, which depends on the
 * declaration order of Command; codeOf maps a Command back to its character, and fields are set
 * only in constructors.
 */
package ecr.protocol;

import ecr.protocol.Channel2.ChannelType;
import of.ByteUtil;

public class EcrPacket {
    /**
     * Raw frame bytes as passed in, or the default-charset bytes of the text; null only for a
     * packet from the no-argument constructor.
     */
    private byte[] data = null;
    /**
     * Every constructor starts this at EMPTY; the text constructor and the byte constructor then
     * narrow it from the input's length and leading bytes.
     */
    private EcrPacket.PacketType type;
    /**
     * Stays NONE unless the input is a data record whose command character commandOf recognises.
     */
    private Command command;
    /**
     * Stays UNKNOWN unless the input is a data record; then BASIC, UNKNOWN or a matched code from
     * subCommandOf.
     */
    private SubCommand subCommand;
    /**
     * False only when the byte constructor finds no ETX at length minus five, or when the text
     * constructor is passed false.
     */
    private boolean complete;
    /**
     * Records which channel built the packet; text() uses it to choose the decoder for data.
     */
    private ChannelType transport;

    /**
     * Builds a placeholder with no data, transport UNKNOWN and completeness true, since there is
     * no frame to check.
     */
    public EcrPacket() {
        this.type = PacketType.EMPTY;
        this.command = Command.NONE;
        this.subCommand = SubCommand.UNKNOWN;
        this.type = PacketType.EMPTY;
        this.complete = true;
        this.transport = ChannelType.UNKNOWN;
    }

    /**
     * Builds a packet from text received over the FTP manager channel; no ETX check is made, so
     * the caller supplies completeness. Non-empty text is always a DATA_PACKET: character 0 is the
     * command and characters 1 to 3 the sub-command, so the text must hold at least four
     * characters or substring throws. Example: "A#05..." gives OPTIONS, and "#05" under OPTIONS
     * becomes FTP_MANAGER_SETTINGS.
     */
    public EcrPacket(String text, boolean complete) {
        this.type = PacketType.EMPTY;
        this.command = Command.NONE;
        this.subCommand = SubCommand.UNKNOWN;
        // getBytes uses the platform default charset, the same one text() uses to decode for this
        // transport, so characters that charset can encode come back unchanged.
        byte[] data = text.getBytes();
        this.data = data;
        this.complete = complete;
        this.transport = ChannelType.FTP_MANAGER;
        // Empty text keeps EMPTY, NONE and UNKNOWN and stores the empty array.
        if (data.length == 0) {
            this.type = PacketType.EMPTY;
        } else {
            this.type = PacketType.DATA_PACKET;
            // Masking with 255 yields 0 to 255, so a byte above 127 does not sign-extend into a
            // large char that no case matches.
            this.command = commandOf((char)(data[0] & 255));
            // text() decodes with new String here because the transport is FTP_MANAGER, so indexes
            // 1 to 4 are the three characters after the command.
            this.subCommand = subCommandOf(this.text().substring(1, 4), this.command);
        }

    }

    /**
     * Classifies a frame read from the serial port. One byte is a control code, a frame led by
     * byte 27 is an ECOPY_PACKET, and otherwise byte 1 chooses the record kind: 'S' followed by
     * 'i' is CLEAR_PACKET, any other 'S' is START_PACKET, and 'D' is DATA_PACKET with its command
     * at byte 2. Any other kind byte leaves the type EMPTY. Byte 0 of a framed record is not
     * examined.
     */
    public EcrPacket(byte[] data) {
        this.type = PacketType.EMPTY;
        this.command = Command.NONE;
        this.subCommand = SubCommand.UNKNOWN;
        // The array reference is stored without copying, so later writes by the caller show up in
        // getData and text.
        this.data = data;
        this.complete = true;
        this.transport = ChannelType.SERIAL_PORT;
        // An empty array stays EMPTY and keeps completeness true.
        if (data.length == 0) {
            this.type = PacketType.EMPTY;
        } else {
            // A lone byte is read as an ASCII control code: 4 EOT, 5 ENQ, 6 ACK, 21 NAK; any other
            // single byte is UNKNOWN and still complete.
            if (data.length == 1) {
                byte control = data[0];
                switch (control) {
                    case 4:
                        this.type = PacketType.SEQ_EOT;
                        break;
                    case 5:
                        this.type = PacketType.SEQ_ENQ;
                        break;
                    case 6:
                        this.type = PacketType.SEQ_ACK;
                        break;
                    case 21:
                        this.type = PacketType.SEQ_NAK;
                        break;
                    default:
                        this.type = PacketType.UNKNOWN;
                }
            } else if (data[0] == 27) {
                this.type = PacketType.ECOPY_PACKET;
            } else {
                // Frames of two to four bytes that reach this branch throw
                // ArrayIndexOutOfBoundsException, either on byte 2 or on the ETX index below,
                // which is negative for them.
                char kind = (char)(data[1] & 255);
                if (kind == 'S') {
                    char subKind = (char)(data[2] & 255);
                    if (subKind == 'i') {
                        this.type = PacketType.CLEAR_PACKET;
                    } else {
                        this.type = PacketType.START_PACKET;
                    }
                } else if (kind == 'D') {
                    this.type = PacketType.DATA_PACKET;
                    // Same lookup as the text constructor shifted by two leading bytes; the
                    // sub-command is characters 3 to 5 of text(), which for serial frames is
                    // produced by ByteUtil.bytesToString.
                    this.command = commandOf((char)(data[2] & 255));
                    this.subCommand = subCommandOf(this.text().substring(3, 6), this.command);
                }

                // The packet is complete when an ETX byte sits five bytes before the end
                char terminator = (char)(this.data[this.data.length - 5] & 255);
                // ETX is ASCII 3. Example: in a 12-byte frame the byte at index 7 must be 3; the
                // four bytes after it are not examined here.
                if (terminator == 3) {
                    this.complete = true;
                } else {
                    this.complete = false;
                }
            }

        }
    }

    /**
     * Maps a command character to its Command. The nested switches act as one table: each default
     * passes the character on to the next block, and a character found in none, such as 'F', 'Q',
     * 'c', 'm' or 't', yields NONE. Case matters, so 'W' is DAILY_REPORT while 'w' is
     * DAILY_REPORTV2. codeOf holds the reverse table, so a new command needs an entry in both
     * methods to round-trip.
     */
    public static Command commandOf(char b) {
        Command command;
        switch (b) {
            case '$':
                command = Command.ORDER;
                break;
            case '%':
                command = Command.SELLER;
                break;
            case '&':
                command = Command.SELLER_REP;
                break;
            case '0':
                command = Command.TAX_RATES7;
                break;
            case '1':
                command = Command.UNIQUE_ID_REPORT_EX;
                break;
            case '2':
                command = Command.EUR_RATE;
                break;
            default:
                switch (b) {
                    case '@':
                        command = Command.ECOPY_DATA;
                        break;
                    case 'A':
                        command = Command.OPTIONS;
                        break;
                    case 'B':
                        command = Command.HEADER;
                        break;
                    case 'C':
                        command = Command.ADVERTISEMENT_TEXT;
                        break;
                    case 'D':
                        command = Command.CASHIER;
                        break;
                    case 'E':
                        command = Command.HALO_TABLE;
                        break;
                    default:
                        switch (b) {
                            case 'G':
                                command = Command.DISCOUNTS;
                                break;
                            case 'H':
                                command = Command.PLU_GROUP;
                                break;
                            case 'I':
                                command = Command.PLU;
                                break;
                            case 'J':
                                command = Command.KEYS_CODE;
                                break;
                            case 'K':
                                command = Command.TAX_RATES6;
                                break;
                            case 'L':
                                command = Command.CLOCK;
                                break;
                            case 'M':
                                command = Command.UNIQUE_ID_REPORT;
                                break;
                            case 'N':
                                command = Command.TAX_ID__FISCAL_INFO_REPORT;
                                break;
                            case 'O':
                                command = Command.RECEIPT_OLD;
                                break;
                            case 'P':
                                command = Command.ECR_NO;
                                break;
                            default:
                                switch (b) {
                                    case 'R':
                                        command = Command.CASH_REPORT;
                                        break;
                                    case 'S':
                                        command = Command.CASHIER_REPORT;
                                        break;
                                    case 'T':
                                        command = Command.PLU_GROUP_REPORT;
                                        break;
                                    case 'U':
                                        command = Command.PLU_REPORT;
                                        break;
                                    case 'V':
                                        command = Command.DEAD_PLU_REPORT;
                                        break;
                                    case 'W':
                                        command = Command.DAILY_REPORT;
                                        break;
                                    case 'X':
                                        command = Command.LAST_DAILY_REPORT;
                                        break;
                                    case 'Y':
                                        command = Command.PERIOD_BY_DATE_REPORT;
                                        break;
                                    case 'Z':
                                        command = Command.PERIOD_BY_NO_REPORT;
                                        break;
                                    default:
                                        switch (b) {
                                            case 'a':
                                                command = Command.SUMMARY_BY_DATE_REPORT;
                                                break;
                                            case 'b':
                                                command = Command.SUMMARY_BY_NO_REPORT;
                                                break;
                                            case 'd':
                                                command = Command.DEPOSIT_REPORT;
                                                break;
                                            case 'e':
                                                command = Command.VERSION_REPORT;
                                                break;
                                            case 'f':
                                                command = Command.CASH_REPORT_EX2;
                                                break;
                                            case 'g':
                                                command = Command.CASHIER_REPORT_EX2;
                                                break;
                                            case 'h':
                                                command = Command.LINKED_PLU_CODE;
                                                break;
                                            case 'i':
                                                command = Command.CLEAR;
                                                break;
                                            case 'j':
                                                command = Command.DISCOUNT_CARD_DEF;
                                                break;
                                            case 'k':
                                                command = Command.RECEIPT;
                                                break;
                                            case 'l':
                                                command = Command.HOURLY_REPORT;
                                                break;
                                            default:
                                                switch (b) {
                                                    case 'n':
                                                        command = Command.CASHIER_REPORT_EX;
                                                        break;
                                                    case 'o':
                                                        command = Command.CASH_REPORT_EX;
                                                        break;
                                                    case 'p':
                                                        command = Command.ECR_STATUS_REPORT;
                                                        break;
                                                    case 'q':
                                                        command = Command.PAYMENT;
                                                        break;
                                                    case 'r':
                                                        command = Command.PLU_CHANGE;
                                                        break;
                                                    case 's':
                                                        command = Command.FLAGS_EX;
                                                        break;
                                                    default:
                                                        switch (b) {
                                                            case 'u':
                                                                command = Command.SUMMARY_BY_DATE_REPORT_V2;
                                                                break;
                                                            case 'v':
                                                                command = Command.SUMMARY_BY_NO_REPORT_V2;
                                                                break;
                                                            case 'w':
                                                                command = Command.DAILY_REPORTV2;
                                                                break;
                                                            case 'x':
                                                                command = Command.LAST_DAILY_REPORTV2;
                                                                break;
                                                            case 'y':
                                                                command = Command.PERIOD_BY_DATE_REPORT_V2;
                                                                break;
                                                            case 'z':
                                                                command = Command.PERIOD_BY_NO_REPORT_V2;
                                                                break;
                                                            default:
                                                                command = Command.NONE;
                                                        }
                                                }
                                        }

                                }
                        }
                }
        }

        return command;
    }

    /**
     * Resolves the three-character sub-command field. A first character other than '#' means
     * BASIC; otherwise the command's ordinal picks a starting group. Each group checks "#00"
     * first, so "#00" always resolves inside the command's own group, while other codes may fall
     * into later groups. Commands without a group, such as CLEAR or NONE, give UNKNOWN. sub must
     * be non-empty or charAt throws, and equals means only an exact three-character match counts.
     */
    public static SubCommand subCommandOf(String sub, Command command) {
        if (sub.charAt(0) != '#') {
            return SubCommand.BASIC;
        } else {
            // Cases fall through: a code not matched by one command's group is checked against the following groups
            switch (command.ordinal()) {
                // Case labels are Command ordinals: 0 SELLER, 2 SELLER_REP, 3 ORDER, 5
                // UNIQUE_ID_REPORT_EX, 8 OPTIONS, 10 HEADER, 13 CASHIER. Example: ORDER with "#02"
                // finds no match at 3 or 5 and returns CUSTOM_MENU_ITEMS at 8.
                case 0:
                    if (sub.equals("#00")) {
                        return SubCommand.SELLER_EX00;
                    }
                case 2:
                    if (sub.equals("#00")) {
                        return SubCommand.SELLER_REP_EX00;
                    }
                case 3:
                    if (sub.equals("#00")) {
                        return SubCommand.ORDER_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.ORDER_EX01;
                    }
                case 5:
                    if (sub.equals("#00")) {
                        return SubCommand.UNIQUE_ID_REPORT_EX00;
                    }
                case 8:
                    if (sub.equals("#00")) {
                        return SubCommand.OPTIONS_EX;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.ALERT;
                    }
                    if (sub.equals("#02")) {
                        return SubCommand.CUSTOM_MENU_ITEMS;
                    }
                    if (sub.equals("#03")) {
                        return SubCommand.NETWORK_SETTINGS;
                    }
                    if (sub.equals("#04")) {
                        return SubCommand.NETWORK_SERVICES;
                    }
                    if (sub.equals("#05")) {
                        return SubCommand.FTP_MANAGER_SETTINGS;
                    }
                    if (sub.equals("#06")) {
                        return SubCommand.FTP_MANAGER_SCHEDULE_SETTINGS;
                    }
                    if (sub.equals("#07")) {
                        return SubCommand.FTP_MESSAGE;
                    }
                    if (sub.equals("#08")) {
                        return SubCommand.OPTIONS_EX2;
                    }
                    if (sub.equals("#09")) {
                        return SubCommand.CURRENCY_CHANGE;
                    }
                    // "#10" appears only in this group, so it resolves to CURRENCY_INFO_PRINT_MODE
                    // for OPTIONS and for any earlier group that falls through to it.
                    if (sub.equals("#10")) {
                        return SubCommand.CURRENCY_INFO_PRINT_MODE;
                    }
                case 10:
                    if (sub.equals("#00")) {
                        return SubCommand.HEADER_EX;
                    }
                case 13:
                    if (sub.equals("#00")) {
                        return SubCommand.CASHIER_EX;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.ROLE;
                    }
                    if (sub.equals("#02")) {
                        return SubCommand.ROLE_EX;
                    }
                // Ordinal 18 is DISCOUNTS; its extended records resolve to the REBATE constants.
                case 18:
                    if (sub.equals("#00")) {
                        return SubCommand.REBATE;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.REBATE_EX;
                    }
                // Ordinals 19, 20 and 22 are LINKED_PLU_CODE, PLU_GROUP and PLU.
                case 19:
                    if (sub.equals("#00")) {
                        return SubCommand.LINKED_PLU_CODE_EX00;
                    }
                case 20:
                    if (sub.equals("#00")) {
                        return SubCommand.PLU_LISTS;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.PLU_NOTES;
                    }
                    if (sub.equals("#02")) {
                        return SubCommand.CASHPAY_NOTES;
                    }
                    // "#50" is checked only after "#00" to "#02" in the PLU_GROUP group.
                    if (sub.equals("#50")) {
                        return SubCommand.PLU_GROUP_EX;
                    }
                case 22:
                    if (sub.equals("#00")) {
                        return SubCommand.PLU_EX;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.QUANTITY_UNITS;
                    }
                    if (sub.equals("#02")) {
                        return SubCommand.PLU_LIST_ITEMS;
                    }
                    if (sub.equals("#03")) {
                        return SubCommand.PLU_EX03;
                    }
                    if (sub.equals("#04")) {
                        return SubCommand.PLU_EX04;
                    }
                // Ordinals 24 and 25 are KEYS_CODE and RECEIPT.
                case 24:
                    if (sub.equals("#00")) {
                        return SubCommand.KEYS_CODE_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.KEYS_CODE_EX01;
                    }
                case 25:
                    if (sub.equals("#00")) {
                        return SubCommand.RECEIPT_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.RECEIPT_EX01;
                    }
                // Ordinals 30, 31 and 32 are CASHIER_REPORT_EX, TAX_ID__FISCAL_INFO_REPORT and
                // CASH_REPORT_EX.
                case 30:
                    if (sub.equals("#00")) {
                        return SubCommand.CASHIER_REPORT_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.CASHIER_REPORT_EX01;
                    }
                case 31:
                    if (sub.equals("#00")) {
                        return SubCommand.FISCAL_INFO_REPORT_EX00;
                    }
                case 32:
                    if (sub.equals("#00")) {
                        return SubCommand.CASH_REPORT_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.CASH_REPORT_EX01;
                    }
                // Ordinal 36 is PAYMENT; 50 and 52 that follow are PERIOD_BY_DATE_REPORT_V2 and
                // PERIOD_BY_NO_REPORT_V2.
                case 36:
                    if (sub.equals("#00")) {
                        return SubCommand.PAYMENT_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.PAYMENT_EX01;
                    }
                case 50:
                    if (sub.equals("#00")) {
                        return SubCommand.PERIOD_BY_DATE_REPORT_V2_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.PERIOD_BY_DATE_REPORT_V2_EX01;
                    }
                case 52:
                    if (sub.equals("#00")) {
                        return SubCommand.PERIOD_BY_NO_REPORT_V2_EX00;
                    }
                    if (sub.equals("#01")) {
                        return SubCommand.PERIOD_BY_NO_REPORT_V2_EX01;
                    }
                // Reached by commands with no group and by codes that no later group matches;
                // example: PAYMENT with "#05" passes 36, 50 and 52 and lands here.
                default:
                    return SubCommand.UNKNOWN;
            }
        }
    }

    /**
     * Reverse of commandOf: each Command except NONE has its character here, and NONE falls to
     * '-', which commandOf maps back to NONE. Example: codeOf(PLU) is 'I' and commandOf('I') is
     * PLU, so the two methods round-trip.
     */
    public static char codeOf(Command command) {
        char code;
        switch (command) {
            case SELLER:
                code = '%';
                break;
            case ECOPY_DATA:
                code = '@';
                break;
            case SELLER_REP:
                code = '&';
                break;
            case ORDER:
                code = '$';
                break;
            case TAX_RATES7:
                code = '0';
                break;
            case UNIQUE_ID_REPORT_EX:
                code = '1';
                break;
            case EUR_RATE:
                code = '2';
                break;
            case SUMMARY_BY_DATE_REPORT:
                code = 'a';
                break;
            case OPTIONS:
                code = 'A';
                break;
            case SUMMARY_BY_NO_REPORT:
                code = 'b';
                break;
            case HEADER:
                code = 'B';
                break;
            case ADVERTISEMENT_TEXT:
                code = 'C';
                break;
            case DEPOSIT_REPORT:
                code = 'd';
                break;
            case CASHIER:
                code = 'D';
                break;
            case VERSION_REPORT:
                code = 'e';
                break;
            case HALO_TABLE:
                code = 'E';
                break;
            case CASH_REPORT_EX2:
                code = 'f';
                break;
            case CASHIER_REPORT_EX2:
                code = 'g';
                break;
            case DISCOUNTS:
                code = 'G';
                break;
            case LINKED_PLU_CODE:
                code = 'h';
                break;
            case PLU_GROUP:
                code = 'H';
                break;
            case CLEAR:
                code = 'i';
                break;
            case PLU:
                code = 'I';
                break;
            case DISCOUNT_CARD_DEF:
                code = 'j';
                break;
            case KEYS_CODE:
                code = 'J';
                break;
            case RECEIPT:
                code = 'k';
                break;
            case TAX_RATES6:
                code = 'K';
                break;
            case HOURLY_REPORT:
                code = 'l';
                break;
            case CLOCK:
                code = 'L';
                break;
            case UNIQUE_ID_REPORT:
                code = 'M';
                break;
            case CASHIER_REPORT_EX:
                code = 'n';
                break;
            case TAX_ID__FISCAL_INFO_REPORT:
                code = 'N';
                break;
            case CASH_REPORT_EX:
                code = 'o';
                break;
            case RECEIPT_OLD:
                code = 'O';
                break;
            case ECR_STATUS_REPORT:
                code = 'p';
                break;
            case ECR_NO:
                code = 'P';
                break;
            case PAYMENT:
                code = 'q';
                break;
            case PLU_CHANGE:
                code = 'r';
                break;
            case CASH_REPORT:
                code = 'R';
                break;
            case FLAGS_EX:
                code = 's';
                break;
            case CASHIER_REPORT:
                code = 'S';
                break;
            case PLU_GROUP_REPORT:
                code = 'T';
                break;
            case SUMMARY_BY_DATE_REPORT_V2:
                code = 'u';
                break;
            case PLU_REPORT:
                code = 'U';
                break;
            case SUMMARY_BY_NO_REPORT_V2:
                code = 'v';
                break;
            case DEAD_PLU_REPORT:
                code = 'V';
                break;
            case LAST_DAILY_REPORTV2:
                code = 'x';
                break;
            case LAST_DAILY_REPORT:
                code = 'X';
                break;
            case DAILY_REPORT:
                code = 'W';
                break;
            case DAILY_REPORTV2:
                code = 'w';
                break;
            case PERIOD_BY_DATE_REPORT_V2:
                code = 'y';
                break;
            case PERIOD_BY_DATE_REPORT:
                code = 'Y';
                break;
            case PERIOD_BY_NO_REPORT_V2:
                code = 'z';
                break;
            case PERIOD_BY_NO_REPORT:
                code = 'Z';
                break;
            default:
                code = '-';
        }

        return code;
    }

    public ChannelType getTransport() {
        return this.transport;
    }

    /**
     * Returns the stored array itself, which is null for a packet from the no-argument
     * constructor.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Serial frames go through ByteUtil.bytesToString; other transports use new String with the
     * platform default charset, matching how the text constructor encoded its input.
     */
    public String text() {
        return this.transport == ChannelType.SERIAL_PORT ? ByteUtil.bytesToString(this.data) : new String(this.data);
    }

    public SubCommand getSubCommand() {
        return this.subCommand;
    }

    public Command getCommand() {
        return this.command;
    }

    public PacketType getType() {
        return this.type;
    }

    /**
     * True for control, ESC-led, empty and placeholder packets; for framed serial records it
     * reflects the ETX check and for text packets the flag passed in.
     */
    public boolean isComplete() {
        return this.complete;
    }

    /**
     * The SEQ_ values come only from one-byte serial frames; START, DATA, CLEAR and ECOPY come
     * from longer frames, and DATA_PACKET also from non-empty text.
     */
    public static enum PacketType {
        SEQ_ENQ,
        SEQ_ACK,
        SEQ_NAK,
        SEQ_EOT,
        START_PACKET,
        DATA_PACKET,
        CLEAR_PACKET,
        ECOPY_PACKET,
        ERROR,
        EMPTY,
        UNKNOWN
    }

    /**
     * BASIC marks a sub-command field not starting with '#', UNKNOWN a '#' code that no group
     * matched; the other constants are set only by subCommandOf.
     */
    public static enum SubCommand {
        BASIC,
        UNKNOWN,
        SELLER_EX00,
        SELLER_REP_EX00,
        ORDER_EX00,
        ORDER_EX01,
        UNIQUE_ID_REPORT_EX00,
        OPTIONS_EX,
        ALERT,
        CUSTOM_MENU_ITEMS,
        NETWORK_SETTINGS,
        NETWORK_SERVICES,
        FTP_MANAGER_SETTINGS,
        FTP_MANAGER_SCHEDULE_SETTINGS,
        FTP_MESSAGE,
        OPTIONS_EX2,
        CURRENCY_CHANGE,
        CURRENCY_INFO_PRINT_MODE,
        HEADER_EX,
        CASHIER_EX,
        ROLE,
        ROLE_EX,
        REBATE,
        REBATE_EX,
        LINKED_PLU_CODE_EX00,
        PLU_LISTS,
        PLU_NOTES,
        CASHPAY_NOTES,
        PLU_GROUP_EX,
        PLU_EX,
        QUANTITY_UNITS,
        PLU_LIST_ITEMS,
        PLU_EX03,
        PLU_EX04,
        KEYS_CODE_EX00,
        KEYS_CODE_EX01,
        RECEIPT_EX00,
        RECEIPT_EX01,
        CASHIER_REPORT_EX00,
        CASHIER_REPORT_EX01,
        FISCAL_INFO_REPORT_EX00,
        CASH_REPORT_EX00,
        CASH_REPORT_EX01,
        PAYMENT_EX00,
        PAYMENT_EX01,
        PERIOD_BY_DATE_REPORT_V2_EX00,
        PERIOD_BY_DATE_REPORT_V2_EX01,
        PERIOD_BY_NO_REPORT_V2_EX00,
        PERIOD_BY_NO_REPORT_V2_EX01
    }

    public static enum TransmissionOp {
        TRANSIMSION_GET,
        TRANSIMSION_SET,
        TRANSIMSION_GET_AND_RESET
    }

    /**
     * subCommandOf switches on ordinal(), so declaration order is part of the mapping: moving,
     * removing or inserting a constant ahead of PERIOD_BY_NO_REPORT_V2 changes which sub-commands
     * resolve. NONE stands for a character commandOf does not know.
     */
    public static enum Command {
        SELLER,
        ECOPY_DATA,
        SELLER_REP,
        ORDER,
        TAX_RATES7,
        UNIQUE_ID_REPORT_EX,
        EUR_RATE,
        SUMMARY_BY_DATE_REPORT,
        OPTIONS,
        SUMMARY_BY_NO_REPORT,
        HEADER,
        ADVERTISEMENT_TEXT,
        DEPOSIT_REPORT,
        CASHIER,
        VERSION_REPORT,
        HALO_TABLE,
        CASH_REPORT_EX2,
        CASHIER_REPORT_EX2,
        DISCOUNTS,
        LINKED_PLU_CODE,
        PLU_GROUP,
        CLEAR,
        PLU,
        DISCOUNT_CARD_DEF,
        KEYS_CODE,
        RECEIPT,
        TAX_RATES6,
        HOURLY_REPORT,
        CLOCK,
        UNIQUE_ID_REPORT,
        CASHIER_REPORT_EX,
        TAX_ID__FISCAL_INFO_REPORT,
        CASH_REPORT_EX,
        RECEIPT_OLD,
        ECR_NO,
        ECR_STATUS_REPORT,
        PAYMENT,
        PLU_CHANGE,
        CASH_REPORT,
        FLAGS_EX,
        CASHIER_REPORT,
        PLU_GROUP_REPORT,
        SUMMARY_BY_DATE_REPORT_V2,
        PLU_REPORT,
        SUMMARY_BY_NO_REPORT_V2,
        DEAD_PLU_REPORT,
        DAILY_REPORTV2,
        DAILY_REPORT,
        LAST_DAILY_REPORTV2,
        LAST_DAILY_REPORT,
        PERIOD_BY_DATE_REPORT_V2,
        PERIOD_BY_DATE_REPORT,
        PERIOD_BY_NO_REPORT_V2,
        PERIOD_BY_NO_REPORT,
        NONE
    }
}
