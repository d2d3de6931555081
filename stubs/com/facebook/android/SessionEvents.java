/*
 * Part of the Facebook SDK's sample code that this app builds on, written here from the app's
 * calls: it hands login and logout events to the listeners that are registered at the time.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents
{
	public interface AuthListener
	{
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener
	{
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static synchronized void addAuthListener(AuthListener listener)
	{
		sAuthListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener)
	{
		sAuthListeners.remove(listener);
	}

	public static synchronized void addLogoutListener(LogoutListener listener)
	{
		sLogoutListeners.add(listener);
	}

	public static synchronized void removeLogoutListener(LogoutListener listener)
	{
		sLogoutListeners.remove(listener);
	}

	// Each event goes to a copy of the list, so a listener may remove itself while it is told.
	public static void onLoginSuccess()
	{
		for (AuthListener listener : authListeners())
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : authListeners())
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin()
	{
		for (LogoutListener listener : logoutListeners())
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish()
	{
		for (LogoutListener listener : logoutListeners())
			listener.onLogoutFinish();
	}

	private static synchronized List<AuthListener> authListeners()
	{
		return new ArrayList<AuthListener>(sAuthListeners);
	}

	private static synchronized List<LogoutListener> logoutListeners()
	{
		return new ArrayList<LogoutListener>(sLogoutListeners);
	}
}
