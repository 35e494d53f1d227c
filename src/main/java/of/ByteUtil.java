package of;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class ByteUtil {
    public static LinkedList<String> addIfAbsent(LinkedList<String> collection, String item) {
        boolean exists = false;
        for (String element : collection) {
            if (element.equals(item)) {
                exists = true;
            }
        }
        if (!exists) {
            collection.add(item);
        }
        return collection;
    }

    public static String bitSetToHex(BitSet bitSet) {
        long value = 0L;
        for (int i = 0; i < bitSet.length(); i++) {
            value += bitSet.get(i) ? (1L << i) : 0L;
        }
        return Long.toHexString(value).toUpperCase();
    }

    public static String bytesToString(byte[] data) {
        return new String(data, 0);
    }

    // XOR of every byte shifted left by (index % 9), kept in 16 bits.
    public static int checksum(byte[] data) {
        short crc = 0;
        for (int i = 0; i < data.length; i++) {
            crc ^= (data[i] & 255) << (i % 9);
        }
        return crc;
    }

    // Builds STX + message + ETX (or ETB) + four hex checksum digits.
    public static byte[] buildFrame(String message, boolean addEtx) {
        String payload;
        if (addEtx) {
            payload = new StringBuilder().append(message).append("\u0003").toString();
        } else {
            payload = new StringBuilder().append(message).append("\u0017").toString();
        }
        String hex = String.format("%04X", new Object[] {checksum(stringToBytes(payload))});
        String crc = hex.substring(hex.length() - 4, hex.length());
        return stringToBytes(new StringBuilder().append("\u0002").append(payload).append(crc).toString());
    }

    public static int countNonBlankLines(String path) {
        int count = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    count++;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }

    public static BitSet hexToBitSet(String hex) {
        long value = Long.valueOf(hex, 16).longValue();
        BitSet bitSet = new BitSet();
        int bit = 0;
        while (value != 0) {
            if (value % 2 != 0) {
                bitSet.set(bit);
            }
            value >>>= 1;
            bit++;
        }
        return bitSet;
    }

    public static String padLeft(String value, int length) {
        if (value.length() >= length) {
            return value;
        }
        return String.format(new StringBuilder().append("%0").append(length - value.length()).append("d%s").toString(), new Object[] {0, value});
    }

    public static double parseDoubleOr(String value, double fallback) {
        double result = fallback;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
        }
        return result;
    }

    public static int parseIntOr(String value, int fallback) {
        int result = fallback;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return result;
    }

    // Replaces protocol control characters with readable tags for logging.
    public static String describeFrame(byte[] data, boolean outgoing) {
        String text = new String(data)
                .replaceAll("\u0002", "[STX]")
                .replaceAll("\u0003", "[ETX]")
                .replaceAll("\u0004", "[EOT]")
                .replaceAll("\u0005", "[ENQ]")
                .replaceAll("\u0006", "[ACK]")
                .replaceAll("\t", "[WACK]")
                .replaceAll("\u0015", "[NAK]")
                .replaceAll("\u0017", "[ETB]")
                .replaceAll("@", "[RVI]")
                .replaceAll("\u001b", "[ESC]");
        String prefix = outgoing ? " -> " : " <- ";
        return new String(new StringBuilder().append(prefix).append(text).toString());
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static byte[] stringToBytes(String value) {
        byte[] result = new byte[value.length()];
        char[] chars = value.toCharArray();
        for (int i = 0; i < value.length(); i++) {
            result[i] = (byte) (chars[i] & 255);
        }
        return result;
    }

    public static byte[] copyRange(byte[] source, int start, int length) {
        int i = 0;
        byte[] result;
        if (start < 0) {
            result = new byte[0];
        } else if (length <= 0) {
            result = new byte[0];
        } else {
            int size = length;
            if (start + size > source.length) {
                size = source.length - start;
            }
            result = new byte[size];
            while (i < size) {
                result[i] = source[start];
                i++;
                start++;
            }
        }
        return result;
    }

    public static boolean isWithinTimeWindow(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date now = format.parse(format.format(Calendar.getInstance().getTime()));
            Date begin = format.parse(start);
            Date finish = format.parse(end);
            if (begin.before(now) && finish.after(now)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
