/*
 * Serializable tag with a numeric id and a name, mapped by Gson from the "@id" and "@name" keys.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StudyTag implements Serializable 
{
	private static final long serialVersionUID = 3664179889458642261L;
	
	@SerializedName("@id")
	public int id;
	
	@SerializedName("@name")
	public String name;
}
