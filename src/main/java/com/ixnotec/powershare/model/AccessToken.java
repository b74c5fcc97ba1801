/*
 * Serializable holder for the subject, username and npid strings of an access token; the fields
 * are public and filled directly.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class AccessToken implements Serializable
{
	private static final long serialVersionUID = -8017546850141166545L;
	public String subject;
	public String username;
	public String npid;
}
