/*
 * Part of the stand-in for Facebook's SDK (see Facebook.java): an error of the login dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
