// Stands in for the book market's device CA (GetCert/DevInfo) on 127.0.0.1: each device that asks
// gets a certificate (self-signed, made with Bouncy Castle) and a key of its own, and the account
// ids the market knows it by. The request's info is what the SWCrypto stand-in packaged, the
// request XML itself, which a strict HTTP server refuses in a request line; so this one reads its
// request line itself.
package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CaHost {
	private static boolean started;
	private static final AtomicInteger DEVICES = new AtomicInteger(1000);
	/** The certificate requests answered, oldest first, as the device sent them. */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

	/** Starts the CA once and points its setting at it. */
	static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (Exception e) {
					// the next device
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		started = true;
		System.setProperty("zaltero.ca.root", "http://127.0.0.1:" + server.getLocalPort());
	}

	private static void answer(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] requestLine = in.readLine().split(" ");
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			// the headers say nothing the CA needs
		}
		String target = requestLine[1];
		byte[] body = target.startsWith("/GetCert/DevInfo?")
				? devInfo(target.substring("/GetCert/DevInfo?".length())).getBytes(StandardCharsets.UTF_8) : null;
		OutputStream out = socket.getOutputStream();
		out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0"
				: "HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length)
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	/** Answers id=IMEI…|MAC…&info=<the packaged request, '+' and '/' sent as '*' and '-'>. */
	private static String devInfo(String query) throws Exception {
		int info = query.indexOf("&info=");
		String id = info < 0 ? "" : query.substring(0, info);
		String request = info < 0 ? "" : query.substring(info + 6).replace('*', '+').replace('-', '/');
		REQUESTS.add(request);
		if (!id.startsWith("id=") || id.length() < 4 || !request.startsWith("<certRequest>")) {
			return "<certResponse><retCode>400</retCode></certResponse>";
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair device = generator.generateKeyPair();
		int number = DEVICES.incrementAndGet();
		Date now = new Date();
		X500Name name = new X500Name("CN=" + id.substring(3));
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(number),
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + 3650L * 86400000L), name, device.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(device.getPrivate())).getEncoded();
		String certInfo = "<certInfo><derStr>" + Base64.getEncoder().encodeToString(cert) + "</derStr><pfxStr>"
				+ Base64.getEncoder().encodeToString(device.getPrivate().getEncoded()) + "</pfxStr></certInfo>";
		return "<certResponse><retCode>200</retCode><usrAcct>v8_" + number + "</usrAcct><personalTermId>" + number
				+ "</personalTermId><userId>" + number + "</userId><certInfo>"
				+ certInfo.replace("<", "&lt;").replace(">", "&gt;") + "</certInfo></certResponse>";
	}
}
