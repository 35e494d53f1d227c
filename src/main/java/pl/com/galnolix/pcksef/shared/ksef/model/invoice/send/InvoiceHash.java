/*
 * Pairs a HashSHA with a file size and prints the nested hash text before the size.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceHash {
    /**
     * It is an int, so it defaults to 0 and cannot exceed 2,147,483,647.
     */
    private int fileSize;
    private HashSHA hashSHA;

    public InvoiceHash() {

    }

    public int getFileSize() {
        return fileSize;
    }

    public HashSHA getHashSHA() {
        return hashSHA;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setHashSHA(HashSHA hashSHA) {
        this.hashSHA = hashSHA;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("HashSHA: ");
        result.append("\n");
        if (getHashSHA() != null) {
            result.append(getHashSHA());
        }
        result.append("\n");

        result.append("FileSize: ");
        // Printed with no null check, as a primitive is never null. An unset size prints 0.
        result.append(getFileSize());

        result.append("\n");

        return result.toString();
    }

}
