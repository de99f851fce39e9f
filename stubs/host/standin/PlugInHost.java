// Stands in for the book market's plug-in host: serves the built libPDF.so stand-in on 127.0.0.1.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlugInHost {
	public static final String PDF_PLUGIN = "/download/Plug/libPDFNative.so";
	private static boolean started;
	private static volatile Path library;

	/**
	 * Serves the file pdfLibrary at PDF_PLUGIN from now on. The first call starts the host and
	 * points the plug-in page's setting at it.
	 */
	public static synchronized void serve(Path pdfLibrary) throws IOException {
		library = pdfLibrary;
		if (started) {
			return;
		}
		int port = LoopbackHost.start(PDF_PLUGIN, "application/octet-stream", () -> Files.readAllBytes(library));
		started = true;
		System.setProperty("zaltero.plugin.root", "http://127.0.0.1:" + port);
	}
}
