/*
 * Converts identifiers to and from a text form, and wraps or unwraps int, int-pair, int-array and
 * null values; VelmeVanFactory implements it.
 */
package velmevan;

import app.db.result.Identifier;
import app.db.result.UdrException;

public interface IdFactory {
    public Identifier parse(String source) throws UdrException;

    public String format(Identifier source) throws UdrException;

    public Identifier ofIntArray(int[] value);

    public int[] toIntArray(Identifier value) throws UdrException;

    public int toInt(Identifier id) throws UdrException;

    public Identifier ofInt(int value);

    public Identifier ofIntPair(int value1, int value2);

    public Identifier ofNull();
}
