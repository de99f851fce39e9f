// Stands in for the reader's update host: serves the update document it is given on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateHost {
	public static final String ROOT = "/pub/reader/android/update/";
	private final HttpServer server;

	/** Serves document under every name below ROOT, and points the reader at this host. */
	public UpdateHost(String document) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(ROOT, exchange -> {
			byte[] body = document.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("zaltero.update.root",
				"http://127.0.0.1:" + server.getAddress().getPort() + ROOT);
	}

	public void stop() {
		server.stop(0);
	}
}
