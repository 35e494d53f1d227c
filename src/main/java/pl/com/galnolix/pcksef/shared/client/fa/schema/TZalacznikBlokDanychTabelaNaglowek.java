package pl.com.galnolix.pcksef.shared.client.fa.schema;

import mapping.ElementName;

import java.util.ArrayList;

/**
 * The table header, holding an ordered list of column definitions.
 */
public class TZalacznikBlokDanychTabelaNaglowek {

    @ElementName("Kol")
    protected ArrayList kol;

    public ArrayList getKol() {
        if (kol == null) {
            kol = new ArrayList();
        }
        return this.kol;
    }

}
