/*
 * Forward-only cursor over Struct rows, closable as an AutoCloseable.
 */
package app.db.result;

public interface Cursor2 extends AutoCloseable {
	
	Struct current() throws UdrException;
	String getPath();
	void close();
	boolean next() throws UdrException;

}
