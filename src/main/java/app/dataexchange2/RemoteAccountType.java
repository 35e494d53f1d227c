package app.dataexchange2;

import app.db.result.Struct;

/**
 * Rodzaj konta zdalnego (bazy w chmurze), odczytany z pola "TypKonta" informacji o bazie zdalnej
 * (CloudExchangeSession przepisuje tam "SubskrypcjaUsluga" serwera).
 */
public enum RemoteAccountType {

	/** Konto z pełną wymianą danych. */
	Standard(0),
	/** Konto 'Tylko KSeF': bez wymiany danych ze sklepem. */
	TylkoKsef(1);

	private final int code;

	RemoteAccountType(int code) {
		this.code = code;
	}

	/**
	 * Rodzaj konta z informacji o bazie zdalnej; brak pola lub nieznany kod daje Standard.
	 */
	public static RemoteAccountType fromInfo(Struct info) {
		if (!info.hasField("TypKonta")) {
			return Standard;
		}
		int value = info.getInteger("TypKonta");
		for (RemoteAccountType type : values()) {
			if (type.code == value) {
				return type;
			}
		}
		return Standard;
	}
}
