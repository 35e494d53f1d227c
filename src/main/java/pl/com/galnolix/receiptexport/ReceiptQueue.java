package pl.com.galnolix.receiptexport;

import java.util.ArrayList;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.receipt.Receipt;
import app.ui.AppContext;
import fiscal.text.StringUtils;
import obtaria.ObtaRiaClient;

class ReceiptQueue {
	
	/**
	 * Odczytuje bazę danych, zwracając do 'maxCount' rekordów z tabeli paragonów,
	 * które nie zostały jeszcze wysłane do PC-Paragona.
	 * @param maxCount Maksymalna liczba rekordów paragonów do wczytania z bazy danych.
	 * @return Lista paragonów wczytanych z bazy danych lub null w razie błędu.
	 */
	static ArrayList<Receipt> loadPendingReceipts(int maxCount) {
		//# Utwórz listę rekordów.
		ArrayList<Receipt> list = new ArrayList<>();
	
		Filter[] filters = buildReceiptFilters();
		try {
			//# Odczytaj z bazy danych identyfkatory paragonów, które spełniają zadane filtry.
			ArrayList<Integer> ids = AppContext.session().getDatabase().listReceiptIds(filters);
			
			//# Odczytaj bieżący numer stanowiska - wykorzystywany do zwrócenia pełnej struktury paragonów.
			int posNo = StringUtils.parseIntOrDefault(AppContext.session().basicSettings("Basic").getString("PosNo", "1"), 1);
						
			//# Pobierz z bazy kolejne identyfikatory paragonów.
			for(Integer id : ids) {
				//# Przerwij pętlę, jeżeli osiągnieto maksymalną liczbę paragonów do wczytania.
				if(list.size() >= maxCount) {
					break;
				}
				//# Pobierz dokument paragonu we wskazanym numerze stanowiska.
				list.add(AppContext.session().getDatabase().getDocumentAt(id, posNo));
			}
		} catch (Exception e) {
			//# Dodaj informację o błędzie do logu.
			ExportService.getLogger(ObtaRiaClient.SERVICE_NAME).log(Level.SEVERE, "Błąd odczytu paragonu z bazy (PC-Paragon).");
			return null;
		}
		return list;
	} 
	
	/**
	 * Generuje listę filtrów podzbioru paragonów, które powinny zostać wysłane do PC-Paragona.
	 * @return Tablica filtrów.
	 */
	static Filter[] buildReceiptFilters() {
		return new Filter[] {						
				CommonFilter.ofActive(true, false),				
				DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),				
				DocumentFilter.ofObtaRiaExported()
		};
	}	
}
