// Stands in for the Sina Weibo SDK class WeiboException (SDK not available).
package com.Zaltero.bookmarket.weibo;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(String message, Throwable cause) {
		super(message, cause);
	}
}
