/*
 * Part of the stand-in for Facebook's SDK (see Facebook.java): an error that Facebook reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
