// Stands in for the reader's update host: serves the update document it is given on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateHost {
	public static final String ROOT = "/pub/reader/android/update/";
	private static HttpServer server;
	private static volatile String document = "";

	/**
	 * Serves document under every name below ROOT from now on. The first call starts the host and
	 * points the reader's setting at it, which must happen before the reader reads the setting.
	 */
	public static synchronized void serve(String updateDocument) throws IOException {
		document = updateDocument;
		if (server != null) {
			return;
		}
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
}
