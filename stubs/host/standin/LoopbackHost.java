// Part of the host: the small HTTP server on 127.0.0.1 that the server stand-ins are made of.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

class LoopbackHost {
	/** Starts a server on a free port that answers path with what body gives; returns the port. */
	static int start(String path, String contentType, Callable<byte[]> body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] bytes;
			try {
				bytes = body.call();
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}
}
