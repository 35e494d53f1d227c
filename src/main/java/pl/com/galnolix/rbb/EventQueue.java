package pl.com.galnolix.rbb;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Kolejka zdarzeń wraz z bieżącym stanem.
 *
 */
class EventQueue {
	static int RIGHT = 1;
	static int DOWN = 2;
	static int LEFT = 4;
	static int UP = 8;
	static int SHIFT = 128;
	private final ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(10);
	private int botsState;

	public EventQueue() {
		botsState = 0;
	}

	/**
	 * Czyta bieżący stan, wartość nie jest usuwana z kolejki.
	 * @return wartość ze zbioru stanów
	 */
	synchronized int getState() {
		return botsState;
	}

	/**
	 * Pobiera następne zdarzenie z kolejki. Gdy kolejka jest pusta, zwraca
	 * bieżący stan, o ile ma ustawiony któryś z bitów 1, 2, 4, 8, a w przeciwnym razie 0.
	 * @return zdarzenie z kolejki, bieżący stan albo 0
	 */
	synchronized int takeNext() {
		// An empty queue falls back to the current state only while one of bits 1, 2, 4 or 8 is
		// set, so those states repeat on every call until changed.
		Integer f = queue.poll();
		if (f == null) {
			if ((botsState & (RIGHT|DOWN|LEFT|UP)) != 0)
				return botsState;
			else
				return 0;
		} else {
			return f.intValue();
		}
	}
	
	/**
	 * The queue holds 10 events; when it is full, add throws and the new event is dropped.
	 */
	synchronized void addEvent(int flag) {
		try {
			queue.add(Integer.valueOf(flag));
		} catch (IllegalStateException fle) {
		}
	}
	
	synchronized void setState(int state) {
		botsState = state;
	}
}
