/*
 * Steps forward through an ArrayList of Struct rows held by reference. current throws until next
 * has returned true, and because next reads size on each call, rows appended later are still
 * reached.
 */
package app.db.result;

import java.util.ArrayList;

class ListCursor implements Cursor2 {

	ArrayList<Struct> items;
	int position = -1;

	ListCursor(ArrayList<Struct> items) {
		this.items = items;
	}

	@Override
	public Struct current() throws UdrException {
		if (position < 0 || position >= items.size()) {
			throw new UdrException("Brak wartości");
		}
		return items.get(position);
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
		if (position + 1 < items.size()) {
			position++;
			return true;
		}
		return false;
	}

}
