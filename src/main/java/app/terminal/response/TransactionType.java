/*
 * Maps numeric transaction type codes to named constants. fromCode falls back to Unknown and
 * stores the unmatched code on it. Constant names give decimal values while the codes are written
 * in hex; for example, tt31_EndOfDay is 0x1F.
 */
package app.terminal.response;

enum TransactionType {

    tt01_Purchase( 0x01 ),
    tt02_CashAdvance ( 0x02 ),
    tt03_Cashback ( 0x03 ),
    tt04_Preauthorization ( 0x04 ),
    tt05_Completion ( 0x05 ),
    tt06_Refund  ( 0x06 ),
    tt10_Reversal ( 0x0A ),
    tt11_EVoucher ( 0x0B ),
    tt31_EndOfDay ( 0x1F ),
    tt33_NetworkDiagnose ( 0x21 ),
    tt40_ParameterUpdate ( 0x28 ),
    tt129_ResersalPurchase ( 0x81 ),
    tt134_ResersalRefund ( 0x86 ),

    Unknown( 99 );

    TransactionType( int _code ){
        code = _code;
        currentCode = 0;
    }

    static TransactionType fromCode( int _code ){
        for( TransactionType t: values() )
            if( _code == t.code )
                return t;

        Unknown.currentCode = _code;
        return Unknown;
    }

    /**
     * Unknown returns its own 99 here, not the code stored by fromCode.
     */
    int getCode(){
        return code;
    }

    private final int code;
    private int currentCode;
}
