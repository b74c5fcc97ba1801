/*
 * Serializable id and name pair, with public fields filled directly.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class Repository implements Serializable
{
	private static final long serialVersionUID = -5802994285144694223L;
	
	public int id;
	public String name;
}
