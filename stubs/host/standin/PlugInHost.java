// Stands in for the book market's plug-in host: serves the built libPDF.so stand-in on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlugInHost {
	public static final String PDF_PLUGIN = "/download/Plug/libPDFNative.so";
	private static HttpServer server;
	private static volatile Path library;

	/**
	 * Serves the file pdfLibrary at PDF_PLUGIN from now on. The first call starts the host and
	 * points the plug-in page's setting at it.
	 */
	public static synchronized void serve(Path pdfLibrary) throws IOException {
		library = pdfLibrary;
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PDF_PLUGIN, exchange -> {
			byte[] body = Files.readAllBytes(library);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("zaltero.plugin.root", "http://127.0.0.1:" + server.getAddress().getPort());
	}
}
