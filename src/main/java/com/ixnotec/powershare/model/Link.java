/*
 * Serializable link with a type, a target href and a rel name.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class Link implements Serializable
{
	private static final long serialVersionUID = -6198073003047120393L;
	
	public String type;
	public String href;
	public String rel;
}
