/*
 * Serializable wrapper around an array of links; the array stays null until assigned.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class ServiceLinks implements Serializable
{
	private static final long serialVersionUID = -5145541938880734853L;
	
	public Link[] link;
}
