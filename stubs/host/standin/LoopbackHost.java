// Part of the host: the small HTTP server on 127.0.0.1 that the server stand-ins are made of.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

class LoopbackHost {
	/** Starts a server on a free port that answers path with what body gives; returns the port. */
	static int start(String path, String contentType, Callable<byte[]> body) throws IOException {
		return start(path, exchange -> {
			try {
				send(exchange, 200, contentType, body.call());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
	}

	/** Starts a server on a free port whose handler answers everything below path; returns the port. */
	static int start(String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	/** Answers with status code and bytes, the content of the type given. */
	static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
