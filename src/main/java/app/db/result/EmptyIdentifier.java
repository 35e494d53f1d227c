/*
 * Identifier without a value. isNull is true, and it compares equal to another null identifier but
 * sorts before any non-null one.
 */
package app.db.result;

class EmptyIdentifier implements Identifier {

	@Override
	public String getName() {
		return this.toString();
	}

	@Override
	public int compareTo(Identifier other) {
		if (other.isNull()) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public Identifier copy() {
		return new EmptyIdentifier();
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public String toString() {
		return "";
	}

}
