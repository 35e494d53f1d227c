/*
 * Creates TCP ports: a client that connects out or a server that accepts connections.
 */
package comm;

public class CommFactory {
	
	public static CommPort createClient() {
		return new TcpClientPort();
	}
	
	public static CommPort createServer() {
		return new TcpServerPort();
	}

}
