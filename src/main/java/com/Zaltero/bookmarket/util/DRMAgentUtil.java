package com.Zaltero.bookmarket.util;

import android.os.Environment;

import com.quatetix.DRMAgent.DRMAgent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Decrypts downloaded DRM content (.dcf with its .oro rights object) through DRMAgent into a
 * temporary file, which the readers open and BookMarketPlugInTool.mDeleteTmpFile removes.
 * Decryption only succeeds when the device certificate/key accept the PIN and the rights object
 * grants the content; every failure is thrown, nothing is returned unchecked.
 */
public class DRMAgentUtil {
	private static DRMAgentUtil mInstance;

	// The device PIN, the same one BookMarketCommonTool.mGetDeviceId verifies against the same
	// DeviceCert/DeviceKey. The tree only carries this placeholder value.
	private static final String DEVICE_PIN = "DRM_PIN_PLACEHOLDER";

	private static final String TMP_DIR = "/xhrd_reader/content/tmp/";

	private DRMAgentUtil() {
	}

	public static synchronized DRMAgentUtil getInstance() {
		if (mInstance == null) {
			mInstance = new DRMAgentUtil();
		}
		return mInstance;
	}

	/**
	 * Decrypts coPath with the rights object roPath into
	 * <external storage>/xhrd_reader/content/tmp/<co base name>.tmp and returns that path.
	 *
	 * @param coPath   the encrypted content (.dcf)
	 * @param roPath   its rights object (.oro)
	 * @param certPath the device certificate (files/DeviceCert)
	 * @param keyPath  the device key (files/DeviceKey)
	 * @param pin      the PIN of the device key; null means the device PIN
	 * @throws Exception when a file is missing, the PIN is refused or the rights object does not
	 *                   allow decryption
	 */
	public synchronized String decryptFile(String coPath, String roPath, String certPath,
			String keyPath, byte[] pin) throws Exception {
		DRMAgent drmAgent = new DRMAgent(certPath, keyPath);
		byte[] devicePin = pin != null ? pin : DEVICE_PIN.getBytes();
		int ret = drmAgent.DRM_VerifyPIN(devicePin);
		if (ret != 0) {
			throw new SecurityException("DRM decrypt: PIN verification failed (" + ret + ")");
		}

		File tmpDir = new File(Environment.getExternalStorageDirectory(), TMP_DIR);
		if (!tmpDir.exists() && !tmpDir.mkdirs()) {
			throw new FileNotFoundException("DRM decrypt: cannot create " + tmpDir);
		}
		String coName = new File(coPath).getName();
		int dot = coName.lastIndexOf('.');
		String baseName = dot > 0 ? coName.substring(0, dot) : coName;
		File tmpFile = new File(tmpDir, baseName + ".tmp");
		String tmpPath = tmpFile.getAbsolutePath();

		try {
			ret = drmAgent.DRM_DecryptWholeFile(coPath, roPath, tmpPath);
		} catch (Exception e) {
			tmpFile.delete();
			throw e;
		}
		if (ret != 0) {
			tmpFile.delete();
			throw new SecurityException("DRM decrypt: decryption refused (" + ret + ")");
		}
		return tmpPath;
	}
}
