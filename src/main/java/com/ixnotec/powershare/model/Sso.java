/*
 * Serializable SSO details of a user: whether SSO is on, the OAuth end points, the email it was
 * asked for and the server prefix the app sets.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class Sso implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean ssoEnabled;
	public String email;
	public String serverDetails;
	public EndPoints endPoints;
}
