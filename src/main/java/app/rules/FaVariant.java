/*
 * Single variant FA_3, built with integer code 1.
 */
package app.rules;

public enum FaVariant {
    FA_3(1);

    private final int code;

    FaVariant(int i) {
        this.code = i;
    }


}
