package data;

/**
 * Klasa do przekazywania danych binarnych.
 * 
 */
public class BinaryData {
	//	dane binarne
	private byte[] data;
	
	public byte[] getData() {
		return this.data;
	}
}
