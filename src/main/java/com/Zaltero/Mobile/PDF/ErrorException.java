/*
 * Checked exception carrying an optional message.
 */
package com.Zaltero.Mobile.PDF;

public class ErrorException extends Exception
{
	private static final long serialVersionUID = -369255772716987315L;

	public ErrorException(){}
	public ErrorException(String e){super(e);}
}
