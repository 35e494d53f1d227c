package app.journal;

/**
* Elementy nasłuchujące zdarzenia podczas wystawiania paragonu powinny implementować ten interfejs
*/
public interface ReceiptListenerSet extends ReceiptEventListener {

	/**
	 * Metoda dodająca nowego listenera
	 */
	public void addListener(ReceiptEventListener listener);
       
}
