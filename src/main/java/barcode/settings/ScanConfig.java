/*
 * Gathers scanner options into a map keyed by slot numbers 1 to 12 and moves that map through an
 * Android Parcel. Each setter writes one slot and turns enum arguments into their constant names,
 * so values set here are only strings, a Long, a list of strings or null. CREATOR.create fills all
 * twelve slots in one pass, and CREATOR.createFromParcel rebuilds an instance from a written map.
 * Null arguments are stored as null rather than skipped.
 */
package barcode.settings;

import android.os.Parcel;
import android.os.Parcelable;

import app.maps.MapsKtKt;
import kotlin.TuplesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ScanConfig implements Parcelable {
    public static final ScanConfigCreator CREATOR = new ScanConfigCreator();
    // Option slots 1..12, each empty until its setter is called
    private Map<Integer, Object> settings = MapsKtKt.mapOf(TuplesKt.to(1, null), TuplesKt.to(2, null),
            TuplesKt.to(3, null), TuplesKt.to(4, null), TuplesKt.to(5, null),
            TuplesKt.to(6, null), TuplesKt.to(7, null), TuplesKt.to(8, null),
            TuplesKt.to(9, null), TuplesKt.to(10, null), TuplesKt.to(11, null),
            TuplesKt.to(12, null));

    public ScanConfig() {
    }

    public ScanConfig(Parcel parcel) {
        // Merges the parcelled options into the preset slots
        parcel.readMap(this.settings, Map.class.getClassLoader());
    }

    public static final class ScanConfigCreator implements Parcelable.Creator<ScanConfig> {
        private ScanConfigCreator() {
        }

        /**
         * Sets the slots in key order 1 to 12 from its arguments. Any argument may be null and
         * leaves its slot null, and each call returns a new instance.
         */
        public ScanConfig create(ToggleState aimerEnabled, ToggleState soundEnabled,
                ScanMode scanMode, ToggleState beepEnabled, ToggleState vibrationEnabled,
                ToggleState lightEnabled, Long timeout, LineBreakMode lineBreakMode,
                ScanDelay scanDelay, String prefix, String suffix, List<? extends BarcodeType> barcodeTypes) {
            ScanConfig config = new ScanConfig();
            config.setAimerEnabled(aimerEnabled);
            config.setSoundEnabled(soundEnabled);
            config.setScanMode(scanMode);
            config.setBeepEnabled(beepEnabled);
            config.setVibrationEnabled(vibrationEnabled);
            config.setLightEnabled(lightEnabled);
            config.setTimeout(timeout);
            config.setLineBreakMode(lineBreakMode);
            config.setScanDelay(scanDelay);
            config.setPrefix(prefix);
            config.setSuffix(suffix);
            config.setBarcodeTypes(barcodeTypes);
            return config;
        }

        @Override
        public ScanConfig createFromParcel(Parcel parcel) {
            return new ScanConfig(parcel);
        }

        @Override
        public ScanConfig[] newArray(int size) {
            return new ScanConfig[size];
        }
    }

    public void setLineBreakMode(LineBreakMode lineBreakMode) {
        Map<Integer, Object> settings = this.settings;
        // Slot 8 stores the constant name, so LINE_BREAK is saved as "LINE_BREAK" and not as its
        // code "1".
        settings.put(8, lineBreakMode != null ? lineBreakMode.name() : null);
    }

    public void setBarcodeTypes(List<? extends BarcodeType> barcodeTypes) {
        Map<Integer, Object> settings = this.settings;
        Integer integer = 12;
        Collection<String> names;
        if (barcodeTypes != null) {
            // Presized from the list's size. The names keep the list's order and any duplicates,
            // so [EAN8, QR_CODE] gives ["EAN8", "QR_CODE"], and a null element makes name() throw
            // NullPointerException.
            names = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(barcodeTypes, 10));
            for (BarcodeType barcodeType : barcodeTypes) {
                names.add(barcodeType.name());
            }
        } else {
            // A null list stores null in slot 12, while an empty list stores an empty list.
            names = null;
        }
        settings.put(integer, names);
    }

    public void setTimeout(Long timeout) {
        // Slot 7 keeps the Long exactly as given, null included; no unit conversion happens here.
        this.settings.put(7, timeout);
    }

    @Override 
    public int describeContents() {
        return 0;
    }

    public void setScanDelay(ScanDelay scanDelay) {
        Map<Integer, Object> settings = this.settings;
        // Slot 9 takes the constant name, so CUSTOM is stored as "CUSTOM" and not as "2".
        settings.put(9, scanDelay != null ? scanDelay.name() : null);
    }

    public void setBeepEnabled(ToggleState beepEnabled) {
        Map<Integer, Object> settings = this.settings;
        settings.put(4, beepEnabled != null ? beepEnabled.name() : null);
    }

    public void setSuffix(String suffix) {
        // Slot 11 stores the string unchanged, as slot 10 does for the prefix.
        this.settings.put(11, suffix);
    }

    public void setSoundEnabled(ToggleState soundEnabled) {
        Map<Integer, Object> settings = this.settings;
        settings.put(2, soundEnabled != null ? soundEnabled.name() : null);
    }

    public void setScanMode(ScanMode scanMode) {
        Map<Integer, Object> settings = this.settings;
        // Slot 3, so AUTO_CONTINOUS_SCAN is stored under that name rather than as "1".
        settings.put(3, scanMode != null ? scanMode.name() : null);
    }

    public void setVibrationEnabled(ToggleState vibrationEnabled) {
        Map<Integer, Object> settings = this.settings;
        settings.put(5, vibrationEnabled != null ? vibrationEnabled.name() : null);
    }

    public void setPrefix(String prefix) {
        this.settings.put(10, prefix);
    }

    public void setAimerEnabled(ToggleState aimerEnabled) {
        Map<Integer, Object> settings = this.settings;
        // Slot 1. The other toggle setters follow the same pattern for slots 2, 4, 5 and 6,
        // storing "ENABLED", "DISABLED" or null.
        settings.put(1, aimerEnabled != null ? aimerEnabled.name() : null);
    }

    public void setLightEnabled(ToggleState lightEnabled) {
        Map<Integer, Object> settings = this.settings;
        settings.put(6, lightEnabled != null ? lightEnabled.name() : null);
    }

    @Override 
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the whole map, and the reader restores the entries by key into its preset slots.
        parcel.writeMap(this.settings);
    }
}
