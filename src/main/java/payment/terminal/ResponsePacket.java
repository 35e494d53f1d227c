/*
 * Parses one terminal frame into its direction, transaction type, operation, a text field and a
 * list of TLV items. The layout is fixed ASCII: three direction bytes from offset 1, two
 * transaction type digits, two operation digits, an FS byte, text up to the next FS, then
 * hex-encoded TLV data. A short frame or any unknown header value throws CardPaymentException,
 * while bad TLV data only shortens the item list.
 */
package payment.terminal;

import java.util.ArrayList;

import app.tlv.CardPaymentException;
import tlv.Tlv;
import fiscal.text.StringUtils;

class ResponsePacket {

    final TerminalConnection.Direction direction;

    final TerminalConnection.TransactionType transactionType;

    final TerminalConnection.Operation operation;

    final String text;

    final Tlv[] items;

    // ================================================================================================================

    ResponsePacket(byte[] packet)
        throws CardPaymentException
    {
        // Twelve bytes is the smallest frame accepted, and the byte at offset 0 is never checked.
        if (packet.length < 12) {
            throw new CardPaymentException("Nieprawidłowa długość odebranego pakietu");
        }

        String _direction = StringUtils.bytesToString(StringUtils.subBytes(packet, 1, 3));
        TerminalConnection.Direction direction;
        if (_direction.equals("UP0")) {
            direction = TerminalConnection.Direction.UP0_toTerminal;
        } else if (_direction.equals("UP1")) {
            direction = TerminalConnection.Direction.UP1_toPC;
        } else {
            throw new CardPaymentException("Nieprawidłowy nagłówek (UP0/UP1): " + _direction);
        }
        this.direction = direction;

        String _transactionType = StringUtils.bytesToString(StringUtils.subBytes(packet, 4, 2));
        TerminalConnection.TransactionType tt;
        if (_transactionType.equals("01")) {
            tt = TerminalConnection.TransactionType.tt_01CardPayment;
        } else if (_transactionType.equals("02")) {
            tt = TerminalConnection.TransactionType.tt_02Fleet;
        } else if (_transactionType.equals("03")) {
            tt = TerminalConnection.TransactionType.tt_03TopUp;
        } else if (_transactionType.equals("04")) {
            tt = TerminalConnection.TransactionType.tt_04EVoucher;
        } else {
            throw new CardPaymentException("Nieprawidłowy identyfikator zadania w pakiecie: " + _transactionType);
        }
        this.transactionType = tt;

        String _operation = StringUtils.bytesToString(StringUtils.subBytes(packet, 6, 2));
        TerminalConnection.Operation op;
        if (_operation.equals("01")) {
            op = TerminalConnection.Operation.op_01StartApplication;
        } else if (_operation.equals("51")) {
            op = TerminalConnection.Operation.op_51EndTransaction;
        } else if (_operation.equals("52")) {
            op = TerminalConnection.Operation.op_52Progress;
        } else if (_operation.equals("53")) {
            op = TerminalConnection.Operation.op_53BatchInfo;
        } else if (_operation.equals("70")) {
            op = TerminalConnection.Operation.op_70CashierDialog;
        } else if (_operation.equals("71")) {
            op = TerminalConnection.Operation.op_71CashierDialogResult;
        } else {
            throw new CardPaymentException("Nieprawidłowy typ operacji w pakiecie: " + _operation);
        }
        this.operation = op;

        // 28 is the ASCII file separator (FS), which must close the fixed header at offset 8.
        if (packet[8] != 28) {
            throw new CardPaymentException("Ósmym znakiem pakietu nie jest FS");
        }

        StringBuilder stringItem = new StringBuilder();

        // The text ends at the next FS or, when none follows, at the end of the packet.
        for (int pos = 9; pos < packet.length; pos++) {
            if (packet[pos] == 28) {
                break;
            }
            stringItem.append( (char)(packet[pos]) );
        }
        text = stringItem.toString();

        ArrayList<Tlv> tlvList = new ArrayList<>();

        // Skips the text and the FS after it, and bytesLeft then leaves out the packet's final
        // byte. For example, a 20-byte frame with text "ABC" gives pos 13 and bytesLeft 6, so six
        // hex characters decode to three TLV bytes. Without a closing FS, a 12-byte frame gives
        // bytesLeft -2 and no items.
        int pos = 10 + stringItem.length();
        int bytesLeft = packet.length - pos - 1;
        if (bytesLeft > 0) {
            byte[] hex = StringUtils.subBytes(packet, pos, bytesLeft);
            try {
                byte[] tlvData = StringUtils.hexToBytes(StringUtils.bytesToText(hex));
                pos = 0;
                while (pos < tlvData.length) {
                    Tlv tlv = Tlv.parse(tlvData, pos);
                    tlvList.add(tlv);
                    // The offset advances by the length of the parsed item's value array.
                    pos += tlv.getValue().length;
                }
            } catch (Exception e) {
                // nic
            }
        }

        items = tlvList.toArray( new Tlv[tlvList.size()] );
    }

}
