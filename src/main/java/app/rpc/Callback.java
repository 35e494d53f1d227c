package app.rpc;

/**
 * Listener for session events; onProgress carries the progress value as an int.
 */
public interface Callback {
	void onConnected(); //!< Obsługa stanu połączenia.
	void onDisconnected(); //!< Obsługa stanu połączenia.
	void onError();
	void onProgress(int k); //!< Sygnał do zmiany postępu.
	void onTimeout();
	void onReady();
	void onClosed();
}
