/*
 * OAuth token endpoint reply: the tokens on success, or error and error_description on failure,
 * beside the inherited status fields.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class OAuthTokenResponse extends BasicResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String access_token;
	public String refresh_token;
	public String error;
	public String error_description;
}
