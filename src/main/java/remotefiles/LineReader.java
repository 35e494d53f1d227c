package remotefiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * LineReader.
 */
class LineReader extends Reader {
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    private InputStream input;
    private Reader reader;

    /**
     * LineReader.
     */
    public LineReader(InputStream input, String encoding) throws UnsupportedEncodingException {
        this.input = input;
        this.reader = new InputStreamReader(input, encoding);
    }

    /**
     * Set encoding.
     */
    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        synchronized (this) {
            reader = new InputStreamReader(input, encoding);
        }
    }

    // Public

    /**
     * readLine.
     */
    public String readLine() throws IOException {
        StringBuffer answer = new StringBuffer();
        int c;
        int cPrev = -1;

        // Read whole line.

        while (true) {
            c = reader.read();
            if (c == -1) {
                if (answer.length() == 0)
                    return (null);
                break;
            }

            if (c == '\n')
                break;

            if ((cPrev == '\r') && (c == '\u0000'))
                answer.append(LINE_SEPARATOR);
            else if ((c != '\u0000') && (c != '\r'))
                answer.append((char) c);

            cPrev = c;
        }

        return (answer.toString());
    }

    /**
     * Close reader.
     */
    public void close() throws IOException {
        synchronized (this) {
            reader.close();
        }
    }

    /**
     * Read into character buffer.
     *
     * @param cbuf Destination buffer
     * @param off  Offset at which to start storing characters
     * @param len  Maximum number of characters to read
     *
     * @return The number of characters read, or -1 if the end of the stream has been reached
     *
     * @throws IOException If an I/O error occurs
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (this) {
            return (reader.read(cbuf, off, len));
        }
    }
}
