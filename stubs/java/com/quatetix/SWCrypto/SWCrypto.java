// Stand-in for the vendor terminal crypto library com.quatetix.SWCrypto (device sign-in envelopes).
// It does no cryptography: package and unpackage hand the data through unchanged, signing
// returns an envelope with the message and the id of the terminal's certificate, and the
// certificate info is that id.
package com.quatetix.SWCrypto;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SWCrypto {
	public static final int ERR_NONE = 0;
	/** initTerminal has not succeeded. */
	public static final int ERR_NOT_INITED = 1;
	/** A key, certificate or root file given to initTerminal is missing. */
	public static final int ERR_NO_FILE = 2;
	/** The stand-in has no certificate store for this operation. */
	public static final int ERR_NOT_SUPPORTED = 3;

	private static SWCrypto instance;

	private boolean inited = false;
	private int errno = ERR_NOT_INITED;
	private byte[] certPath;

	private SWCrypto() {
	}

	public static synchronized SWCrypto getInstance() {
		if (instance == null) {
			instance = new SWCrypto();
		}
		return instance;
	}

	/**
	 * true only when the key, certificate and root files all exist.
	 */
	public synchronized boolean initTerminal(byte[] keyPath, byte[] certPath, byte[] rootPath,
			byte[] password, int certType) {
		inited = isFile(keyPath) && isFile(certPath) && isFile(rootPath);
		this.certPath = certPath;
		errno = inited ? ERR_NONE : ERR_NO_FILE;
		return inited;
	}

	private static boolean isFile(byte[] path) {
		return path != null && new File(new String(path)).isFile();
	}

	/** Releases the terminal; false when it was not inited. */
	public synchronized boolean destoryOne() {
		boolean wasInited = inited;
		inited = false;
		errno = ERR_NOT_INITED;
		return wasInited;
	}

	/** Terminal handle, -1 when not inited. */
	public synchronized long getHkey() {
		return inited ? 1 : -1;
	}

	/** OS, version and PATH of the terminal; null when not inited. */
	public synchronized byte[][] getTerminalEnv() {
		if (!inited) {
			errno = ERR_NOT_INITED;
			return null;
		}
		String path = System.getenv("PATH");
		return new byte[][] { "Android".getBytes(),
				String.valueOf(Build.VERSION.RELEASE).getBytes(),
				(path == null ? "" : path).getBytes() };
	}

	/** The stand-in knows no application versions: empty. */
	public synchronized byte[] getTerminalAppVersion(byte[] appName) {
		errno = ERR_NOT_SUPPORTED;
		return new byte[0];
	}

	/**
	 * The message itself as the result, with the serial number (hex) of the terminal's
	 * certificate as the certificate id; null when not inited.
	 */
	public synchronized Envelop signTerminalRequest(byte[] platCert, int platType,
			int certType, byte[] password, byte[] message) {
		if (!inited || message == null) {
			errno = inited ? ERR_NOT_SUPPORTED : ERR_NOT_INITED;
			return null;
		}
		byte[] certId = getCertInfo();
		return certId == null ? null : new Envelop(0, certId, message);
	}

	/** The data unchanged; null when not inited. */
	public synchronized byte[] packageData(byte[] platCert, int platType, int certType,
			byte[] password, byte[] data) {
		errno = inited ? ERR_NONE : ERR_NOT_INITED;
		return inited ? data : null;
	}

	/** The data unchanged; null when not inited. */
	public synchronized byte[] unpackageData(byte[] platCert, int platType, int certType,
			byte[] password, byte[] data) {
		errno = inited ? ERR_NONE : ERR_NOT_INITED;
		return inited ? data : null;
	}

	/** Error of the last call, 0 = none. */
	public synchronized int getErrno() {
		return errno;
	}

	/** The serial number (hex) of the terminal's certificate; null when not inited. */
	public synchronized byte[] getCertInfo() {
		if (!inited) {
			errno = ERR_NOT_INITED;
			return null;
		}
		try (FileInputStream in = new FileInputStream(new String(certPath))) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			errno = ERR_NONE;
			return cert.getSerialNumber().toString(16).getBytes();
		} catch (Exception e) {
			errno = ERR_NO_FILE;
			return null;
		}
	}

	public synchronized byte[] getAuthCode() {
		errno = inited ? ERR_NOT_SUPPORTED : ERR_NOT_INITED;
		return null;
	}

	public synchronized int setAuthCode(byte[] platCert, int platType, byte[] authCode) {
		errno = inited ? ERR_NOT_SUPPORTED : ERR_NOT_INITED;
		return errno;
	}
}
