/*
 * Reply of the SSO check, carrying the user's SSO details.
 */
package com.ixnotec.powershare.model;

public class UserSsoEnabledResponse extends BasicResponse
{
	public Sso sso;
}
