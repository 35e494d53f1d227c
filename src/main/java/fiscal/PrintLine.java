/*
 * Decodes one report line record: four characters of flags expanded into 32 boolean attributes,
 * one character whose code is the text length, one whose code is the line type, and then the text
 * itself. RecordSet creates these at fixed 60-character steps given by getRecordSize and keeps
 * only lines with attribute32 set and a type other than 4. toPrintCommand then turns the text and
 * selected attributes into a fiscal.printer2.PrintLine with underline, font size and alignment
 * settings. Any parsing failure surfaces as FiscalException.
 */
package fiscal;

/**
 * Klasa opisująca element raportu
 */
public class PrintLine {

    /**
     * Długość linii
     */
    int length;
    /**
     * Rodzaj linii
     */
    int type;
    /**
     * Tekst linii
     */
    public String text;
    /**
     * Atrybut 1
     */
    boolean attribute1;
    /**
     * Atrybut 2
     */
    boolean attribute2;
    /**
     * Atrybut 3
     */
    boolean attribute3;
    /**
     * Atrybut 4
     */
    boolean attribute4;
    /**
     * Atrybut 5
     */
    boolean attribute5;
    /**
     * Atrybut 6
     */
    boolean attribute6;
    /**
     * Atrybut 7
     */
    boolean attribute7;
    /**
     * Atrybut 8
     */
    boolean attribute8;
    /**
     * Atrybut 9
     */
    boolean attribute9;
    /**
     * Atrybut 10
     */
    boolean attribute10;
    /**
     * Atrybut 11
     */
    boolean attribute11;
    /**
     * Atrybut 12
     */
    boolean attribute12;
    /**
     * Atrybut 13
     */
    boolean attribute13;
    /**
     * Atrybut 14
     */
    boolean attribute14;
    /**
     * Atrybut 15
     */
    boolean attribute15;
    /**
     * Atrybut 16
     */
    boolean attribute16;
    /**
     * Atrybut 17
     */
    boolean attribute17;
    /**
     * Atrybut 18
     */
    boolean attribute18;
    /**
     * Atrybut 19
     */
    boolean attribute19;
    /**
     * Atrybut 20
     */
    boolean attribute20;
    /**
     * Atrybut 21
     */
    boolean attribute21;
    /**
     * Atrybut 22
     */
    boolean attribute22;
    /**
     * Atrybut 23
     */
    boolean attribute23;
    /**
     * Atrybut 24
     */
    boolean attribute24;
    /**
     * Atrybut 25
     */
    boolean attribute25;
    /**
     * Atrybut 26
     */
    boolean attribute26;
    /**
     * Atrybut 27
     */
    boolean attribute27;
    /**
     * Atrybut 28
     */
    boolean attribute28;
    /**
     * Atrybut 29
     */
    boolean attribute29;
    /**
     * Atrybut 30
     */
    boolean attribute30;
    /**
     * Atrybut 31
     */
    boolean attribute31;
    /**
     * Atrybut 32
     */
    boolean attribute32;

    /**
     * Konstruktor
     * @param source Źródłowe dane
     * @param offset Offset danych
     * @throws FiscalException 
     */
    PrintLine(String source, int offset) throws FiscalException {
        try {
            // The four flag characters are turned into bytes with ISO-8859-1, one byte per
            // character, so each flag keeps its position; fewer than four characters in the
            // source throws.
            byte[] bytes = source.substring(offset, offset + 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            offset += 4;
            // The length is the numeric code of this character, not a digit; a character with code
            // 40 means 40 text characters follow the six-character prefix.
            this.length = source.substring(offset, offset + 1).charAt(0);
            offset++;
            // Type is likewise the raw character code.
            this.type = source.charAt(offset);
            offset++;
            // A length running past the end of source throws here, which becomes FiscalException.
            this.text = source.substring(offset, offset + this.length);
            // Only trailing whitespace is removed; leading spaces stay part of the text.
            this.text = this.text.replaceAll("\\s+$", "");

            // Attribute N is bit (N-1) mod 8 of flag byte (N-1)/8, lowest bit first; for a first
            // byte 0x81, attribute1 and attribute8 are true and attributes 2 to 7 are false.
            // Masking with 0xff keeps the test on the unsigned byte value.
            this.attribute1 = ((bytes[0] & 0xff) & (byte) 0x01) != 0;
            this.attribute2 = ((bytes[0] & 0xff) & (byte) 0x02) != 0;
            this.attribute3 = ((bytes[0] & 0xff) & (byte) 0x04) != 0;
            this.attribute4 = ((bytes[0] & 0xff) & (byte) 0x08) != 0;
            this.attribute5 = ((bytes[0] & 0xff) & (byte) 0x10) != 0;
            this.attribute6 = ((bytes[0] & 0xff) & (byte) 0x20) != 0;
            this.attribute7 = ((bytes[0] & 0xff) & (byte) 0x40) != 0;
            this.attribute8 = ((bytes[0] & 0xff) & (byte) 0x80) != 0;

            // The second, third and fourth bytes continue the same numbering as attributes 9-16,
            // 17-24 and 25-32.
            this.attribute9 = ((bytes[1] & 0xff) & (byte) 0x01) != 0;
            this.attribute10 = ((bytes[1] & 0xff) & (byte) 0x02) != 0;
            this.attribute11 = ((bytes[1] & 0xff) & (byte) 0x04) != 0;
            this.attribute12 = ((bytes[1] & 0xff) & (byte) 0x08) != 0;
            this.attribute13 = ((bytes[1] & 0xff) & (byte) 0x10) != 0;
            this.attribute14 = ((bytes[1] & 0xff) & (byte) 0x20) != 0;
            this.attribute15 = ((bytes[1] & 0xff) & (byte) 0x40) != 0;
            this.attribute16 = ((bytes[1] & 0xff) & (byte) 0x80) != 0;

            this.attribute17 = ((bytes[2] & 0xff) & (byte) 0x01) != 0;
            this.attribute18 = ((bytes[2] & 0xff) & (byte) 0x02) != 0;
            this.attribute19 = ((bytes[2] & 0xff) & (byte) 0x04) != 0;
            this.attribute20 = ((bytes[2] & 0xff) & (byte) 0x08) != 0;
            this.attribute21 = ((bytes[2] & 0xff) & (byte) 0x10) != 0;
            this.attribute22 = ((bytes[2] & 0xff) & (byte) 0x20) != 0;
            this.attribute23 = ((bytes[2] & 0xff) & (byte) 0x40) != 0;
            this.attribute24 = ((bytes[2] & 0xff) & (byte) 0x80) != 0;

            this.attribute25 = ((bytes[3] & 0xff) & (byte) 0x01) != 0;
            this.attribute26 = ((bytes[3] & 0xff) & (byte) 0x02) != 0;
            this.attribute27 = ((bytes[3] & 0xff) & (byte) 0x04) != 0;
            this.attribute28 = ((bytes[3] & 0xff) & (byte) 0x08) != 0;
            this.attribute29 = ((bytes[3] & 0xff) & (byte) 0x10) != 0;
            this.attribute30 = ((bytes[3] & 0xff) & (byte) 0x20) != 0;
            this.attribute31 = ((bytes[3] & 0xff) & (byte) 0x40) != 0;
            // attribute32 is the bit RecordSet uses to decide whether a line is kept.
            this.attribute32 = ((bytes[3] & 0xff) & (byte) 0x80) != 0;
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
    
    /**
     * Pobiera rozmiar elementu rekordu
     * @return Rozmiar elementu rekordu
     */
    public int getRecordSize() {
        // Constant 60 whatever the length field says; RecordSet advances by this amount, and the
        // six prefix characters leave 54 for text within one step.
        return 60;
    }
    
    /**
     * Tworzy komendę wydruku dla drukarki
     * @return Komenda wydruku dla drukarki
     */
    public fiscal.printer2.PrintLine toPrintCommand() {
        // The text is passed together with attribute14 and attribute30, which go straight to the
        // printer2 constructor.
        fiscal.printer2.PrintLine printLine = new fiscal.printer2.PrintLine(this.text, attribute14, attribute30);
        // attribute1 turns underlining on; otherwise no underline setter is called.
        if (attribute1) {
            printLine.setUnderlined(true);
        }
        // If both attribute15 and attribute24 are set, size 2 wins because it is set last; with
        // neither set, setFontSize is not called.
        if (attribute15)
            printLine.setFontSize(1);
        if (attribute24)
            printLine.setFontSize(2);
        
        // Six attributes are packed into one alignment byte: attribute23 gives 1, attribute4 gives
        // 2, attribute6 gives 4, attribute2 gives 8, attribute19 gives 16 and attribute21 gives
        // 32; for example, attributes 23 and 2 together give 9.
        byte alignment = 0;
        if (attribute23) alignment|= 1;
        if (attribute4) alignment|= 2;
        if (attribute6) alignment|= 4;
        if (attribute2) alignment|= 8;
        if (attribute19) alignment|= 16;
        if (attribute21) alignment|= 32;
        
        // The byte is always passed, so a line with none of these flags gets alignment 0.
        printLine.setAlignment(alignment);
        
        return printLine;
    }

    @Override
    public String toString() {
        // Lists length, type and all 32 flags but not the text.
        return "TProtectedMemoryPrintLine{"
                + "lenght=" + length 
                + ", type=" + type 
                + ", atr1=" + this.attribute1
                + ", atr2=" + this.attribute2
                + ", atr3=" + this.attribute3
                + ", atr4=" + this.attribute4
                + ", atr5=" + this.attribute5
                + ", atr6=" + this.attribute6
                + ", atr7=" + this.attribute7
                + ", atr8=" + this.attribute8
                + ", atr9=" + this.attribute9
                + ", atr10=" + this.attribute10
                + ", atr11=" + this.attribute11
                + ", atr12=" + this.attribute12
                + ", atr13=" + this.attribute13
                + ", atr14=" + this.attribute14
                + ", atr15=" + this.attribute15
                + ", atr16=" + this.attribute16
                + ", atr17=" + this.attribute17
                + ", atr18=" + this.attribute18
                + ", atr19=" + this.attribute19
                + ", atr20=" + this.attribute20
                + ", atr21=" + this.attribute21
                + ", atr22=" + this.attribute22
                + ", atr23=" + this.attribute23
                + ", atr24=" + this.attribute24
                + ", atr25=" + this.attribute25
                + ", atr26=" + this.attribute26
                + ", atr27=" + this.attribute27
                + ", atr28=" + this.attribute28
                + ", atr29=" + this.attribute29
                + ", atr30=" + this.attribute30
                + ", atr31=" + this.attribute31
                + ", atr32=" + this.attribute32
                + '}';
    }
}
