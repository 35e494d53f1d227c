/*
 * Same fields as TAdres, under the separate type that TFakturaPodmiot1 requires.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

public class TFakturaPodmiot1AdresKoresp extends TAdres
{
	
}
