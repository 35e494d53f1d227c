/*
 * Buffers messages in a list and passes each one, in arrival order, to every registered listener
 * from a background thread that the constructor starts. enqueue and setListener lock the queue
 * object, while delivery runs outside the lock on a copy of the listeners, so a listener may
 * enqueue or register from inside onMessage without deadlock. stop delivers whatever is left on
 * the caller's thread before ending the worker.
 */
package fiscal.text;

import java.util.ArrayList;

/**
 * Kolejka komunikatów rozsyłanych do słuchaczy w osobnym wątku
 *
 */
public class MessageQueue<E> {

    private final ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();
    private final ArrayList<E> queue = new ArrayList<E>();
    private final MessageQueue<E>.DispatchThread worker;
    /**
     * A positive value caps the number of waiting messages; zero or less leaves the queue
     * unbounded.
     */
    private final int capacity;

    private synchronized ArrayList<MessageQueue.MessageListener> copyListeners() {
        return new ArrayList<MessageQueue.MessageListener>(listeners);
    }

    private synchronized E poll() {
        E message;
        if (queue.size() == 0) {
            return null;
        }
        message = queue.get(0);
        queue.remove(message);
        return message;
    }

    private void dispatchAll() {
        ArrayList<MessageListener> list;
        while (true) {
            E message = poll();
            // A null message also ends this pass: it is removed from the queue but never
            // delivered.
            if (message == null) {
                break;
            }
            // Listeners are iterated over a copy, so setListener can run during delivery.
            list = copyListeners();
            // One try block covers all listeners, so a listener that throws stops delivery of that
            // message to the listeners after it, and the error is discarded.
            try {
                for (MessageQueue.MessageListener o : list) {
                    MessageQueue.MessageListener l = o;
                    l.onMessage(message);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Dodaje słuchacza
     */
    public synchronized void setListener(MessageListener<E> listener) {
        // Registration is checked with equals, so adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Dodaje komunikat do kolejki
     */
    public synchronized void enqueue(E message) throws Exception {
        if (capacity > 0) {
            if (queue.size() >= capacity) {
                throw new Exception(MessageBundle.getInstance().getString("TMessageThread.Brak_miejsca_na_kolejny_komunikat"));
            }
        }
        queue.add(message);
    }

    /**
     * Rozsyła pozostałe komunikaty i kończy pracę wątku
     */
    public void stop() {
        // This delivery runs on the calling thread and may overlap the worker's own pass; poll is
        // synchronized, so each message is still taken only once.
        dispatchAll();
        worker.requestStop();
        try {
            worker.join(1000);
        } catch (InterruptedException ex) {
        }
    }

    public MessageQueue(int capacity) {
        this.capacity = capacity;
        worker = new DispatchThread();
        worker.start();
    }

    @Override
    public void finalize() {
        if (worker.isAlive()) {
            stop();
        }
    }

    /**
     * Wątek rozsyłający komunikaty do słuchaczy
     */
    private class DispatchThread extends Thread {

        private volatile boolean stopRequested = false;

        private synchronized boolean isStopRequested() {
            return stopRequested;
        }

        private synchronized void requestStop() {
            stopRequested = true;
        }

        /**
         * Wysyłka wszystkich komunikatów
         */
        @Override
        public void run() {
            while (true) {
                if (isStopRequested()) {
                    return;
                }
                dispatchAll();
                StringUtils.sleep(10);
            }
        }

        //<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
        private DispatchThread() {
            setName("TMessageThread");
        }
        //</editor-fold>
    }

    public static interface MessageListener<E> {

        public void onMessage(E message);
    }

}
