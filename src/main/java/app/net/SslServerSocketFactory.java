/*
 * Wraps an SSLContext as a plain ServerSocketFactory: each overload builds its socket with the
 * context's SSL server socket factory, passing its arguments through unchanged, then switches the
 * socket to client mode. Connections accepted on these sockets therefore run the TLS handshake as
 * the client side, which suits a link the remote end opens while this program must act as the TLS
 * client.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class SslServerSocketFactory extends ServerSocketFactory {
	private final SSLContext sslContext;

	public SslServerSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public ServerSocket enableClientMode(ServerSocket serverSocket) {
		((SSLServerSocket) serverSocket).setUseClientMode(true);
		return serverSocket;
	}

	@Override
	public ServerSocket createServerSocket() throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory()
				.createServerSocket());
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory()
				.createServerSocket(port));
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory()
				.createServerSocket(port, backlog));
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress ifAddress) throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory()
				.createServerSocket(port, backlog, ifAddress));
	}
}
