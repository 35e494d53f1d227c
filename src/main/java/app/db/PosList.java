/*
 * Collects Pos records from a cursor and finds one by id.
 */
package app.db;

import app.catalog.EntityList;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class PosList extends EntityList<Pos> {

	public PosList(Cursor2 cursor) throws UdrException {
		while (cursor.next()) {
			add(new Pos(cursor.current()));
		}
	}

	/**
	 * Scans in order and returns null when no record matches.
	 */
	public Pos getById(int posId) {
		for (Pos pos : getItems()) {
			if (pos.getId() == posId) {
				return pos;
			}
		}
		return null;
	}
}
