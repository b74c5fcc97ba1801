/*
 * Serializable wrapper around a list of endpoints; the list has no initializer, so it stays null
 * until assigned.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;
import java.util.List;

public class EndPoints implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public List<EndPoint> endPoint;
}
