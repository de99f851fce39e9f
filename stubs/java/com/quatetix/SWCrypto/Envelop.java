// Stand-in for the vendor terminal crypto library's signed envelope (com.quatetix.SWCrypto.Envelop):
// certificate id, signature result and return code of SWCrypto.signTerminalRequest.
package com.quatetix.SWCrypto;

public class Envelop {
	private int code;
	private byte[] certID;
	private byte[] result;

	public Envelop(int code, byte[] certID, byte[] result) {
		this.code = code;
		this.certID = certID;
		this.result = result;
	}

	public byte[] getCertID() {
		return certID;
	}

	public byte[] getResult() {
		return result;
	}

	/** 0 = success. */
	public int getCode() {
		return code;
	}
}
