// Stands in for the Sina Weibo SDK class Token (SDK not available).
package com.Zaltero.bookmarket.weibo;

public class Token {
	private final String mAuthResult;

	public Token(String authResult) {
		mAuthResult = authResult;
	}

	@Override
	public String toString() {
		return mAuthResult;
	}
}
