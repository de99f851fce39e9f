package com.quatetix.AESlib;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 counter mode decryption of content object packages.
 */
public class AESlib {

	public AESlib(){}

	/**
	 * Decrypts buf in place with AES in counter mode. The counter starts at iv and is increased
	 * by one for every 16-byte block; iv itself is left unchanged, so the caller advances it
	 * between packages.
	 * 
	 * @param iv : 16-byte initial counter
	 * @param key : 16-byte AES key
	 * @param buf : data, decrypted in place over its whole length
	 * @return 0 as normal, -1 for bad arguments, -2 when the cipher fails.
	 */
	public int AesDec(byte[] iv, byte[] key, byte[] buf){
		if(iv == null || key == null || buf == null || iv.length != 16 || key.length != 16){
			return -1;
		}
		if(buf.length == 0){
			return 0;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(iv.clone()));
			byte[] out = cipher.doFinal(buf);
			if(out == null || out.length != buf.length){
				return -2;
			}
			System.arraycopy(out, 0, buf, 0, out.length);
		} catch (Exception e) {
			return -2;
		}
		return 0;
	}
}
