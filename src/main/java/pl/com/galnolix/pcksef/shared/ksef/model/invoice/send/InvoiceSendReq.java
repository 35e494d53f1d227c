/*
 * Holds the fields of an invoice send request: a hash and size for the invoice, and a hash, size
 * and content for its encrypted form. It also holds a hash of a corrected invoice and an offline
 * flag. The constructor sets every field, so no getter returns null unless a setter was given
 * null.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceSendReq {
   /**
    * Each size is stored separately from its content and hash strings, and nothing here checks
    * that they agree.
    */
   private String encryptedInvoiceContent;
   private String encryptedInvoiceHash;
   /**
    * Sizes are int, which limits them to 2,147,483,647.
    */
   private int encryptedInvoiceSize;
   private String hashOfCorrectedInvoice;
   private String invoiceHash;
   private int invoiceSize;
   /**
    * Read through isOfflineMode, the boolean form of a getter.
    */
   private boolean offlineMode;

    /**
     * Strings start empty, sizes start at 0 and offline mode starts off. hashOfCorrectedInvoice
     * stays empty unless set.
     */
    public InvoiceSendReq() {
        setInvoiceHash("");
        setInvoiceSize(0);
        setEncryptedInvoiceHash("");
        setEncryptedInvoiceSize(0);
        setEncryptedInvoiceContent("");
        setOfflineMode(false);

        setHashOfCorrectedInvoice("");
    }

    public String getEncryptedInvoiceContent() {
        return encryptedInvoiceContent;
    }

    public String getEncryptedInvoiceHash() {
        return encryptedInvoiceHash;
    }

    public int getEncryptedInvoiceSize() {
        return encryptedInvoiceSize;
    }

    public String getHashOfCorrectedInvoice() {
        return hashOfCorrectedInvoice;
    }

    public String getInvoiceHash() {
        return invoiceHash;
    }

    public int getInvoiceSize() {
        return invoiceSize;
    }


    public boolean isOfflineMode() {
        return offlineMode;
    }


    public void setEncryptedInvoiceContent(String encryptedInvoiceContent) {
        this.encryptedInvoiceContent = encryptedInvoiceContent;
    }

    public void setEncryptedInvoiceHash(String encryptedInvoiceHash) {
        this.encryptedInvoiceHash = encryptedInvoiceHash;
    }

    public void setEncryptedInvoiceSize(int encryptedInvoiceSize) {
        this.encryptedInvoiceSize = encryptedInvoiceSize;
    }

    public void setHashOfCorrectedInvoice(String hashOfCorrectedInvoice) {
        this.hashOfCorrectedInvoice = hashOfCorrectedInvoice;
    }

    public void setInvoiceHash(String invoiceHash) {
        this.invoiceHash = invoiceHash;
    }

    public void setInvoiceSize(int invoiceSize) {
        this.invoiceSize = invoiceSize;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        return result.toString();
    }


}
