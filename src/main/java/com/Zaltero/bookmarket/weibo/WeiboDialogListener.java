package com.Zaltero.bookmarket.weibo;

import android.os.Bundle;

public interface WeiboDialogListener {

	/**
	 * Called when the dialog has completed successfully
	 * 
	 * @param values
	 *            Key-value string pairs extracted from the response.
	 */
	public void onComplete(Bundle values);

	/**
	 * Called when the dialog has failed
	 * 
	 * @param e
	 *            The exception which indicates why the dialog failed.
	 */
	public void onWeiboException(WeiboException e);

	/**
	 * Called when the dialog has ended in an error
	 * 
	 * @param e
	 *            The error exception which ended the dialog.
	 */
	public void onError(DialogError e);

	/**
	 * Called when the dialog is canceled by the user.
	 */
	public void onCancel();
}
