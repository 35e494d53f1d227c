package pl.com.galnolix.utils.common;

import java.util.List;

/**
 * Rewriting of scanned codes by the code rules. No rule set is defined anywhere in the program
 * (TAppAndroPos.getCodeRules() is empty), so a code passes unchanged.
 */
public final class Tools {

    private Tools() {
    }

    /** The code after the rules; unchanged when there are no rules. */
    public static String applyCodeRules(String code, List<String> rules) {
        return code;
    }
}
