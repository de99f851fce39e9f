/*
 * Decrypts protected content files using a rights file, after the caller has verified a PIN for
 * one of two certificate types (0 user, 1 sign). Each file operation builds COInfo and ROInfo from
 * the given paths. parse reads both, check matches the content ID and the device certificate
 * serial, and either getZ (key derivation plus two AES key unwraps) or getCEK fills the 16-byte
 * content key m_sCEK, which DRM_ReadFile and DRM_DecryptWholeFile pass to COInfo. The expected
 * call order is DRM_VerifyPIN, then DRM_OpenFile, then any number of DRM_ReadFile calls, then
 * DRM_CloseFile, which drops the parsed objects and zeroes the key.
 */
package com.quatetix.DRMAgent;

import com.quatetix.MSDKey.MSDKey;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DRMAgent {

	/**
	 * Last status code, read by DRM_GetLastErrno; the constructor, parse, check and the key steps
	 * overwrite it, and DRM_CloseFile returns it again, so it reflects whichever of those ran most
	 * recently.
	 */
	private int m_nRet = 0;
	/**
	 * Encryption method read from the content file in check; 0 derives no key, and 1 to 4 choose
	 * how the content key is obtained. It is also passed to the decrypt calls.
	 */
	private int m_nEncryptionMethod = 0;
	/**
	 * Copy of the user PIN, stored only after MSDKey accepts it; getUserCertPIN hands it back
	 * whenever a certificate or key is needed.
	 */
	private byte []m_sPIN;
	private byte []m_sSDKeyPIN;
	/**
	 * Records which certificate type getDeviceCert loaded last; setting one flag clears the other.
	 */
	private boolean m_bHaveGenerateDeviceCert = false;
	private boolean m_bHaveGenerateSDKeyCert = false;
	/**
	 * Flags read by haveVerifyPIN; once a verify or change succeeds, they stay true for the life
	 * of the object.
	 */
	private boolean m_bHaveVerifyUserPIN = false;
	private boolean m_bHaveVerifySDKeyPIN = false;
	private String m_sDeviceCertFileName;
	/**
	 * Certificate parsed by getDeviceCert; check compares its serial number and DRM_GetCertID
	 * prints it.
	 */
	private X509Certificate m_cDeviceCert = null;

	private MSDKey m_SDKey = new MSDKey();
	private COInfo m_sCOInfo = null;

	private ROInfo m_sROInfo = null;

	/**
	 * Shared AES/ECB/NoPadding cipher, re-initialised with a key on every UNWRAP step.
	 */
	private Cipher m_sCipher = null;

	private static final int FOXCONN_USER_CERT = 0;

	private static final int FOXCONN_SIGN_CERT = 1;
	/**
	 * Certificate type used by every public overload; it starts at 0, the user certificate.
	 */
	private int m_nFoxconnCertType = 0;

	/**
	 * Content key filled by getZ or getCEK; it is a fixed 16-byte array so DRM_CloseFile can zero
	 * it in place.
	 */
	private byte []m_sCEK = new byte[16];

	public DRMAgent(final String szCfgFile,final String szParam){
		try {
			// On failure the cipher stays null and m_nRet is -6; UNWRAP creates the cipher again
			// on first use.
			m_sCipher = Cipher.getInstance("AES/ECB/NoPadding");
		} catch (Exception e) {
			m_nRet = -6;
		}
		MSDKey.setDeviceCertPath(szCfgFile, szParam);
	}
	public int DRM_GetLastErrno(){
		return m_nRet;
	}
	/**
	 * Any MSDKey answer other than 0 or 1 is logged and collapsed to -1.
	 */
	protected int DRM_GetCertType(){
		int nType = MSDKey.GetCertType();
		if(nType != 0 && nType != 1){
			DRMUtil.log("[DRMAgent]GetCertType return : " + nType);
			nType = -1;
		}
		return nType;
	}
	public int DRM_OpenFile(String sCOFileName,String sROFileName) throws Exception{
		return DRM_OpenFile(sCOFileName,sROFileName,m_nFoxconnCertType);
	}
	/**
	 * Returns the plaintext length on success, or a negative code; the codes from the null and PIN
	 * checks are not stored in m_nRet.
	 */
	protected int DRM_OpenFile(String sCOFileName,String sROFileName,int nCertType) throws Exception{
		int nRet = 0;
		if(sCOFileName == null || sROFileName == null){
			nRet = -1;
		}
		else if (false == haveVerifyPIN(nCertType)){
			nRet = -131076;
		}
		else{
			// Each open replaces any objects left from an earlier open.
			m_sCOInfo = new COInfo(sCOFileName);
			m_sROInfo = new ROInfo(sROFileName);
			m_nRet = parse(nCertType);
			if(m_nRet != 0){
				DRMUtil.log("[DRMAgent]DRM_OpenFile parse nCertType : " + nCertType);
				DRMUtil.log("[DRMAgent]DRM_OpenFile parse return : " + m_nRet);
				nRet = m_nRet;
			}
			else{
				nRet = (int) m_sCOInfo.getPlaintextLength();
			}
		}
		return nRet;
	}
	public int DRM_ReadFile(byte [] inBuffer,int inBufferSize,int nOffset) throws Exception{
		return DRM_ReadFile(inBuffer,inBufferSize,nOffset,m_nFoxconnCertType);
	}
	/**
	 * Needs a successful DRM_OpenFile first, because m_sCOInfo and m_sCEK come from it. The array
	 * length must equal inBufferSize exactly: a 4096-byte array with size 4096 passes, but with
	 * size 1024 it returns -1.
	 */
	protected int DRM_ReadFile(byte [] inBuffer,int inBufferSize,int nOffset,int nCertType) throws Exception {
		int nRet = 0;
		if(inBuffer == null || inBufferSize <= 0 || nOffset < 0 || inBuffer.length != inBufferSize){
			nRet = -1;
		}
		else if (false == haveVerifyPIN(nCertType)){
			nRet = -131076;
		}
		else{
			m_nRet = m_sCOInfo.decryptContent(m_nEncryptionMethod, m_sCEK, inBuffer, inBufferSize, nOffset);
			nRet = m_nRet;
		}
		return nRet;
	}

	public int DRM_CloseFile(){
		return DRM_CloseFile(m_nFoxconnCertType);
	}
	/**
	 * The loop below zeroes the key in place; the return value is m_nRet from the last operation,
	 * not a fresh code.
	 */
	protected int DRM_CloseFile(int nCertType){
		int nRet = 0;
		if(false == haveVerifyPIN(nCertType)){
			nRet = -131076;
		}
		else{
			m_sCOInfo = null;
			m_sROInfo = null;
			for(int i = 0; i < 16; i++){
				m_sCEK[i] = 0;
			}
			nRet = m_nRet;
		}
		return nRet;
	}
	public int DRM_CheckFile(String sCOFileName,String sROFileName) throws Exception{
		return DRM_CheckFile(sCOFileName,sROFileName,m_nFoxconnCertType);
	}
	/**
	 * Runs the same parse as DRM_OpenFile, then requires the content-file hash named in the rights
	 * file to equal the hex of MSDKey.getFileHash called with second argument 1; returns 0 when
	 * they match.
	 */
	protected int DRM_CheckFile(String sCOFileName,String sROFileName,int nCertType) throws Exception{
		int nRet = 0;
		if(!haveVerifyPIN(nCertType)){
			nRet = -131076;
		}
		else{
			m_sCOInfo = new COInfo(sCOFileName);
			m_sROInfo = new ROInfo(sROFileName);
			m_nRet = parse(nCertType);
			if(m_nRet != 0){
				DRMUtil.log("[DRMAgent]DRM_CheckFile parse nCertType : " + nCertType);
				DRMUtil.log("[DRMAgent]DRM_CheckFile parse return : " + m_nRet);
				nRet = m_nRet;
			}
			else{
				// String.equals is case-sensitive, so the rights-file hash must use the same
				// letter case that DRMUtil.toHexString produces.
				if(!m_sROInfo.getCOHash().equals(DRMUtil.toHexString(MSDKey.getFileHash(sCOFileName, 1)))){
					DRMUtil.log("[DRMAgent]DRM_CheckFile CO Hash not equal");
					nRet = -196612;
				}
			}
		}
		return nRet;
	}
	public int DRM_DecryptWholeFile(String sCOFileName,String sROFileName,String sOutputFileName) throws Exception{
		return DRM_DecryptWholeFile(sCOFileName,sROFileName,sOutputFileName,m_nFoxconnCertType);
	}
	/**
	 * Unlike DRM_OpenFile, this checks the certificate type range before the PIN; on success
	 * COInfo writes the whole plaintext to sOutputFileName.
	 */
	protected int DRM_DecryptWholeFile(String sCOFileName,String sROFileName,String sOutputFileName,int nCertType) throws Exception{
		int nRet = 0;
		if(sCOFileName == null || sROFileName == null || sOutputFileName == null){
			nRet = -1;
		}
		else if(nCertType < FOXCONN_USER_CERT || nCertType > FOXCONN_SIGN_CERT){
			nRet = -1;
		}
		else if(!haveVerifyPIN(nCertType)){
			nRet = -131076;
		}
		else{
			m_sCOInfo = new COInfo(sCOFileName);
			m_sROInfo = new ROInfo(sROFileName);
			m_nRet = parse(nCertType);
			if(m_nRet != 0){
				DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile parse nCertType : " + nCertType);
				DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile parse return : " + m_nRet);
				nRet = m_nRet;
			}
			else{
				m_nRet = m_sCOInfo.decryptWholeFile(m_nEncryptionMethod, m_sCEK, sOutputFileName);
				if(m_nRet != 0){
					DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile decryptWholeFile return : " + m_nRet);
				}
				nRet = m_nRet;
			}
		}
		return nRet;
	}
	public String DRM_GetCertID() throws Exception{
		return DRM_GetCertID(m_nFoxconnCertType);
	}
	/**
	 * Returns the serial number of the loaded certificate as lowercase hex without leading zeros
	 * (serial 255 gives "ff"), or null with the reason left in m_nRet.
	 */
	protected String DRM_GetCertID(int nCertType) throws Exception{
		String s16CertId = null;
		if(false == haveVerifyPIN(nCertType)){
			m_nRet = -131076;
		}
		else if(nCertType < FOXCONN_USER_CERT || nCertType > FOXCONN_SIGN_CERT){
			m_nRet = -1;
		}
		else{
			// The certificate is reloaded through MSDKey on every call.
			m_nRet = getDeviceCert(nCertType);
			if(m_nRet != 0){
				DRMUtil.log("[DRMAgent]DRM_GetCertID getDeviceCert nCertType : " + nCertType);
				DRMUtil.log("[DRMAgent]DRM_GetCertID getDeviceCert return : " + m_nRet);
			}
			else{
				s16CertId = m_cDeviceCert.getSerialNumber().toString(16);
			}
		}
		return s16CertId;
	}
	/**
	 * Parses a rights file into the caller's object without any PIN check; DRM_GetCOInfo below
	 * does the same for content files.
	 */
	public int  DRM_GetROInfo(String sROFileName,ROInfo attr) throws Exception{
		int nRet = 0;
		if(sROFileName == null || attr == null){
			nRet = -1;
		}
		else{
			attr.SetROFileName(sROFileName);
			nRet = attr.parse();
		}
		return nRet;

	}
	public int DRM_GetCOInfo(String sCOFileName,COInfo coInfo) throws Exception{
		int nRet = 0;
		if(sCOFileName == null || coInfo == null){
			nRet = -1;
		}
		else{
			coInfo.SetCOFileName(sCOFileName);
			nRet = coInfo.parse();
		}
		return nRet;
	}
	public int DRM_VerifyPIN(byte [] inPIN){
		return DRM_VerifyPIN(inPIN,m_nFoxconnCertType);
	}
	/**
	 * PINs longer than 16 bytes are refused before MSDKey sees them; on success the PIN is copied
	 * so that later key calls can reuse it.
	 */
	protected int DRM_VerifyPIN(byte [] inPIN,int nCertType){
		int nRet = 0;
		if(inPIN == null || nCertType < FOXCONN_USER_CERT || nCertType > FOXCONN_SIGN_CERT){
			nRet = -1;
		}
		else if(inPIN.length > 16){
			nRet = -327690;
		}
		else{
			m_nRet = MSDKey.VerifyUserPIN(inPIN,nCertType);
			if(m_nRet == 0){
				if(nCertType == FOXCONN_USER_CERT){
					m_sPIN = new byte[inPIN.length];
					System.arraycopy(inPIN, 0, m_sPIN, 0, inPIN.length);
					m_bHaveVerifyUserPIN = true;
				}
				else{
					m_sSDKeyPIN = new byte[inPIN.length];
					System.arraycopy(inPIN, 0, m_sSDKeyPIN, 0, inPIN.length);
					m_bHaveVerifySDKeyPIN = true;
				}
			}
			// Positive MSDKey results pass through unchanged; zero and negative results go through
			// getSDKeyErrno.
			nRet = ((m_nRet) > 0)?m_nRet:getSDKeyErrno(m_nRet);
		}
		return nRet;
	}
	/**
	 * Runs the same argument checks as DRM_VerifyPIN. On success the new PIN replaces the stored
	 * copy and also marks that type as verified, so a successful change alone unlocks file access.
	 */
	protected int DRM_ChangePIN(byte [] sOldPIN,byte [] sNewPIN,int nCertType){
		int nRet = 0;
		if(sOldPIN == null || sNewPIN == null || nCertType < FOXCONN_USER_CERT || nCertType > FOXCONN_SIGN_CERT){
			nRet = -1;
			return nRet;
		}
		else if(sOldPIN.length > 16 || sNewPIN.length > 16){
			nRet = -327690;
			return nRet;
		}
		m_nRet = MSDKey.ChangeUserPIN(sOldPIN,sNewPIN,nCertType);
		if(m_nRet == 0){
			if(nCertType == FOXCONN_USER_CERT){
				m_sPIN = new byte[sNewPIN.length];
				System.arraycopy(sNewPIN, 0, m_sPIN, 0, sNewPIN.length);
				m_bHaveVerifyUserPIN = true;
			}
			else{
				m_sSDKeyPIN = new byte[sNewPIN.length];
				System.arraycopy(sNewPIN, 0, m_sSDKeyPIN, 0, sNewPIN.length);
				m_bHaveVerifySDKeyPIN = true;
			}
		}
		nRet = getSDKeyErrno(m_nRet);
		return nRet;
	}
	/**
	 * Parses the rights file first, then the content file, then runs check; the first nonzero code
	 * stops the chain and is returned. check reads values that both parses fill, so it must come
	 * last.
	 */
	private int parse(int nCertType) throws Exception{
		if(nCertType < FOXCONN_USER_CERT || nCertType > FOXCONN_SIGN_CERT){
			return -1;
		}
		m_nRet = m_sROInfo.parse();
		if(m_nRet != 0){
			DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
			DRMUtil.log("[DRMAgent]parse RO parse return : " + m_nRet);
			return m_nRet;
		}
		m_nRet = m_sCOInfo.parse();
		if(m_nRet != 0){
			DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
			DRMUtil.log("[DRMAgent]parse CO parse return : " + m_nRet);
			return m_nRet;
		}
		m_nRet = check(nCertType);
		if(m_nRet != 0){
			DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
			DRMUtil.log("[DRMAgent]parse check return : " + m_nRet);
			return m_nRet;
		}
		return 0;
	}
	private int check(int nCertType) throws Exception{
		BigInteger nCertId;
		m_nEncryptionMethod = m_sCOInfo.getEncryptionMethod();
		// The rights file must name this content.
		if(!m_sROInfo.getGuid().equals(m_sCOInfo.getContentID())){
			return -196609;
		}
		// The serial comparison runs only for encrypted content whose rights file names a
		// certificate ID.
		if(m_nEncryptionMethod != 0 && m_sROInfo.getDeviceCertID() != null){
			m_nRet = getDeviceCert(nCertType);
			if(m_nRet != 0){
				return m_nRet;
			}
			// The ID is read as hex, so "1a2b" must equal serial number 6699.
			nCertId = new BigInteger(m_sROInfo.getDeviceCertID(),16);
			if(!nCertId.equals(m_cDeviceCert.getSerialNumber())){
				return -196610;
			}
		}
		switch (nCertType){
			case FOXCONN_USER_CERT:
				// methods 3 and 4 are not allowed with the user certificate
				if(m_nEncryptionMethod == 3 ||
				   m_nEncryptionMethod == 4){
					return -393217;
				}
				break;
			case FOXCONN_SIGN_CERT:
				break;
			default:
				return -1;
		}

		// Chooses the key path: getZ when the rights file reports isDRMVersion, otherwise getCEK.
		if(m_sROInfo.isDRMVersion()){
			m_nRet = getZ(nCertType);
			if(m_nRet != 0){
				return m_nRet;
			}
		}else{
			m_nRet = getCEK(nCertType);
			if(m_nRet != 0){
				return m_nRet;
			}
		}
		return 0;
	}
	/**
	 * Obtains Z: method 1 takes bytes 11 to 127 of C1, and methods 2 to 4 get it from MSDKey with
	 * the stored PIN. It then derives a 16-byte key-encryption key from Z and unwraps C2 into a
	 * MAC key and a wrap key. It unwraps KCEK into the content key and checks the rights file's
	 * HMAC and hash with the MAC key. Method 0 skips all of this and leaves m_sCEK as it was.
	 */
	private int getZ(int nCertType) throws Exception{
		byte Z [] = (byte [])null;
		byte []KMAC = new byte[16];
		byte []KREK = new byte[16];
		byte []KCEK;
		switch(m_nEncryptionMethod){
			case 0:
				break;
			case 1:
				Z = new byte[117];
				System.arraycopy(m_sROInfo.getC1(), 11, Z, 0, Z.length);
				break;
			case 2:
			case 3:
			case 4:
				Z = MSDKey.GetUserEncKey(getUserCertPIN(nCertType), m_sROInfo.getC1(), nCertType);
				if(Z == null){
					DRMUtil.log("[DRMAgent]getZ nCertType : " + nCertType);
					DRMUtil.log("[DRMAgent]getZ CertID : " + DRM_GetCertID(nCertType));
					DRMUtil.log("[DRMAgent]getZ RO DeviceCertID : " + m_sROInfo.getDeviceCertID());
					return -327685;
				}
				break;
			default:
				return -65542;
		}
		if(m_nEncryptionMethod != 0){
			byte []ZOctet = new byte[128];
			// Right-aligns Z in 128 bytes: a 117-byte Z starts at offset 11 after 11 zero bytes,
			// and a shorter Z from MSDKey gets more leading zeros.
			System.arraycopy(Z, 0, ZOctet, ZOctet.length - Z.length, Z.length);
			byte []KEK = KDF(ZOctet,16);
			if (KEK == null) {
				return -262157;
			}
			byte []C2 = m_sROInfo.getC2();
			byte []ks = UNWRAP(KEK,C2);
			// 32 bytes of key material need a C2 of at least 40 bytes.
			if (ks == null || ks.length < 32) {
				return -262158;
			}
			// first half is the MAC key, second half the key that wraps the CEK
			System.arraycopy(ks, 0, KMAC, 0, 16);
			System.arraycopy(ks, 16, KREK, 0, 16);
			KCEK = m_sROInfo.getKCEK();
			// A 24-byte KCEK unwraps to 16 bytes, exactly one content key.
			byte []sCEK = UNWRAP(KREK,KCEK);
			if (sCEK == null || sCEK.length < 16) {
				return -262159;
			}
			System.arraycopy(sCEK, 0, m_sCEK, 0, 16);
			m_nRet = m_sROInfo.checkHMACAndHash(KMAC);
			if(m_nRet != 0){
				return m_nRet;
			}
		}
		return 0;
	}
	// AES key unwrap; returns null when the integrity check value does not match
	private byte [] UNWRAP(final byte[] K,final byte []C) throws Exception{
		// Needs at least three 8-byte blocks. A 40-byte C gives n = 4 data blocks and s = 24
		// steps, and returns 32 bytes.
		if(C == null || C.length < 24 || C.length % 8 != 0){
			return null;
		}
		int n = ((C.length / 8)-1);
		int s = 6*n;
		byte []P;
		byte []sConcatenateByte = new byte[16];
		byte []sTmpByte = new byte[8];
		int i, j;
		byte []tByte;
		// Keeps each step's registers, indexed by step t (0 to s) and block 1 to n; index 0 of
		// each R row is unused.
		byte []A[] = new byte[s+1][];
		byte []R[][] = new byte[s+1][n+1][];
		SecretKeySpec skeySpec = new SecretKeySpec(K,"AES");
		if(m_sCipher == null)
		{
			m_sCipher = Cipher.getInstance("AES/ECB/NoPadding");
		}
		for(i = 0; i <= s; i++) {
			A[i] = new byte[8];
			for(j = 0; j <= n; j++){
				R[i][j] = new byte [8];
			}
		}
		// Step s starts from the ciphertext: the first block becomes A and the rest become
		// R[1..n].
		System.arraycopy(C, 0, A[s], 0, 8);
		for(i = 1; i <= n; i++)
			System.arraycopy(C, i*8, R[s][i], 0, 8);

		// Each step XORs t, big-endian, into the low four bytes of A and decrypts A followed by
		// R[n]. The high half of the result becomes the new A, the low half the new R[1], and
		// R[1..n-1] move up one place. For example, t = 24 XORs bytes 00 00 00 18.
		for(int t = s; t >= 1; t--){
			System.arraycopy(A[t], 0, sTmpByte, 0, 8);
			tByte = Int2Bytes(t);
			for(i = 4; i < 8; i++)
			{
				sTmpByte[i] ^= (tByte[i-4]);
			}

			System.arraycopy(sTmpByte, 0, sConcatenateByte, 0, 8);
			System.arraycopy(R[t][n], 0, sConcatenateByte, 8, 8);

			m_sCipher.init(Cipher.DECRYPT_MODE,skeySpec);
			byte []original = m_sCipher.doFinal(sConcatenateByte);
			System.arraycopy(original, 0, A[t-1], 0, 8);

			System.arraycopy(original, 8, R[t-1][1], 0, 8);
			for(i = 2; i <= n; i++){
				System.arraycopy(R[t][i-1], 0, R[t-1][i], 0, 8);
			}
		}
		// A must end as eight 0xA6 bytes; any other value means the key or data is wrong, and null
		// is returned.
		for(i = 0; i < 8; i++)
			if(A[0][i] != (byte)0xA6)
				return null;
		P = new byte[C.length - 8];
		for(i = 1; i <= n; i++)
			System.arraycopy(R[0][i], 0, P, (i-1)*8, 8);
		return P;
	}
	// derives kLen bytes from SHA-1 over IntOctet followed by the counter 1
	private byte [] KDF(byte []IntOctet,int kLen) throws Exception{
		byte []ResultOctet = null;
		int hLen = 20;
		// n counts the 20-byte SHA-1 blocks needed (1 for kLen 16), but only one digest, with
		// counter 1, is computed below, so the result is the first kLen bytes of that digest.
		int n=kLen/hLen;

		if(kLen%hLen != 0)
			n++;
		byte [] rs = null;
		Digestlib digest = new Digestlib();
		// For a 128-byte input, data is 132 bytes: the input followed by 00 00 00 01.
		byte [] data=new byte[IntOctet.length+Int2Bytes(1).length];
		System.arraycopy(IntOctet, 0, data, 0, IntOctet.length);
		System.arraycopy(Int2Bytes(1), 0, data, IntOctet.length, Int2Bytes(1).length);
		byte [] out = new byte[20];
		int rv = digest.sha1(data, out);
		// A nonzero Digestlib result leaves rs null, so the method returns null, which getZ
		// reports as an error.
		if (rv == 0)
			rs = out;
		if(rs != null)
		{
			ResultOctet = new byte[kLen];
			System.arraycopy(rs, 0, ResultOctet, 0, kLen);
		}
		return ResultOctet;
	}
	/**
	 * Big-endian encoding: 258 gives 00 00 01 02.
	 */
	private byte [] Int2Bytes(int num)
	{
		byte [] b = new byte[4];
		for(int i = 0; i < 4; i++)
		{
			b[i] = (byte)(num >>> (24 - i * 8));
		}
		return b;
	}
	/**
	 * Fills m_sCEK for rights files without isDRMVersion. Method 1 copies the first 16 bytes of
	 * the CEK cipher as they are, and methods 2 to 4 have MSDKey recover the key with the stored
	 * PIN. Method 0 leaves the key untouched, and any other method returns -65542.
	 */
	private int getCEK(int nCertType) throws Exception{
		byte []key = (byte [])null;
		switch(m_nEncryptionMethod){
			case 0:
				break;
			case 1:
				key = m_sROInfo.getCEKCipher();
				System.arraycopy(key, 0, m_sCEK, 0, 16);
				break;
			case 2:
			case 3:
			case 4:
				key = MSDKey.GetUserEncKey(getUserCertPIN(nCertType), m_sROInfo.getCEKCipher(), nCertType);
				if(key == null){
					DRMUtil.log("[DRMAgent]getCEK nCertType : " + nCertType);
					DRMUtil.log("[DRMAgent]getCEK CertID : " + DRM_GetCertID(nCertType));
					DRMUtil.log("[DRMAgent]getCEK RO DeviceCertID : " + m_sROInfo.getDeviceCertID());
					return -327685;
				}
				System.arraycopy(key, 0, m_sCEK, 0, 16);
				break;
			default:
				return -65542;
		}
		return 0;
	}
	/**
	 * Has MSDKey prepare the certificate with the stored PIN, then parses the file MSDKey names as
	 * X.509. The file is read with a single read of at most 5120 bytes; an empty file gives
	 * -327687.
	 */
	private int getDeviceCert(int nCertType) throws Exception{
		InputStream sbs;
		java.security.cert.CertificateFactory cf;
		m_nRet = MSDKey.PrepareUserCert(getUserCertPIN(nCertType),nCertType);
		if(m_nRet != 0){
			return m_nRet;
		}
		m_sDeviceCertFileName = MSDKey.GetCertFileName();
		InputStream inDeviceSignCert = new FileInputStream(m_sDeviceCertFileName);
		byte[] sCert = new byte[5*1024];
		int len = inDeviceSignCert.read(sCert);
		if(len == -1){
			inDeviceSignCert.close();
			return -327687;
		}
		inDeviceSignCert.close();
		sbs = new ByteArrayInputStream(sCert,0, len);
		cf = CertificateFactory.getInstance("X.509");
		m_cDeviceCert = (X509Certificate)cf.generateCertificate(sbs);
		if(nCertType == FOXCONN_USER_CERT){
			m_bHaveGenerateDeviceCert = true;
			m_bHaveGenerateSDKeyCert = false;
		}else if(nCertType == FOXCONN_SIGN_CERT){
			m_bHaveGenerateDeviceCert = false;
			m_bHaveGenerateSDKeyCert = true;
		}
		return 0;
	}
	/**
	 * Type 0 gets the user PIN and any other type gets the second PIN, which stays null until it
	 * is verified.
	 */
	private byte [] getUserCertPIN(int nCertType){
		byte []pin = null;
		pin = (nCertType == FOXCONN_USER_CERT)?m_sPIN:m_sSDKeyPIN;
		return pin;
	}
	/**
	 * Types other than 0 and 1 always count as unverified.
	 */
	private boolean haveVerifyPIN(int nCertType){
		boolean bHavePIN = false;
		if(nCertType == FOXCONN_USER_CERT){
			bHavePIN = m_bHaveVerifyUserPIN;
		}else if(nCertType == FOXCONN_SIGN_CERT){
			bHavePIN = m_bHaveVerifySDKeyPIN;
		}
		return bHavePIN;
	}
	private boolean haveGenerateDeviceCert(int nCertType){
		boolean haveGenerateDeviceCert = false;
		if(nCertType == FOXCONN_USER_CERT){
			haveGenerateDeviceCert = m_bHaveGenerateDeviceCert;
		}else if(nCertType == FOXCONN_SIGN_CERT){
			haveGenerateDeviceCert = m_bHaveGenerateSDKeyCert;
		}
		return haveGenerateDeviceCert;
	}
	// maps MSDKey return codes to DRM error codes
	private int getSDKeyErrno(int nRet){
		int nErrno;
		switch(nRet){
		case 0:
			nErrno = 0;
			break;
		case -1:
			nErrno = -327681;
			break;
		case -2:
			nErrno = -327682;
			break;
		case -3:
			nErrno = -327683;
			break;
		case -4:
			nErrno = -327684;
			break;
		case -5:
			nErrno = -327685;
			break;
		case -6:
			nErrno = -327686;
			break;
		case -7:
			nErrno = -327687;
			break;
		case -8:
			nErrno = -327688;
			break;
		case -9:
			nErrno = -327689;
			break;
		default:
			nErrno = -327937;
			break;
		}
		return nErrno;
	}
	/**
	 * Formats bytes as a hex dump: each 16-byte row starts on a new line with an address such as
	 * "0x00000010 : ", and each byte is written as two lowercase hex digits followed by a space.
	 */
	private String toHexString2(byte data[])
	{
		int iAddress = 0;
		int len = 0;
		StringBuffer sb = new StringBuffer();
		String sAddress;
		String sHex;
		while (len < data.length) {
			if (len%16 == 0) {
				sAddress = new String(Integer.toHexString(iAddress));
				if (sAddress.length() < 8) {
					for (int j = sAddress.length(); j < 8; j++) {
						sAddress = "0" + sAddress;
					}
				}
				sAddress = "0x" + sAddress;
				sb.append("\n");
				sb.append(sAddress);
				sb.append(" : ");
				iAddress += 16;
			}
			sHex = new String(Integer.toHexString(data[len]&0xFF));
			if(sHex.length() == 1)
				sHex = "0" + sHex;
			sb.append(sHex);
			sb.append(" ");
			len++;
		}
		return sb.toString();
	}
}
