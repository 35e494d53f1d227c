/*
 * Three action kinds, each built with a fixed integer code from 0 to 2.
 */
package app.rules;

public enum ActionType {
    Zalozenie(0),
    Zamkniecie(1),
    Zgloszenie(2);

    private int code;

    ActionType(int code) {
        this.code = code;
    }
}
