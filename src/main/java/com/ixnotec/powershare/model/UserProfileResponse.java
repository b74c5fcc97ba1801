/*
 * Serializable response carrying one user profile, beside the inherited status fields.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class UserProfileResponse extends BasicResponse implements Serializable
{
	private static final long serialVersionUID = -6240190243367084896L;
	
	public User user;

	
}
