package app.order;

/**
 * Interfejs obiektu monitorujacego zamowienie.
 */
public interface OrderListener {

	/**
	 * Metoda wywolywana po oznaczeniu zamowienia jako zmienionego.
	 * @param order obiekt z zamowionymi produktami
	 */
	void onOrderChanged(Order order);
	
}
