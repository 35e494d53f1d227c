package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * <p>Klasa Java dla TStopka complex type.
 * 
 */
public class TStopka {

    /**
     * Both lists are raw types and are created lazily by their getters; the fields stay null until
     * a getter is called.
     */
    @SerializedName("Informacje")
    protected ArrayList informacje;
    @SerializedName("Rejestry")
    protected ArrayList rejestry;

    /**
     * Gets the value of the informacje property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the informacje property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInformacje().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getInformacje() {
        // Once this runs the list exists and is empty, which a mapper may treat differently from a
        // missing list.
        if (informacje == null) {
            informacje = new ArrayList();
        }
        return this.informacje;
    }

    /**
     * Gets the value of the rejestry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the rejestry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRejestry().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getRejestry() {
        if (rejestry == null) {
            rejestry = new ArrayList();
        }
        return this.rejestry;
    }

}
