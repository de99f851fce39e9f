// Stands in for the Sina Weibo SDK class DialogError (SDK not available).
package com.Zaltero.bookmarket.weibo;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
