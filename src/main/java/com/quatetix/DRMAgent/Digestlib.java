package com.quatetix.DRMAgent;

import java.security.MessageDigest;

/**
 * Message digests used by the DRM agent key derivation.
 */
public class Digestlib {

	public Digestlib(){}

	/**
	 * SHA-1 of data written into the first 20 bytes of out.
	 * 
	 * @return 0 as normal, -1 for bad arguments, -2 when the digest is not available.
	 */
	public int sha1(byte[] data, byte[] out){
		if(data == null || out == null || out.length < 20){
			return -1;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(data);
			System.arraycopy(digest, 0, out, 0, 20);
		} catch (Exception e) {
			return -2;
		}
		return 0;
	}
}
