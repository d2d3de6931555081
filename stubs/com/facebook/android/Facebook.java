/*
 * Stand-in for Facebook's sign-in and Graph server, written from this app's calls. authorize
 * logs in without a network: it makes a session token and hands it to the listener at once.
 * request answers the Graph paths the app asks for (me/friends, <id>/picture and a POST to
 * me/photos) from the friends that a test or run puts in with addFriend, and only for a token it
 * made; what is posted is kept and can be read back with getPosted.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** How long a session lasts. */
	public static final long SESSION_MILLIS = 60 * 60 * 1000L;

	// The server's side: the tokens it made, the friends with their names and picture addresses,
	// and what was posted.
	private static final Set<String> sTokens = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, String[]> sFriends = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	private static final List<Bundle> sPosted = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		// There is no login dialog or network. The SDK opens Facebook's login and finishes through
		// authorizeCallback, but here onComplete runs before authorize returns.
		mAccessToken = mAppId + "-" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		sTokens.add(mAccessToken);

		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	/** The login completes inside authorize, so no result is left to handle. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	public String request(String graphPath, Bundle params)
	{
		return request(graphPath, params, "GET");
	}

	/**
	 * Answers a Graph request; a FacebookError when the token is not one it made, or for a path or
	 * friend it doesn't know.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
	{
		Object token = params.get("access_token");
		token = (token instanceof byte[]) ? URLDecoder.decode(new String((byte[]) token)) : (token == null ? mAccessToken : token);
		// The SDK's request hands back the server's JSON error text as its answer; here an unknown
		// token throws FacebookError instead.
		if (!sTokens.contains(token))
			throw new FacebookError("Invalid OAuth access token");

		try
		{
			if (httpMethod.equals("POST") && graphPath.equals("me/photos") && params.containsKey("picture"))
			{
				sPosted.add(new Bundle(params));
				return new JSONObject().put("id", "photo" + sPosted.size()).toString();
			}
			if (httpMethod.equals("GET") && graphPath.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				synchronized (sFriends)
				{
					for (Map.Entry<String, String[]> friend : sFriends.entrySet())
						data.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()[0]));
				}
				return new JSONObject().put("data", data).toString();
			}
			String[] friend = sFriends.get(graphPath.replaceFirst("/picture$", ""));
			if (httpMethod.equals("GET") && graphPath.endsWith("/picture") && friend != null)
				return friend[1];
		}
		catch (JSONException e)
		{
			throw new FacebookError(e.getMessage());
		}
		throw new FacebookError("Unsupported request: " + httpMethod + " " + graphPath);
	}

	/** Puts a friend on the server. */
	public static void addFriend(String id, String name, String pictureUrl)
	{
		sFriends.put(id, new String[] { name, pictureUrl });
	}

	/** What was posted to me/photos, oldest first. */
	public static List<Bundle> getPosted()
	{
		return new ArrayList<Bundle>(sPosted);
	}

	/** Empties the server. */
	public static void reset()
	{
		sTokens.clear();
		sFriends.clear();
		sPosted.clear();
	}
}
