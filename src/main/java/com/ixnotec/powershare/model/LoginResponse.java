/*
 * Serializable response whose payload is an array of links, beside the inherited status fields.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class LoginResponse extends BasicResponse  implements Serializable
{
	private static final long serialVersionUID = -520349316302888240L;


	public Link[] links;

}
