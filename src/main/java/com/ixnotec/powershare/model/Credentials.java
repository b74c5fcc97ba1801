/*
 * Holds login details and builds the HTTP Authorization header value: either Basic from the user
 * name and password, or Bearer from an access token. One constructor stores a password and the
 * other an access token, leaving the other field null, and login state is tracked separately
 * through a flag.
 */
package com.ixnotec.powershare.model;

import android.util.Base64;

import com.ixnotec.powershare.Utils;

public class Credentials 
{
	public String userName;
	public String passWord;
	public String url;
	public String accessToken;
	private boolean mIsLoggedIn;
	
	public Credentials(String user, String pw, String theUrl)
	{
		userName = user;
		passWord = pw;
		url = theUrl;
		accessToken = null;
	}
	
	public Credentials(String user, String pw, String theUrl, String token)
	{
		userName = user;
		accessToken = token;
		url = theUrl;
		passWord = null;
	}
	
	public void setIsLoggedIn(boolean loggedIn)
	{
		mIsLoggedIn = loggedIn;
	}
	
	public boolean isLoggedIn()
	{
		return mIsLoggedIn;
	}
	
	public String getToken() {
		String userAndPassword = userName.concat(":" + passWord);
		// Flag 2 is Base64.NO_WRAP, which keeps the encoded value on one line as a header
		// requires; user "u" and password "p" encode "u:p" to "dTpw". getBytes uses the platform
		// default charset.
		return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
	}

	public String getAuthorizationHeader() {
		String theHeader;
		
		// The flag, read with false as the second argument, picks the scheme: when true the
		// password is sent as Basic, otherwise the stored access token is sent as Bearer.
		if (Utils.getBoolForName("USER_SSO_ENABLED", false)) {
			String userAndPassword = userName.concat(":").concat(passWord);
			theHeader="Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
		} else {
			theHeader="Bearer " + accessToken;
		}
		return (theHeader);
	}
}
