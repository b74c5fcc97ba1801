/*
 * Serializable pair of a target href and its rel name.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class EndPoint implements Serializable
{
	private static final long serialVersionUID = 3251866004138281330L;
	
	public String href;
	public String rel;
}
