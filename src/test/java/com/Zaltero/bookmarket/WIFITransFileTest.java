package com.Zaltero.bookmarket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.WIFI.WIFITransFileActivity;
import com.nd.miniserver.JNIInterface;
import com.weibo.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WIFITransFileTest {
	/**
	 * The folder the screen shows and the uploads are written into.
	 */
	private File card;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		card = Environment.getExternalStorageDirectory();
	}

	@After
	public void stopServer() {
		JNIInterface.httpStop(false);
	}

	/** The Wi-Fi screen, started from local books, once it has started the server. */
	private static WIFITransFileActivity wifi(LocalBookTransActivity local) throws Exception {
		local.findViewById(R.id.localWIFI).performClick();
		WIFITransFileActivity wifi = Robolectric
				.buildActivity(WIFITransFileActivity.class, shadowOf(local).getNextStartedActivity()).setup().get();
		TextView address = wifi.findViewById(R.id.bm_wifivalue);
		// The address appears only once it is set, so waiting for any text waits for the server's
		// address.
		AppState.settle(() -> address.getText().length() > 0);
		return wifi;
	}

	/** Sends a file as a browser sends the page's form, and returns the page it is sent back to. */
	private static String upload(String address, String name, String content) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
		http.setDoOutput(true);
		// The boundary in this header must match the one that opens the part, and the one that
		// closes the body with a trailing "--".
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=----FormBoundary7MA4YWxk");
		try (OutputStream out = http.getOutputStream()) {
			out.write(("------FormBoundary7MA4YWxk\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/pdf\r\n\r\n" + content + "\r\n------FormBoundary7MA4YWxk--\r\n")
					.getBytes(UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	public void aFileSentFromABrowserLandsInTheFolderShownAndBackStopsTheServer() throws Exception {
		LocalBookTransActivity local = LocalBookTransTest.open();
		WIFITransFileActivity wifi = wifi(local);
		String address = ((TextView) wifi.findViewById(R.id.bm_wifivalue)).getText().toString();
		assertEquals("http://127.0.0.1:9999/", address);
		assertEquals(card.getPath(), ((TextView) wifi.findViewById(R.id.bm_wifidirect)).getText().toString());

		String page = upload(address, "Sent.pdf", "%PDF-1.4 sent");
		// The page lists the upload with its size: "%PDF-1.4 sent" is 8 + 1 + 4 = 13 bytes.
		assertTrue(page, page.contains("<li>Sent.pdf (13 bytes)</li>"));
		assertEquals("%PDF-1.4 sent", new String(Files.readAllBytes(new File(card, "Sent.pdf").toPath()), UTF_8));

		wifi.findViewById(R.id.btn_wifiback).performClick();
		assertTrue(wifi.isFinishing());
		try {
			// A refused connection means the port is closed. A connection means the server
			// survived, and the test fails.
			new Socket("127.0.0.1", 9999).close();
			fail("the server still runs");
		} catch (ConnectException stopped) {
		}
		Button scan = local.findViewById(R.id.localFileScan);
		scan.performClick();
		// A scan of the local files then finds the upload as the only file.
		AppState.settle(() -> LocalBookTransTest.list(local).getAdapter().getCount() == 1);
		assertEquals("Sent.pdf", ((FileEntity) LocalBookTransTest.list(local).getAdapter().getItem(0)).getmFileName());
	}

	@Test
	public void backDuringAnUploadAsksFirstAndStoppingDropsTheUnfinishedFile() throws Exception {
		WIFITransFileActivity wifi = wifi(LocalBookTransTest.open());
		try (Socket browser = new Socket("127.0.0.1", 9999)) {
			// Declares a 100000-byte body but sends only its start and keeps the socket open, so
			// the upload is still unfinished when the screen is left.
			browser.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1:9999\r\n"
					+ "Content-Type: multipart/form-data; boundary=b\r\nContent-Length: 100000\r\n\r\n"
					+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Big.pdf\"\r\n\r\n%PDF").getBytes(UTF_8));
			// The file exists on the card once the server has begun writing it.
			AppState.settle(() -> new File(card, "Big.pdf").exists());
			wifi.findViewById(R.id.btn_wifiback).performClick();
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(ask.isShowing());
			assertFalse(wifi.isFinishing());

			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppState.settle(wifi::isFinishing);
			assertTrue(wifi.isFinishing());
			// After confirming, no upload is in progress and the partial Big.pdf is gone.
			assertEquals(0, JNIInterface.httpIsUploadfile());
			assertFalse(new File(card, "Big.pdf").exists());
		}
	}
}
