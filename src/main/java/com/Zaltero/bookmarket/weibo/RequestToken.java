package com.Zaltero.bookmarket.weibo;

public class RequestToken extends Token {

	/**
	 * This subclass just use for parsing authorization result to token.
	 */
	public RequestToken(String authResult) {
		super(authResult);
	}
}
