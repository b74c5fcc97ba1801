/*
 * Serializable contact record with public fields filled directly, including network flags and a
 * nested set of service links.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class Contact implements Serializable
{
	private static final long serialVersionUID = -9023314550710234017L;
	
	public int id;
	public String npiName;
	public String dbaNme;
	public String accountName;
	public String address;
	public String description;
	public String emailAddress;
	/**
	 * These flags are boxed Booleans, so they can be null when absent, unlike the primitive ints,
	 * which default to 0.
	 */
	public Boolean inSmr;
	public Boolean inNetwork;
	public String pending;
	public int npId;
	public String type;
	public ServiceLinks links;
}
