// Stands in for the reader's update host: serves the update document it is given on 127.0.0.1.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateHost {
	public static final String ROOT = "/pub/reader/android/update/";
	private static boolean started;
	private static volatile String document = "";

	/**
	 * Serves document under every name below ROOT from now on. The first call starts the host and
	 * points the reader's setting at it, which must happen before the reader reads the setting.
	 */
	public static synchronized void serve(String updateDocument) throws IOException {
		document = updateDocument;
		if (started) {
			return;
		}
		int port = LoopbackHost.start(ROOT, "text/xml; charset=utf-8",
				() -> document.getBytes(StandardCharsets.UTF_8));
		started = true;
		System.setProperty("zaltero.update.root", "http://127.0.0.1:" + port + ROOT);
	}
}
