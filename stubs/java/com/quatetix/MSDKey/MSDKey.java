// Stand-in for the vendor secure-key device library com.quatetix.MSDKey (device certificate, key and
// PIN store); it works on the DeviceCert / DeviceKey files given to setDeviceCertPath only.
package com.quatetix.MSDKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class MSDKey {
	/** Bad argument. */
	public static final int ERR_PARAM = -1;
	/** No device key file. */
	public static final int ERR_NO_KEY = -2;
	/** Wrong PIN or unreadable device key. */
	public static final int ERR_PIN = -3;
	/** Operation the stand-in cannot do. */
	public static final int ERR_NOT_SUPPORTED = -4;
	/** No device certificate file. */
	public static final int ERR_NO_CERT = -7;

	private static String sCertPath;
	private static String sKeyPath;

	public MSDKey(){}

	public static void setDeviceCertPath(String certPath, String keyPath){
		sCertPath = certPath;
		sKeyPath = keyPath;
	}

	/**
	 * 0 (user certificate) when the device certificate file exists, -1 otherwise.
	 */
	public static int GetCertType(){
		if(sCertPath != null && new File(sCertPath).isFile()){
			return 0;
		}
		return -1;
	}

	/**
	 * 0 when the device key opens with pin, an error code otherwise.
	 */
	public static int VerifyUserPIN(byte[] pin, int certType){
		if(pin == null){
			return ERR_PARAM;
		}
		if(sKeyPath == null || !new File(sKeyPath).isFile()){
			return ERR_NO_KEY;
		}
		return (loadPrivateKey(pin) != null)?0:ERR_PIN;
	}

	public static int ChangeUserPIN(byte[] oldPin, byte[] newPin, int certType){
		return ERR_NOT_SUPPORTED;
	}

	/**
	 * RSA (PKCS#1 v1.5) decryption of cipher with the device private key; null on any failure.
	 */
	public static byte[] GetUserEncKey(byte[] pin, byte[] cipher, int certType){
		if(cipher == null){
			return null;
		}
		PrivateKey key = loadPrivateKey(pin);
		if(key == null){
			return null;
		}
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return rsa.doFinal(cipher);
		} catch (Exception e) {
			return null;
		}
	}

	public static int PrepareUserCert(byte[] pin, int certType){
		if(sCertPath == null || !new File(sCertPath).isFile()){
			return ERR_NO_CERT;
		}
		return 0;
	}

	public static String GetCertFileName(){
		return sCertPath;
	}

	/**
	 * type 1: SHA-1 of the file; null for other types or when the file cannot be read.
	 */
	public static byte[] getFileHash(String file, int type){
		if(file == null || type != 1){
			return null;
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(file)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The DeviceKey file as an unencrypted PKCS#8 RSA key, or as a PKCS#12 store opened with pin.
	 */
	private static PrivateKey loadPrivateKey(byte[] pin){
		byte[] data = readFile(sKeyPath);
		if(data == null){
			return null;
		}
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
		} catch (Exception e) {
			// not PKCS#8, try PKCS#12
		}
		if(pin == null){
			return null;
		}
		try {
			char[] password = new String(pin, "UTF-8").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(data), password);
			Enumeration<String> aliases = store.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				if(store.isKeyEntry(alias)){
					return (PrivateKey)store.getKey(alias, password);
				}
			}
		} catch (Exception e) {
			// wrong PIN or not a key store
		}
		return null;
	}

	private static byte[] readFile(String path){
		try {
			return path == null ? null : Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			return null;
		}
	}
}
