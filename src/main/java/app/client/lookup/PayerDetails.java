package app.client.lookup;

/**
 * The answer of a VAT-payer lookup for one tax number (the register's status of the payer and
 * its bank accounts); callers take it as the lookup's own response type.
 */
public interface PayerDetails {
}
