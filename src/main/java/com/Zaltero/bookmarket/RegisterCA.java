/*
 * Registers the device with a certificate server on a background thread, then stores the issued
 * certificate and key in app-private files. run() calls registerCA() up to twice. Each attempt
 * copies the bundled certificate assets into private storage and builds an XML request naming the
 * device by IMEI, or else by MAC. SWCrypto packages that request with the platform certificate,
 * and it is sent as a GET query. From the XML reply the code reads a return code and account
 * fields, plus an envelope that SWCrypto unpackages and parseCertEnvelope splits into certificate
 * and key files. Results reach the caller only as Handler messages whose what field holds a status
 * code.
 */
package com.Zaltero.bookmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.Zaltero.bookmarket.util.HttpUtil;
import com.quatetix.SWCrypto.SWCrypto;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegisterCA extends Thread {

	public static String LOGTAG = "RegisterCA";

	/**
	 * The base address comes from the system property zaltero.ca.root when it is set; the trailing
	 * "?" lets registerCA append the id and info query parameters directly.
	 */
	public static String CAURL = System.getProperty("zaltero.ca.root", "http://203.0.113.10:8080") + "/GetCert/DevInfo?";
	public static String sPIN = "PIN_PLACEHOLDER";
	/**
	 * The sIn names are assets copied from the APK. The matching names without In are the
	 * private-storage files they are copied to, which initTerminal and readPlatformCert then read.
	 */
	public static String sInRootFile = "Root.der";
	public static String sInPlatformFile = "PlatformCert.der";
	public static String sInCommCertFile = "deviceCert-11234.der";
	public static String sInCommKeyFile = "deviceKey-11234.pfx";
	public static String sRootFile = "Root.der";
	public static String sPlatformFile = "PlatformCert.der";
	public static String sCommCertFile = "CommDeviceCert";
	public static String sCommKeyFile = "CommDeviceKey";
	/**
	 * Written by parseCertEnvelope from the decoded derStr and pfxStr of the server's reply.
	 */
	public static String sUserCertFile = "DeviceCert";
	public static String sUserKeyFile = "DeviceKey";
	public static final int SW_SUCCESS = 0;

	// error
	public static final int SW_GET_SWCRYPTO_ERROR = 0xf0060101;
	public static final int SW_SWCRYPTO_INIT_ERROR = 0xf0060102;
	public static final int SW_SWCRYPTO_PACKAGE_ERROR = 0xf0060103;
	public static final int SW_SWCRYPTO_UNPACKAGE_ERROR = 0xf0060104;
	/**
	 * These codes are negative as Java ints; for example 0xf0060004 is -268042236, the literal
	 * that run() compares against.
	 */
	public static final int SW_REGISTER_INVALID = 0xf0060004;
	public static final int SW_EXCEPTION_ERROR = 0xf0060003;
	public static final int SW_GET_USRACCT = 0xf0060201;
	public static final int SW_GET_USRBALANCE = 0xf0060202;
	public static final int SW_NET_ERROR = 0xf0060005;
	public static final int SW_REGISTER_FAILED = 0xf0060002;
	public static final int SW_REGISTER_SUCCESS = 0xf0060001;

	/**
	 * These three-digit codes sit apart from the 0xf006 codes. registerCA can return any integer
	 * retCode the server sends, and run() forwards it unchanged as the message what.
	 */
	public static final int SW_SERVER_URL = 401;
	public static final int SW_SERVER_FORMAT = 402;
	public static final int SW_SERVER_NULL = 403;
	public static final int SW_SERVER_FAIL = 404;
	public static final int SW_SERVER_DB = 405;
	public static final int SW_SERVER_PLAT = 406;
	public static final int SW_SERVER_PACKAGE = 407;

	private Context context;

	/**
	 * Receives every status message. When it is null, results are dropped, so set it before
	 * start().
	 */
	private Handler m_pHandler;
	/**
	 * Obtained in registerCA on each attempt and released by run() only after success.
	 */
	private SWCrypto m_pSWCrypto;
	private BookMarketCommonTool mBookMarketCommonTool;

	public RegisterCA(Context context) {
		super();
		this.context = context;
		mBookMarketCommonTool = new BookMarketCommonTool(context);
	}

	public void setMessageHandler(Handler pHandler) {
		m_pHandler = pHandler;
	}

	/**
	 * With a value of 1, registerCA runs at most twice. The first failure raises iCurRetry to 1,
	 * which is not above 1; the second raises it to 2 and ends the loop.
	 */
	private static final int m_iMaxRetry = 1;

	@Override
	public void run() {
		super.run();
		int rv;
		int iCurRetry = 0;
		while (true) {
			rv = registerCA();
			if (rv == 0)
				break;
			Log.e(LOGTAG, "registerCA return:" + rv);
			Log.e(LOGTAG, "registerCA retry count:" + iCurRetry);
			iCurRetry++;
			if (iCurRetry > m_iMaxRetry) {
				// These three literals are the signed values of SW_REGISTER_INVALID, SW_NET_ERROR
				// and SW_SWCRYPTO_INIT_ERROR, so each branch sends the same code as rv. Every
				// failure reaches the handler as its own code.
				if (rv == -268042236)// -268042236
					sendActivityMsg(SW_REGISTER_INVALID);
				else if (rv == -268042235)
					sendActivityMsg(SW_NET_ERROR);
				else if (rv == -268041982)
					sendActivityMsg(SW_SWCRYPTO_INIT_ERROR);
				else
					sendActivityMsg(rv);
				break;
			}
		}
		// Success is signalled with SW_REGISTER_SUCCESS, not with rv 0, after SWCrypto is
		// released; failures skip destoryOne.
		if (rv == SW_SUCCESS) {
			m_pSWCrypto.destoryOne();
			sendActivityMsg(SW_REGISTER_SUCCESS);
		}
	}

	public int registerCA() {
		// The copies are redone on every attempt and overwrite earlier files. A failed copy only
		// prints a stack trace, so the steps below still run.
		writePrivateFile(sInRootFile, sRootFile);
		writePrivateFile(sInPlatformFile, sPlatformFile);
		writePrivateFile(sInCommCertFile, sCommCertFile);
		writePrivateFile(sInCommKeyFile, sCommKeyFile);
		String imei = null;
		String mac = null;
		imei = mBookMarketCommonTool.getIMEICode();
		mac = mBookMarketCommonTool.getMACCode();
		// Only one identifier is sent: when there is an IMEI, the MAC element goes out empty and
		// the URL id uses the IMEI.
		if (imei != null) {
			mac = null;// if the imei is not null.so the mac is null;
			System.out.println("the imei is not null.so the mac is null");
		}
		// The terminal ID only gates the request. A null result ends the attempt with
		// SW_REGISTER_INVALID, and nothing else uses it.
		String terminalID = mBookMarketCommonTool.getTerminalIDfrom2(imei, mac);
		if (terminalID == null){
			return SW_REGISTER_INVALID;
		}
		// Built by plain string concatenation; a null device value yields an empty element rather
		// than a missing one.
		String sRequest = "<certRequest>";
		sRequest += getXMLElementString("IMEI", imei);
		sRequest += getXMLElementString("MAC", mac);
		sRequest += getXMLElementString("terminalSpecID",
				mBookMarketCommonTool.getDeviceSpecID());
		sRequest += getXMLElementString("resolution",
				mBookMarketCommonTool.getDeviceScreen());
		sRequest += getXMLElementString("factoryCode", "xhrd");
		sRequest += getXMLElementString("jsQuotedMak", "IPad");
		sRequest += getXMLElementString("colorId", "2");
		sRequest += getXMLElementString("apkCode", "APK_CODE_PLACEHOLDER");
		sRequest += getXMLElementString("apkType", "MajorApk");
		sRequest += getXMLElementString("apkVersion", "2022");
		sRequest += "</certRequest>";
		m_pSWCrypto = SWCrypto.getInstance();
		if (m_pSWCrypto == null) {
			Log.e(LOGTAG, "SWCrypto.getInstance return null");
			return SW_GET_SWCRYPTO_ERROR;
		}
		Log.e(LOGTAG, context.getFileStreamPath(sCommKeyFile).getAbsolutePath());
		// initTerminal receives the absolute paths of the copied key, certificate and root files
		// as bytes, so the asset copies above must finish first.
		boolean result = m_pSWCrypto.initTerminal(context
				.getFileStreamPath(sCommKeyFile).getAbsolutePath().getBytes(),
				context.getFileStreamPath(sCommCertFile).getAbsolutePath()
						.getBytes(), context.getFileStreamPath(sRootFile)
						.getAbsolutePath().getBytes(), "PIN_PLACEHOLDER".getBytes(), 0);
		if (!result) {
			Log.e(LOGTAG, "initTerminal failed");
			return SW_SWCRYPTO_INIT_ERROR;
		}

		// The same platform certificate bytes package the request here and unpackage the reply
		// later.
		byte[] platformCertBuf = mBookMarketCommonTool.readPlatformCert(context
				.getFileStreamPath(sPlatformFile).getAbsolutePath());
		byte[] requestBuf = m_pSWCrypto.packageData(platformCertBuf, 0,
				0, sPIN.getBytes(), sRequest.getBytes());
		if (requestBuf == null) {
			Log.e(LOGTAG, "packageData failed");
			return SW_SWCRYPTO_PACKAGE_ERROR;
		}
		String sBase64Request = new String();
		sBase64Request = new String(requestBuf);
		// In a query string, '+' would be read as a space by form decoding, so it and '/' are
		// swapped for other characters. The receiver has to reverse this mapping to recover the
		// packaged text.
		sBase64Request = sBase64Request.replace("+", "*");
		sBase64Request = sBase64Request.replace("/", "-");
		String sUrl;
		// For example, an IMEI of 123 gives id=IMEI123&info= followed by the packaged text.
		if(imei == null)
				sUrl = CAURL + "id=MAC" + mac + "&info=" + sBase64Request;
		else 
				sUrl = CAURL + "id=IMEI" + imei + "&info=" + sBase64Request;
		
		Log.e(LOGTAG, "sRequest:" + sRequest);
		Log.e(LOGTAG, "sUrl:" + sUrl);
		// Edits staged from the reply are written only by the commit after success. Early returns
		// leave them uncommitted, so nothing from a failed reply is stored.
		SharedPreferences.Editor registDataEditor = context.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE).edit();
		
		String certInfo = new String();
		// Starts empty, so a reply without retCode fails the 200 check; parseInt("") then throws
		// and the method returns SW_EXCEPTION_ERROR.
		String retCode = new String();
		String userAcct = new String();
		try {
			URL url = new URL(sUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			int connectTimeOut = 50000;
			// Only the read timeout is set, at 50000 ms, which is 50 seconds.
			conn.setReadTimeout(connectTimeOut);
			conn.connect();
			String res;
			res = HttpUtil.responseFromInputStream(conn.getInputStream());
			ByteArrayInputStream bin;
			bin = new ByteArrayInputStream(res.getBytes());
			InputStreamReader in = new InputStreamReader(bin);
			XmlPullParserFactory pullParseFac;
			pullParseFac = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = pullParseFac.newPullParser();
			pullParser.setInput(in);
			int eventType = pullParser.getEventType();
			// Only start tags are inspected. nextText consumes the element's text and stops on its
			// end tag, so next() moves past it.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("certInfo".equals(nodeName)) {
						certInfo = pullParser.nextText();
					} else if ("retCode".equals(nodeName)) {
						retCode = pullParser.nextText();
					} else if ("usrAcct".equals(nodeName)) {
						userAcct = pullParser.nextText();					
						registDataEditor.putString("userAcct", userAcct);
						
					} else if ("personalTermId".equals(nodeName)) {
						String userTerminalID = pullParser.nextText();
						registDataEditor.putString("personTermId", userTerminalID);
						
					} else if ("userId".equals(nodeName)) {
						String userID = pullParser.nextText();		
						registDataEditor.putString("userId", userID);
					} else if ("usrType".equals(nodeName)) {
						// usrType is not stored
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
			
			// A numeric non-200 code is returned as an int and later sent to the handler as is;
			// for example "405" becomes 405.
			if (!retCode.equals("200")) {
				Log.e(LOGTAG, "return Code:" + retCode);
				try {
					int iRetCode = Integer.parseInt(retCode);
					return iRetCode;
				} catch (Exception e) {
					e.printStackTrace();
					return SW_EXCEPTION_ERROR;
				}
			}
			Log.e(LOGTAG, "unpackage cert info");
			byte[] certEnvelope = m_pSWCrypto.unpackageData(platformCertBuf,
					0, 0, sPIN.getBytes(), certInfo.getBytes());
			if (certEnvelope == null) {
				Log.e(LOGTAG, "unpackageData failed");
				return SW_SWCRYPTO_UNPACKAGE_ERROR;
			}
			// The raw unpackaged envelope is kept in the private file CertInfo before it is
			// parsed.
			writePrivateFile(certEnvelope, "CertInfo");
			int rv = parseCertEnvelope(certEnvelope);
			Log.e(LOGTAG, "parseCertEnvelope return " + rv);
			if (rv != SW_SUCCESS)
				return rv;
			// isregisted is set only after the certificate and key files have been written.
			registDataEditor.putBoolean("isregisted", true);
			registDataEditor.commit();
			return SW_SUCCESS;
		} catch (IOException e) {
			Log.e(LOGTAG, "get Resigster CA Response exception");
			e.printStackTrace();
			return SW_NET_ERROR;
		} catch (Exception e) {
			Log.e(LOGTAG, "get Resigster CA Response  format exception");
			e.printStackTrace();
			return SW_EXCEPTION_ERROR;
		}
	}

	/**
	 * Reads derStr and pfxStr from the envelope XML, Base64-decodes each and writes them to the
	 * user certificate and key files. Any exception returns SW_EXCEPTION_ERROR, while a missing
	 * element leaves its string empty.
	 */
	private int parseCertEnvelope(byte[] bCertEnvelope) {
		try {
			String sCertEvelope = new String(bCertEnvelope);
			String sDerStr = new String();
			String sPfxStr = new String();
			XmlPullParserFactory pullParseFac;
			pullParseFac = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = pullParseFac.newPullParser();
			ByteArrayInputStream bin;
			bin = new ByteArrayInputStream(bCertEnvelope);
			InputStreamReader in = new InputStreamReader(bin);
			pullParser.setInput(in);
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("derStr".equals(nodeName)) {
						sDerStr = pullParser.nextText();
					} else if ("pfxStr".equals(nodeName)) {
						sPfxStr = pullParser.nextText();
					}
					break;
				}
				eventType = pullParser.next();
			}
			Log.e(LOGTAG, "base64 decode derStr");
			byte[] derData = Base64.decode(sDerStr);
			byte[] pfxData = Base64.decode(sPfxStr);
			// Both files are written with MODE_PRIVATE, replacing earlier contents. Write errors
			// are only printed, so the method still returns SW_SUCCESS.
			writePrivateFile(derData, sUserCertFile);
			writePrivateFile(pfxData, sUserKeyFile);
		} catch (Exception e) {
			Log.e(LOGTAG, "parseCertEnvelope exception");
			e.printStackTrace();
			return SW_EXCEPTION_ERROR;
		}
		return SW_SUCCESS;
	}

	/**
	 * A null value gives an empty element. IMEI and MAC values are prefixed with the element name,
	 * so IMEI 123 becomes <IMEI>IMEI123</IMEI>.
	 */
	private String getXMLElementString(String eleName, String eleValue) {
		String str;
		if (eleValue == null)
			str = "<" + eleName + ">" + "</" + eleName + ">";
		else {
			if (eleName.equals("IMEI") || eleName.equals("MAC"))
				str = eleName + eleValue;
			else
				str = eleValue;
			str = "<" + eleName + ">" + str + "</" + eleName + ">";
		}
		return str;
	}

	/**
	 * Returns quietly when there is no handler; otherwise the message goes through
	 * Handler.sendMessage to that handler's thread.
	 */
	private void sendActivityMsg(int iWhat) {
		if (m_pHandler == null)
			return;
		Message msg = m_pHandler.obtainMessage();
		msg.what = iWhat;
		m_pHandler.sendMessage(msg);
		Log.e(LOGTAG, "sendActivityMsg" + iWhat);
	}

	private void sendActivityMsg2(int iWhat, Object obj) {
		if (m_pHandler == null)
			return;
		Message msg = m_pHandler.obtainMessage();
		msg.what = iWhat;
		msg.obj = obj;
		m_pHandler.sendMessage(msg);
		Log.e(LOGTAG, "sendActivityMsg" + iWhat);
	}

	/**
	 * Copies an asset into private storage. A missing asset is only printed, and any earlier file
	 * stays in place.
	 */
	private void writePrivateFile(String sInFileName, String sOutFileName) {
		InputStream is;
		try {
			is = context.getAssets().open(sInFileName);
			writePrivateFile(is, sOutFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams in finally, so
	 * the caller gives up ownership of inputStream.
	 */
	private void writePrivateFile(InputStream inputStream, String sOutFileName) {
		FileOutputStream fos = null;
		try {
			fos = context
					.openFileOutput(sOutFileName, Context.MODE_PRIVATE);
			int read = -1;
			byte[] buffer = new byte[1024];
			while ((read = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the whole array in one call and closes the stream. Errors are printed, not returned,
	 * so callers cannot tell that a write failed.
	 */
	private void writePrivateFile(byte[] data, String sOutFileName) {
		FileOutputStream fos = null;
		try {
			fos = context
					.openFileOutput(sOutFileName, Context.MODE_PRIVATE);
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
