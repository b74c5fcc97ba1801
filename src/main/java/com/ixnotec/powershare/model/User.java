/*
 * Serializable user profile holding identity, type, contact and institution fields plus a
 * preferences object. It is built through one of two constructors that differ only in whether npId
 * is given.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class User implements Serializable
{
	private static final long serialVersionUID = -6435839333024619878L;
	
	public int id;
	/**
	 * npId is a long here, while Contact holds npId as an int and AccessToken holds npid as a
	 * string.
	 */
	public long npId;
	public String firstName;
	public String lastName;
	public String userType;
	public String emailAddress;
	public String institutionName;
	public Preferences preferences;


    public User(int id, long npID, String firstName, String lastName, String userType, String emailAddress, String institutionName, Preferences preferences)
    {
        this.id = id;
        this.npId = npID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userType = userType;
        this.emailAddress = emailAddress;
        this.institutionName = institutionName;
        this.preferences = preferences;
    }

	/**
	 * This form leaves npId at its default of 0, so a profile built this way cannot be told apart
	 * from one whose npId really is 0.
	 */
	public User(int id, String firstName, String lastName, String userType, String emailAddress, String institutionName, Preferences preferences)
	{
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userType = userType;
		this.emailAddress = emailAddress;
		this.institutionName = institutionName;
		this.preferences = preferences;
	}
}
