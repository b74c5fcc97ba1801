/*
 * Serializable patient demographics mapped by Gson from keys prefixed with "@". The birth date
 * stays a string exactly as received, so any date handling needs a parse first.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Patient implements Serializable
{
	public Patient()
	{
		super();
	}
	private static final long serialVersionUID = 66949483646356325L;
	@SerializedName("@birthDate")
	public String birthDate;
	@SerializedName("@firstName")
	public String firstName;
	@SerializedName("@lastName")
	public String lastName;

	@SerializedName("@mrn")
	public String mrn;

}
