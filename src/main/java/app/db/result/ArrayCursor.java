/*
 * Steps forward through a fixed array of Struct rows. The position starts at -1, so current throws
 * until next has returned true.
 */
package app.db.result;

class ArrayCursor implements Cursor2 {

	Struct[] items;
	int position = -1;

	ArrayCursor(Struct[] from) {
		items = from;
	}

	@Override
	public Struct current() throws UdrException {
		if (position < 0 || position >= items.length) {
			throw new UdrException("Brak wartości");
		}
		return items[position];
	}

	@Override
	public String getPath() {
		return "";
	}

	@Override
	public void close() {
	}

	@Override
	public boolean next() {
		if (position +1 < items.length) {
			position++;
			return true;
		}
		return false;
	}

}
