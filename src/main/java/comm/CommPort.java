package comm;

public interface CommPort {

	public enum BaudRate {

		/**
		 * Constant names encode the rate and are matched by name in openByConfig; getValue gives
		 * the numeric rate.
		 */
		BR___110(110), 
		BR___300(300), 
		BR___600(600), 
		BR__1200(1200), 
		BR__2400(2400), 
		BR__4800(4800), 
		BR__9600(9600), 
		BR_14400(14400), 
		BR_19200(19200), 
		BR_38400(38400), 
		BR_56000(56000), 
		BR_57600(57600), 
		BR115200(115200), 
		BR128000(128000), 
		BR256000(256000), 
		;

		private final int value;

		BaudRate(int number) {
			this.value = number;

		}

		public int getValue() {
			return value;
		}
	};

	public enum DataBits {
		DATABITS_5, DATABITS_6, DATABITS_7, DATABITS_8 
	};

	public enum StopBits { 
		STOPBITS_1, STOPBITS_1_5, STOPBITS_2 
	};

	public enum Parity {
		PARITY_EVEN, PARITY_MARK, PARITY_NONE, PARITY_ODD, PARITY_SPACE
	};

	/** Zwraca czas odpowiedzi tym. [ms] */
	int getTimeout();

	/** Ustawia czas oczekiwania na zakończenie instrukcji read() [ms]*/
	void setTimeout(int v);

	/** Odczytuje tyle bajtów ile udostępniono. Impl: czeka dopóki nie zostanie dostarczona żądana liczba bajtów. 
	 * Zwaca w zależności od implementacji:
	 * 1. mniejszą liczbę niż żądana
	 * 2. tyle ile żądano. 
	 * 
	 * @see #getLastReadCount()
	 * */
	byte[] read(int len);

	String readString(int len);
	
	void open2(String address, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws CommException;

	void close();

	/** Zapis bufora na port, asynchronicznie. */
	void write(byte dat[], boolean clearIn) throws CommException;

	void writeByte(byte b, boolean clearIn);

	/**
	 * Single-byte read. The buffered implementation returns 0 on timeout, so use getLastReadCount
	 * to tell real data from no data.
	 */
	byte get();

	void writeString(String string, boolean clearIn) throws CommException;

	/** Konfiguracja z linii, pierwszy parametr (lub 'Port:') to port, 
	 * np. COM2|Speed:BR115200|DataBits:DATABITS_8|StopBits:STOPBITS_1|Parity:PARITY_NONE */
	void openByConfig(String config) throws CommException;

	/**
	 * For TcpServerPort this means a client is connected, not just that the port is listening.
	 */
	boolean isActive();

	boolean isReady() throws CommException;
	
	/** Zwraca liczbę odczytanych bajtów w ostatniej operacji read() */
	int getLastReadCount();
	
	int getAvailable();

	void setDTR(boolean active) throws CommException;
	
	void setRTS(boolean active) throws CommException;
}
