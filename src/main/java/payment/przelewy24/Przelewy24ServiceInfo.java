/*
 * Declares the settings this payment service offers under section CPPrzelewy24Service, with types,
 * labels, defaults and ranges, for the shared ParamsBase machinery. Przelewy24PaymentMethod reads
 * the same key strings, so renaming a key here needs the matching change there.
 */
package payment.przelewy24;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class Przelewy24ServiceInfo extends ParamsBase {
    
    Przelewy24ServiceInfo(SettingsStore inSettings) {
        super(inSettings);
    }

    @Override
    public String getSection() {
        return "CPPrzelewy24Service";
    }

    @Override
    public String getName() {
        return "Przelewy24 (BLIK)";
    }

    @Override
    public String getDescription() {
        return "Serwis Przelewy24 (BLIK).";
    }

    @Override
    protected void defineParams() {
        
        // This default equals the address Przelewy24PaymentMethod uses when the key is absent.
        ParamDef addressDef = ParamDefs.createIntRange(
                "Przelewy24_Address",
                ParamDef.Type2.vt_String,
                "Adres usługi",
                "https://secure.przelewy24.pl",
                0,
                0);
        params.add(addressDef);
 
        ParamDef merchanidDef = ParamDefs.createIntRange(
                "Przelewy24_MerchantId",
                ParamDef.Type2.vt_Integer,
                "Merchant Id",
                "0",
                0,
                0);
        params.add(merchanidDef);
        
        // The POS id is limited to 0 through 999999999. It is also the user part of the Basic
        // authorization header.
        ParamDef posidDef = ParamDefs.createIntRange(
                "Przelewy24_PosId",
                ParamDef.Type2.vt_Integer,
                "Pos Id",
                "0",
                0,
                999999999);
        params.add(posidDef);
        
        ParamDef posEmailDef = ParamDefs.createIntRange(
                "Przelewy24_Email",
                ParamDef.Type2.vt_String,
                "Email",
                "",
                0,
                0);
        params.add(posEmailDef);

        // This key is appended to both signed strings, so a wrong value makes the service reject
        // register and verify.
        ParamDef posCrcDef = ParamDefs.createIntRange(
                "Przelewy24_CRC",
                ParamDef.Type2.vt_String,
                "Klucz do CRC",
                "",
                0,
                0);
        params.add(posCrcDef);

        // Combined with the POS id into the authorization header of every request.
        ParamDef posSecretIdDef = ParamDefs.createIntRange(
                "Przelewy24_SecretId",
                ParamDef.Type2.vt_String,
                "Klucz do raportów",
                "",
                0,
                0);
        params.add(posSecretIdDef);

        // Values and labels are matched by position, six each. A value becomes a ReceiptCopyMode
        // by name, so one that is not a constant name falls back to NONE when the device is
        // created. The default here, ORIGINAL_AND_COPY, differs from the NONE the device uses when
        // the key is unset.
        ParamDef printModeDef = ParamDefs.createOptions(
                "P24_PrintMode",
                ParamDef.Type2.vt_StringValuesList, 
                "Tryb wydruku potwierdzeń", 
                "ORIGINAL_AND_COPY", 
                new String[]{"ORIGINAL_AND_COPY", "ORIGINAL_AND_ASK_FOR_COPY", "ORGINAL_ONLY",
                        "NO_ORIGINAL_AND_ASK_FOR_COPY", "SCO", "NONE"}, 
                new String[]{"Oryginał i kopia", "Oryginał i pytanie o kopie", "Tylko oryginał",
                        "Brak oryginału i pytanie o kopie", "Tryb SCO", "Brak wydruków"});
        params.add(printModeDef);
    }
}
