/*
 * A user id and password pair with helpers that read an environment prefix off a login name:
 * getUrlRoot picks the service root from that prefix, and getUsername strips it.
 */
package com.ixnotec.powershare.model;

public class UserPwd {
	public String userid;
	public String password;
	
	public UserPwd(String _userid, String _password) {
		userid = _userid;
		password = _password;
	}
	
	/**
	 * The prefix check is case-insensitive and tries "staging$" before "dev$". Any other name gets
	 * the default root, including one where a prefix appears later in the string.
	 */
	public String getUrlRoot(String name) {
		String lowername = name.toLowerCase();
		String urlRoot = "https://api.service.example/services";
		if (lowername.startsWith("staging$"))
			urlRoot = "https://api-test.service.example/services";
		else if (lowername.startsWith("dev$")) {
			urlRoot = "http://dev-server.corporate.example:8080/services";
		}
		return (urlRoot);
	}
	
	/**
	 * Strips 8 or 4 characters, the lengths of the two prefixes, so "DEV$abc" becomes "abc". A
	 * null name throws from toLowerCase.
	 */
	public String getUsername(String name) {
		String username = name;
		
		String lowername = name.toLowerCase();
		if (lowername.startsWith("staging$")) {
			username = name.substring(8);
		}
		else if (lowername.startsWith("dev$")) {
			username = name.substring(4);
		}
		return (username);
	}
}
