/*
 * Loads every row of a Country cursor and offers linear lookups by id, external id, name or code,
 * each returning the first match.
 */
package app.catalog;

import app.db.result.Cursor2;

public class CountryList extends EntityList<Country> {

	public CountryList(Cursor2 cursor) throws Exception {
		// Each row is parsed as a database record, and one bad row aborts the whole load.
		while(cursor.next()){
			this.add(new Country(cursor.current(), false));
		}
	}

	/**
	 * A null externalId throws here, and countries whose own external id is null never match.
	 */
	public Country findByExternalId(String externalId) {
		for(Country ctr : getItems())
			if(externalId.equals(ctr.getExternalId()))
				return ctr;
		return null;
	}

	public String getCodeById(int id) {
		try {
			for(Country ctr : getItems())
				if(id == ctr.getId())
					return ctr.getCode();
		} catch(Exception e) {}
		return "";
	}

	/**
	 * The match is case-insensitive against name or code, so "de" matches code "DE". Returns 0
	 * when nothing matches or x is null.
	 */
	public int getIdByNameOrCode(String x) {
		try {
			for(Country ctr : getItems())
				if(x.equalsIgnoreCase(ctr.getName()) || x.equalsIgnoreCase(ctr.getCode()))
					return ctr.getId();
		} catch(Exception e) {}
		return 0;
	}

	public String getNameById(int id) {
		for(Country ctr : getItems())
			if(id == ctr.getId())
				return ctr.getName();
		return "";
	}

	/**
	 * Compares text, so "7" finds id 7 but "07" does not.
	 */
	public String getExternalIdById(String id) {
		try {
			for(Country ctr : getItems())
				if(id.equals(String.valueOf(ctr.getId())))
					return ctr.getExternalId();
		} catch(Exception e) {}
		return "";
	}
}
