package com.quatetix.DRMAgent;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rights Object information
 * 
 * The rights object is XML text; its fields are the child elements of the root element:
 * 	version			"2.x" when the keys are transported as C1/C2/KCEK (see isDRMVersion)
 * 	guid			content id, must equal the ContentID of the content object
 * 	deviceCertID	hex serial number of the device certificate the RO is bound to
 * 	COHash			hex SHA-1 of the whole content object file (checked by DRM_CheckFile)
 * 	KCEK			Base64, CEK wrapped with KREK (version 2.x)
 * 	CEKCipher		Base64, CEK (method 1) or CEK encrypted to the device key (older version)
 * 	C1				Base64, 128 bytes, Z encrypted to the device key (version 2.x)
 * 	C2				Base64, KMAC and KREK wrapped with the KEK derived from Z (version 2.x)
 * 	hash			Base64, SHA-1 of the signed fields
 * 	HMAC			Base64, HMAC-SHA1 with KMAC of the signed fields (version 2.x)
 * The signed fields are version, guid, deviceCertID, COHash, KCEK and CEKCipher: for each one
 * present, in that order, its name, "=", its trimmed text and "\n", as UTF-8.
 */
public class ROInfo {
	private static final int RO_MAX_SIZE = 64*1024;
	private static final int RO_FORMAT_ERROR = -196611;
	private static final int RO_HASH_ERROR = -196613;
	private static final int RO_HMAC_ERROR = -196614;
	private static final String[] SIGNED_FIELDS = {
		"version", "guid", "deviceCertID", "COHash", "KCEK", "CEKCipher"
	};
	private static final String[] ALL_FIELDS = {
		"version", "guid", "deviceCertID", "COHash", "KCEK", "CEKCipher", "C1", "C2", "hash", "HMAC"
	};

	private String m_sROFileName;
	private HashMap<String, String> m_mFields = new HashMap<String, String>();
	private boolean m_bDRMVersion = false;
	private byte[] m_sC1 = null;
	private byte[] m_sC2 = null;
	private byte[] m_sKCEK = null;
	private byte[] m_sCEKCipher = null;
	private byte[] m_sHash = null;
	private byte[] m_sHMAC = null;
	private byte[] m_bSignedData = null;

	/**
	 * SetROFileName must run before parse.
	 */
	public ROInfo(){}

	public ROInfo(String sROFileName){
		m_sROFileName = sROFileName;
	}

	protected void SetROFileName(String sROFileName){
		m_sROFileName = sROFileName;
	}

	/**
	 * Reads and checks the rights object: all required fields present and well formed, and the
	 * hash matching the signed fields. A read failure of the file is thrown.
	 * 
	 * @return 0 as normal, negative error code otherwise.
	 */
	protected int parse() throws Exception{
		clear();
		if(m_sROFileName == null){
			return -1;
		}
		byte[] bRO = readFile(m_sROFileName);
		if(bRO == null){
			return RO_FORMAT_ERROR;
		}
		try {
			readFields(new String(bRO, "UTF-8"));
		} catch (Exception e) {
			DRMUtil.log("[ROInfo]parse XML error : " + e);
			clear();
			return RO_FORMAT_ERROR;
		}
		int nRet = checkFields();
		if(nRet != 0){
			clear();
			return nRet;
		}
		if(!MessageDigest.isEqual(sha1(m_bSignedData), m_sHash)){
			DRMUtil.log("[ROInfo]parse hash not equal");
			clear();
			return RO_HASH_ERROR;
		}
		return 0;
	}

	private void clear(){
		m_mFields.clear();
		m_bDRMVersion = false;
		m_sC1 = null;
		m_sC2 = null;
		m_sKCEK = null;
		m_sCEKCipher = null;
		m_sHash = null;
		m_sHMAC = null;
		m_bSignedData = null;
	}

	private byte[] readFile(String sFileName) throws Exception{
		InputStream in = new FileInputStream(sFileName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while((len = in.read(buf)) != -1){
				out.write(buf, 0, len);
				if(out.size() > RO_MAX_SIZE){
					return null;
				}
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Collects the text of the known child elements of the root; a known element given twice or
	 * holding child elements is a format error.
	 */
	private void readFields(String sRO) throws Exception{
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(sRO));
		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			if(eventType == XmlPullParser.START_TAG && parser.getDepth() == 2
					&& isKnownField(parser.getName())){
				String sName = parser.getName();
				if(m_mFields.containsKey(sName)){
					throw new Exception("element " + sName + " given twice");
				}
				m_mFields.put(sName, parser.nextText().trim());
			}
			eventType = parser.next();
		}
	}

	private boolean isKnownField(String sName){
		for(int i = 0; i < ALL_FIELDS.length; i++){
			if(ALL_FIELDS[i].equals(sName)){
				return true;
			}
		}
		return false;
	}

	private int checkFields() throws Exception{
		String sGuid = m_mFields.get("guid");
		String sCertID = m_mFields.get("deviceCertID");
		String sCOHash = m_mFields.get("COHash");
		String sVersion = m_mFields.get("version");
		if(sGuid == null || sGuid.length() == 0){
			DRMUtil.log("[ROInfo]no guid");
			return RO_FORMAT_ERROR;
		}
		// Every rights object has to name the device it is bound to.
		if(sCertID == null || !sCertID.matches("[0-9a-fA-F]+")){
			DRMUtil.log("[ROInfo]no valid deviceCertID");
			return RO_FORMAT_ERROR;
		}
		if(sCOHash != null && !sCOHash.matches("[0-9a-fA-F]{40}")){
			DRMUtil.log("[ROInfo]bad COHash");
			return RO_FORMAT_ERROR;
		}
		try {
			m_sHash = decode("hash");
			m_sC1 = decode("C1");
			m_sC2 = decode("C2");
			m_sKCEK = decode("KCEK");
			m_sCEKCipher = decode("CEKCipher");
			m_sHMAC = decode("HMAC");
		} catch (IllegalArgumentException e) {
			DRMUtil.log("[ROInfo]bad Base64 field");
			return RO_FORMAT_ERROR;
		}
		if(m_sHash == null || m_sHash.length != 20){
			DRMUtil.log("[ROInfo]no valid hash");
			return RO_FORMAT_ERROR;
		}
		m_bDRMVersion = (sVersion != null && sVersion.startsWith("2"));
		if(m_bDRMVersion){
			if(m_sC1 == null || m_sC1.length != 128 || m_sC2 == null || m_sKCEK == null
					|| m_sHMAC == null || m_sHMAC.length != 20){
				DRMUtil.log("[ROInfo]missing C1/C2/KCEK/HMAC");
				return RO_FORMAT_ERROR;
			}
		}else{
			if(m_sCEKCipher == null || m_sCEKCipher.length < 16){
				DRMUtil.log("[ROInfo]missing CEKCipher");
				return RO_FORMAT_ERROR;
			}
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < SIGNED_FIELDS.length; i++){
			String sValue = m_mFields.get(SIGNED_FIELDS[i]);
			if(sValue != null){
				sb.append(SIGNED_FIELDS[i]).append('=').append(sValue).append('\n');
			}
		}
		m_bSignedData = sb.toString().getBytes("UTF-8");
		return 0;
	}

	private byte[] decode(String sName){
		String sValue = m_mFields.get(sName);
		if(sValue == null){
			return null;
		}
		return Base64.decode(sValue, Base64.DEFAULT);
	}

	private byte[] sha1(byte[] data) throws Exception{
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/**
	 * Checks the hash of the signed fields and their HMAC-SHA1 with kmac.
	 * 
	 * @return 0 as normal, negative error code otherwise.
	 */
	protected int checkHMACAndHash(byte[] kmac) throws Exception{
		if(kmac == null || m_bSignedData == null || m_sHash == null || m_sHMAC == null){
			return RO_HMAC_ERROR;
		}
		if(!MessageDigest.isEqual(sha1(m_bSignedData), m_sHash)){
			DRMUtil.log("[ROInfo]checkHMACAndHash hash not equal");
			return RO_HASH_ERROR;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(kmac, "HmacSHA1"));
		if(!MessageDigest.isEqual(mac.doFinal(m_bSignedData), m_sHMAC)){
			DRMUtil.log("[ROInfo]checkHMACAndHash HMAC not equal");
			return RO_HMAC_ERROR;
		}
		return 0;
	}

	public String getGuid(){
		return m_mFields.get("guid");
	}

	/**
	 * Hex serial number of the device certificate, or null before a successful parse.
	 */
	public String getDeviceCertID(){
		return m_mFields.get("deviceCertID");
	}

	/**
	 * True when the keys come as C1/C2/KCEK (version 2.x), false when the RO carries CEKCipher.
	 */
	public boolean isDRMVersion(){
		return m_bDRMVersion;
	}

	/**
	 * Lower-case hex SHA-1 of the content object file, "" when the RO has none.
	 */
	public String getCOHash(){
		String sCOHash = m_mFields.get("COHash");
		return (sCOHash == null)?"":sCOHash.toLowerCase(Locale.ROOT);
	}

	protected byte[] getC1(){
		return m_sC1;
	}

	protected byte[] getC2(){
		return m_sC2;
	}

	protected byte[] getKCEK(){
		return m_sKCEK;
	}

	protected byte[] getCEKCipher(){
		return m_sCEKCipher;
	}
}
