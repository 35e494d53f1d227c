/*
 * Describes the CPHoppayService settings section for the payment service: its name, Polish
 * description and a single string parameter Hoppay_Address, whose default matches the one
 * HoppayPaymentService falls back to.
 */
package app.cardpayment;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class HoppayServiceDescriptor extends ParamsBase {

    HoppayServiceDescriptor(SettingsStore rootStore) {
        super(rootStore);
    }

    @Override
    public String getSection() {
        return "CPHoppayService";
    }

    @Override
    public String getName() {
        return "Hoppay";
    }

    @Override
    public String getDescription() {
        return "Serwis Hoppay";
    }

    @Override
    protected void defineParams() {
        ParamDef adr = ParamDefs.createIntRange("Hoppay_Address",
                ParamDef.Type2.vt_String,
                "Adres usługi", "https://payments.example", 0, 0);
        params.add(adr);
    }
}
