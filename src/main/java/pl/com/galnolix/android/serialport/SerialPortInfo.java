package pl.com.galnolix.android.serialport;

public interface SerialPortInfo {
	/**
	 * The enum names are used in port keys, so renaming a constant changes stored keys.
	 */
	public enum PortType {
		Native, FTDIHost, FTDIAccessory, EXAR_XR21V14xx, TCPIP, Bluetooth, CommonUSB, USBSerial, UNIX, UNIX_NB
	};
	
	/**
	 * Zwraca typ portu.
	 */
	public PortType getType();
	
	/**
	 * Zwraca klucz portu.
	 * <p>
	 * Klucz jest stringiem identyfikującym konkretny port.
	 * W składzie klucza zawsze występuje typ portu i adres.
	 */
	public String getKey();
	
	/**
	 * Zwraca adres portu.
	 * <p>
	 * Adres jest nazwą portu zrozumiałą dla sterownika. 
	 */
	public String getAddress();
}
