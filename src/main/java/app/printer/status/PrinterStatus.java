/*
 * Three printer status constants, in the order they are declared.
 */
package app.printer.status;

public enum PrinterStatus {
    st_Error,
    st_PetrolTankStart,
    st_PetrolTankEnd
}
