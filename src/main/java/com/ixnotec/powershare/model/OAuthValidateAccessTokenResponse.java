/*
 * OAuth access token validation reply; a missing or empty error means the token is valid.
 */
package com.ixnotec.powershare.model;

public class OAuthValidateAccessTokenResponse extends BasicResponse
{
	public String error;
}
