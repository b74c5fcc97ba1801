/*
 * Result of an authorization step for a user's email, carrying either a code or error details;
 * each constructor leaves the other outcome's fields null.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class AuthorizationCode implements Serializable {
	private static final long serialVersionUID = 1L;

	public String authorizationCode;
	public String usernameEmail;
	public String errorDetails;
	public boolean isError;
	
	public AuthorizationCode(String _authorizationCode, String _usernameEmail)
	{
		this.authorizationCode = _authorizationCode;
		this.usernameEmail = _usernameEmail;
		this.errorDetails = null;
		this.isError = false;
	}
	
	/**
	 * The error flag comes from the caller rather than being forced true, so a caller must pass
	 * true to mark the result as a failure.
	 */
	public AuthorizationCode(String _usernameEmail, String _errorDetails, boolean _isError)
	{
		this.usernameEmail = _usernameEmail;
		this.errorDetails = _errorDetails;
		this.isError = _isError;
		this.authorizationCode = null;
	}
}
