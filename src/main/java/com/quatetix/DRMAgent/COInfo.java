package com.quatetix.DRMAgent;

import com.quatetix.AESlib.AESlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;

/**
 * Content Object information
 * 
 * To parsing content object header information. To decrypto content object to
 * plain file data. To provide content object information.
 * 
 */
public class COInfo {
	private String 	m_sRightsissuerUrl;
	private String 	m_sContentId;
	private String 	m_sContentType;
	private String 	m_sTextualHeaders;
	private int		m_nContentTypeLength = 0;
	private int		m_nEncryptionMethod = 0;
	private int		m_nPaddingScheme = 0;
	private long	m_nPlaintextLength = 0;
	private int		m_nContentIdLength = 0;
	private int		m_nRightsIssuerUrlLength = 0;
	private int		m_nTextualHeadersLength = 0;
	private long	m_nEncryptedDataLength = 0;
	private long	m_nEncryptedDataOffset = 0;
	private byte[] 	m_sCTRIV = null;
	private byte[] 	m_sCTRINITIV = null;
	private byte[] 	m_bCOHeaderBuffer = null;
	private String 	m_sCOFileName;
	private AESlib 	m_AESlib = null;
	/**
	 * 4096*5 = 20480 bytes, a whole number of 16-byte AES blocks (1280), which lets the counter IV
	 * be advanced per package.
	 */
	private int m_nPackageSize = 4096*5;     // package block size
	private RandomAccessFile m_sRandomAccessFile = null;
	/**
	 * Shared by both decrypt methods, so calls on one instance must not overlap.
	 */
	private byte[] sBuffer = new byte[m_nPackageSize];
	
	/**
	 * Leaves file, buffers and AESlib unset; SetCOFileName must run before parse or any decrypt
	 * call.
	 */
	public COInfo(){}

	/**
	 * Constructor method. Fill content object file name and initialize the 
	 * RandomAccessFile objects to parse co header.
	 * 
	 * @param sCOFileName : Content object file name
	 */
	public COInfo(String sCOFileName) throws Exception{
		m_sCOFileName = new 	String(sCOFileName);
		m_sCTRIV = new 			byte[16];
		m_sCTRINITIV = new 		byte[16];
		m_AESlib = new 			AESlib();
		m_bCOHeaderBuffer = new byte[1024];
		m_sRandomAccessFile = new RandomAccessFile(m_sCOFileName, "r");
		m_sRandomAccessFile.seek(0);
		// Only the first 1024 bytes are kept, so every header box must lie inside them; a shorter
		// file leaves the rest zero.
		m_sRandomAccessFile.read(m_bCOHeaderBuffer);
	}
	
	/**
	 * Set co file name. Fill content object file name and initialize the 
	 * RandomAccessFile objects to parse co header.
	 * 
	 * @param sCOFileName : Content object file name
	 */
	protected void SetCOFileName(String sCOFileName) throws Exception{
		m_sCOFileName = new 	String(sCOFileName);
		m_sCTRIV = new 			byte[16];
		m_sCTRINITIV = new 		byte[16];
		m_AESlib = new 			AESlib();
		m_bCOHeaderBuffer = new byte[1024];
		if (m_sRandomAccessFile != null) {
			m_sRandomAccessFile.close();
		}
		m_sRandomAccessFile = new RandomAccessFile(m_sCOFileName, "r");
		m_sRandomAccessFile.seek(0);
		m_sRandomAccessFile.read(m_bCOHeaderBuffer);
	}

	/**
	 * To parse content object file header.
	 * 
	 * @return 0 as normal. negtive value of error code that will not continue to process.
	 */
	protected int parse(){
		int iBytesAvailable 		= m_bCOHeaderBuffer.length;  //It is 1024 currently.
		int iOffset 				= 0;
		int iRetVal;
		// Each pass reads one box and either continues to the next box or returns.
		while (iBytesAvailable > 0){
			boolean bExtFlag 		= false;
			// Result when reading runs past the buffer end.
			iRetVal 				= -65545;
			try {
				int iBoxSize 		= DRMUtil.readInt32FromByteArray(m_bCOHeaderBuffer, iOffset);
				iOffset 			+= 4;
				int iBoxType 		= DRMUtil.readInt32FromByteArray(m_bCOHeaderBuffer, iOffset);
				iOffset 			+= 4;
				// Size 0 means the box runs to the end of the available header.
				if(0 == iBoxSize) {
					iBoxSize 		= iBytesAvailable;
				} else if(1 == iBoxSize) {
					bExtFlag = true;
					if (iBytesAvailable < 16) {
						return -65537;
					}
					// Extended box size, not used further.
					DRMUtil.readLongFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset += 8;
				}

				switch (iBoxType){
				case 1718909296: // "ftyp"
					if(bExtFlag || iBoxSize < 8) {
						iRetVal = -65537;
						break;
					}
					iBytesAvailable -= iBoxSize;
					// The box size includes the 8 header bytes already consumed.
					iOffset += iBoxSize - 8;
					continue;

				case 1868851301: // "odhe"
					int packed_32bits = DRMUtil.readInt32FromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 			+= 4;
					int Version 		= (packed_32bits >> 24) & 0xff;

					if(0 != Version){
						iRetVal		= -65538;
						break;
					}

					m_nContentTypeLength = DRMUtil.readByteFromByteArray(m_bCOHeaderBuffer, iOffset );
					iOffset 			++;
					if (m_nContentTypeLength < 0) {
						iRetVal = -65537;
						break;
					}
					m_sContentType 		= DRMUtil.readStringFromByteArray(m_bCOHeaderBuffer, iOffset, m_nContentTypeLength);
					iOffset 			+= m_nContentTypeLength ;
					// 13 = 8 header + 4 version/flags + 1 length byte, plus the content type
					// string.
					iBytesAvailable 	-= (m_nContentTypeLength  + 13);
					continue;

				case 1868853869: // "odrm"
					// odrm is a container: only its version/flags are skipped, so the next pass
					// reads its child boxes.
					iOffset += 4;
					if (bExtFlag) {
						iBytesAvailable -= (16 + 4);
					} else {
						iBytesAvailable -= (8 + 4);
					}
					continue;

				case 1869112434: // "ohdr"
					if(bExtFlag) {
						iRetVal = -65537;
						break;
					}
					packed_32bits     = DRMUtil.readInt32FromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 			+= 4;
					Version 	= (packed_32bits >> 24) & 0xff;

					if(0 != Version){
						iRetVal		= -65538;
						break;
					}

					m_nEncryptionMethod 		= DRMUtil.readByteFromByteArray(m_bCOHeaderBuffer, iOffset );
					iOffset 					++;
					m_nPaddingScheme 			= DRMUtil.readByteFromByteArray(m_bCOHeaderBuffer, iOffset );
					iOffset 					++;
					m_nPlaintextLength 			= DRMUtil.readLongFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 					+= 8;
					m_nContentIdLength 			= DRMUtil.readShortFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 					+= 2;
					m_nRightsIssuerUrlLength 	= DRMUtil.readShortFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 					+= 2;
					m_nTextualHeadersLength 	= DRMUtil.readShortFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 					+= 2;
					if (m_nContentIdLength < 0 || m_nRightsIssuerUrlLength < 0
							|| m_nTextualHeadersLength < 0) {
						iRetVal = -65537;
						break;
					}
					
					m_sContentId 				= DRMUtil.readStringFromByteArray(m_bCOHeaderBuffer, iOffset, m_nContentIdLength);
					iOffset 					+= m_nContentIdLength;
					m_sRightsissuerUrl = DRMUtil.readStringFromByteArray(m_bCOHeaderBuffer, iOffset, m_nRightsIssuerUrlLength);
					iOffset 					+= m_nRightsIssuerUrlLength;
					m_sTextualHeaders 			= DRMUtil.readStringFromByteArray(m_bCOHeaderBuffer, iOffset, m_nTextualHeadersLength);
					iOffset 					+= m_nTextualHeadersLength;
					// 28 = 8 header + 4 version/flags + 1 method + 1 padding + 8 plaintext length
					// + 3 × 2 length fields; the three strings follow.
					iBytesAvailable 			-= (m_nContentIdLength + 28 + m_nRightsIssuerUrlLength + m_nTextualHeadersLength);
					continue;

				case 1868850273: // "odda"
					packed_32bits     = DRMUtil.readInt32FromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset 			+= 4;
					Version 	= (packed_32bits >> 24) & 0xff;

					if(0 != Version){
						iRetVal		= -65538;
						break;
					}

					//Encrypted data length and CTR IV
					m_nEncryptedDataLength = DRMUtil.readLongFromByteArray(m_bCOHeaderBuffer, iOffset);
					iOffset += 8;

					// Only methods 1 to 3 carry a 16-byte initial counter.
					if((2 == m_nEncryptionMethod)
							||(3 == m_nEncryptionMethod)
							||(1 == m_nEncryptionMethod)){
						System.arraycopy(m_bCOHeaderBuffer, iOffset, m_sCTRINITIV, 0, 16);
						iOffset += 16;
					}

					// The encrypted data follows; stop parsing here.
					m_nEncryptedDataOffset = iOffset;
					iBytesAvailable = 0;
					continue;
				default:
					iRetVal = -65539;
					break;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Header truncated: report the unknown error.
			}
			return iRetVal;
		}

		// Method 4 requires padding scheme 1; methods 0 to 3 require 0.
		if (m_nEncryptionMethod > 4 || m_nEncryptionMethod < 0) {
			iRetVal = -65542;
		} else if ((m_nEncryptionMethod != 4 && m_nPaddingScheme != 0)
				|| (m_nEncryptionMethod == 4 && m_nPaddingScheme != 1)) {
			iRetVal = -65543;
		} else {
			iRetVal = 0;
		}
		return iRetVal;
	}
	
	/**
	 * To decrypto content object into buffer.
	 * 		Buffer is fixed size of package block, so we can not operate
	 * the content object as free position data. The decrypto operate
	 * is restricted on aligned package block.
	 * 
	 * @param nEncryptionMethod : Encryption method
	 * @param sKey : AES key for decrypto content data
	 * @param sPlaint : Buffer for holding decrypto data
	 * @param nBufferSize : Buffer size represents length of data to decrypto.
	 * @param nOffset : Range offset of content data.
	 * @return : returns actual decrypto data length,0 as NO data left,
	 * negtive value as error code.
	 * @throws Exception 
	 */
	protected int decryptContent(int 		nEncryptionMethod, 
								byte[] 		sKey, 
								byte[] 		sPlaint, 
								int 		nBufferSize,
								int			nOffset)
		throws Exception{
		int				nRetPlaintLen = 0;
		int				nCount = 0;
		int				len = -1;
		byte[] 			sIV = new byte[16];
		RandomAccessFile sRandomAccessFile;
		// A separate reader, so the position of m_sRandomAccessFile is left as it was.
		sRandomAccessFile = new RandomAccessFile(m_sCOFileName, "r");
		try {
		sRandomAccessFile.seek(m_nEncryptedDataOffset);
		switch (nEncryptionMethod){
		// PLAIN
		case 0:
			nCount = 0;
			// Example: nOffset 50000 skips 9040 bytes inside the package that starts 40960 bytes
			// into the data.
			int nPlintOffset = nOffset % this.m_nPackageSize;

			// Locate the package holding the requested offset.
			sRandomAccessFile.seek(this.m_nEncryptedDataOffset + nOffset - nPlintOffset);

			while (true){
				len = sRandomAccessFile.read(sBuffer);
				if(-1 == len){
					break;
				}else if(len < this.m_nPackageSize){
					len = len;
				}else {
					len = this.m_nPackageSize;
				}
				if (0 == nCount){
					// Only the first package skips the bytes before nOffset.
					for(int i = 0; i < ( len - nPlintOffset); i++){
						// nBufferSize must not exceed sPlaint.length.
						if(nRetPlaintLen >= nBufferSize){
							break;
						}
						sPlaint[nRetPlaintLen] = sBuffer[nPlintOffset + i];
						nRetPlaintLen++;
					}
					nCount ++;
				} else {
					for(int i = 0; i < len; i++) {
						if(nRetPlaintLen >= nBufferSize) {
							break;
						}
						sPlaint[nRetPlaintLen] = sBuffer[i];
						nRetPlaintLen++;
					}
				}
				// Stop once the buffer is full or the last package was read.
				if (nRetPlaintLen >= nBufferSize || len < this.m_nPackageSize) {
					break;
				}
			}
			break;
		// Encrypted content, decrypted package by package.
		case 1:
		case 2:
		case 3:
			// get predefined iv.
			System.arraycopy(this.m_sCTRINITIV, 0, sIV, 0, 16);

			// Used for calculating the initial IV.
			int nTmpNum = nOffset / this.m_nPackageSize;
			int nTmpVal = this.m_nPackageSize / 16;
			int nTmpIvInc = nTmpNum * nTmpVal;
			// Example: nOffset 50000 is in package 2 (50000 / 20480), so the counter advances 2 ×
			// 1280 = 2560 blocks, the same value the whole-file pass reaches at that package.
			increaseIV(sIV, nTmpIvInc);

			// Locate the encrypted data for operating.
			sRandomAccessFile.seek(this.m_nEncryptedDataOffset + nOffset - (nOffset % this.m_nPackageSize) );

			AESlib aesLib = new AESlib();

			nCount = 0;
			nPlintOffset = nOffset % this.m_nPackageSize;
			len = -1;
			int ret;
			while (true){
				len = sRandomAccessFile.read(sBuffer);
				if(-1 == len){
					break;
				} else if(len < this.m_nPackageSize){
					len = len;
				} else{
					len = m_nPackageSize;
				}

				// The whole buffer is decrypted even for a short last read; only len bytes are
				// copied out.
				ret = aesLib.AesDec(sIV, sKey, sBuffer);
				if(0 != ret){
					break;
				}
				if(0 == nCount){
					for(int i = 0; i < (len - nPlintOffset); i++){
						if(nRetPlaintLen >= nBufferSize){
							break;
						}
						sPlaint[nRetPlaintLen] = sBuffer[nPlintOffset + i];
						nRetPlaintLen++;
					}
					nCount++;
				} else{
					for(int i = 0; i < len; i++){
						if(nRetPlaintLen >= nBufferSize){
							break;
						}
						sPlaint[nRetPlaintLen] = sBuffer[i];
						nRetPlaintLen++;
					}
				}
				// Stop once the buffer is full or the last package was read.
				if (nRetPlaintLen >= nBufferSize || len < this.m_nPackageSize) {
					break;
				}

				// If full package operated, then increase IV for next operate.
				nTmpVal = this.m_nPackageSize / 16;
				increaseIV(sIV, nTmpVal);
			}
			break;
		case 4:
			// Method 4 returns 0, read by callers as no data left.
			break;
		default:
			nRetPlaintLen = -65542;
			break;
		}
		} finally {
			sRandomAccessFile.close();
		}
		return nRetPlaintLen;
	}

	/**
	 * To decrypto whole content object file data into output file.
	 * 
	 * @param nEncryptionMethod : Encryption method
	 * @param sKey : AES key for decrypto content data
	 * @param sOutputFileName : Output file name for holding decrypto data
	 * @return : 0 as normal, non-zero value as error code.
	 */
	protected int decryptWholeFile(int 		nEncryptionMethod, 
								byte[] 		sKey, 
								String 		sOutputFileName)
		throws Exception{
		int nRetVal = 0;
		if ((sKey == null) || (sOutputFileName == null)){
			nRetVal = -1;
		} else if ((nEncryptionMethod < 0) || (nEncryptionMethod > 4)){
			nRetVal = -65542;
		} else {
			File fo = new File(sOutputFileName);
			// The FileOutputStream below overwrites an existing file.
			if ((!fo.exists()) && (!fo.createNewFile())) {
				nRetVal = -65541;
			} else {
				OutputStream sOutputFileStream = new FileOutputStream(sOutputFileName);
				try {
				// Rewinds the shared reader so repeated calls start at the encrypted data.
				m_sRandomAccessFile.seek(m_nEncryptedDataOffset);
				int len = -1;
				switch (nEncryptionMethod){
				// PLAIN
				case 0:
					while (true){
						len = m_sRandomAccessFile.read(sBuffer);
						if(-1 == len){
							break;
						}
						sOutputFileStream.write(sBuffer, 0, len);
					}
					break;
				// Encrypted content, decrypted package by package.
				case 1:
				case 2:
				case 3:
					// Works on a copy so the stored initial counter is the same for every call.
					System.arraycopy(m_sCTRINITIV, 0, m_sCTRIV, 0, 16);
					while (true){
						len = m_sRandomAccessFile.read(sBuffer);
						if(-1 == len){
							break;
						}
						nRetVal = m_AESlib.AesDec(m_sCTRIV, sKey, sBuffer);
						if(0 != nRetVal){
							break;
						}
						// Only len bytes are written, so the short last package is not padded out.
						sOutputFileStream.write(sBuffer, 0, len);
						increaseIV(m_sCTRIV, this.m_nPackageSize / 16);
					}
					break;
				default:
					nRetVal = -65542;
					break;
				}
				} finally {
					sOutputFileStream.close();
				}
			}
		}
		return nRetVal;
	}

	/**
	 * Adds num to the IV read as a signed big-endian integer.
	 */
	private void increaseIV(byte[] sIV, int num){
		BigInteger big = new BigInteger(sIV);
		String n = Integer.toString(num);
		big = big.add(new BigInteger(n, 10));
		byte[] b = big.toByteArray();
		// Write the result right-aligned into the 16-byte IV, zero-filling the rest.
		int j = 15;
		int i;
		// Keeps only the last 16 bytes, dropping a leading sign byte that toByteArray may add; a
		// shorter result is zero-filled at the front.
		for (i = b.length - 1; i >= 0 && j >= 0; --i) {
			sIV[j] = b[i];
			--j;
		}
		while (j >= 0) {
			sIV[j] = 0;
			--j;
		}
	}

	protected String getContentID(){
		return this.m_sContentId;
	}

	protected String getCOFileName(){
		return this.m_sCOFileName;
	}

	public int getEncryptionMethod(){
		return this.m_nEncryptionMethod;
	}

	public String getGuid() {
		return this.m_sContentId;
	}
	
	public long getPlaintextLength() {
		return this.m_nPlaintextLength;
	}
}
