/*
 * Exposes an SSLContext's client socket factory through the plain SocketFactory type, so code that
 * accepts any SocketFactory gets TLS sockets. Each overload fetches the context's factory afresh
 * and forwards its arguments unchanged.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SslSocketFactory extends SocketFactory {
	private final SSLContext sslContext;
	
	public SslSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket comes back unconnected, so the caller must connect it before the handshake
		// can run.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port,
			InetAddress localHost, int localPort) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port,
			InetAddress localHost, int localPort) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
	}	
}
