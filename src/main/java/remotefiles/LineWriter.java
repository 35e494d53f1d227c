package remotefiles;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * LineWriter.
 */
class LineWriter extends Writer {
    // Private

    private OutputStream output;

    private Writer writer;

    /**
     * LineWriter.
     */
    public LineWriter(OutputStream output, String encoding) throws UnsupportedEncodingException {
        this.output = output;
        this.writer = new OutputStreamWriter(output, encoding);
    }

    /**
     * Set encoding.
     */
    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        synchronized (this) {
            writer = new OutputStreamWriter(output, encoding);
        }
    }

    // Public

    /**
     * Write line.
     */
    public void writeLine(String line) throws IOException {
        StringBuffer answer = new StringBuffer();
        StringTokenizer tokens = new StringTokenizer(line, "\r\n");
        int count = tokens.countTokens();

        boolean hasLines = false;
        for (int i = 0; i < count; i++) {
            String token = tokens.nextToken();
            if (token.length() > 0) {
                if (hasLines) {
                    answer.append('\r');
                    answer.append('\u0000');
                }
                answer.append(token);
                hasLines = true;
            }
        }

        if (answer.length() <= 0)
            return;

        String buffer = answer.toString();
        writer.write(buffer);
        writer.write("\r\n");
        writer.flush();
    }

    /**
     * Close writer.
     */
    public void close() throws IOException {
        synchronized (this) {
            writer.close();
        }
    }

    /**
     * Flush.
     */
    public void flush() throws IOException {
        synchronized (this) {
            writer.flush();
        }
    }

    /**
     * Write char buffer.
     *
     * @param cbuf          Source buffer
     * @param off           Offset from which to start reading characters
     * @param len           Number of characters to write
     *
     * @throws IOException If an I/O error occurs while writing
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (this) {
            writer.write(cbuf, off, len);
        }
    }
}
