/*
 * Serializable response carrying one share token, beside the inherited status fields.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class ImagesSharedResponse extends BasicResponse implements Serializable
{
	private static final long serialVersionUID = -503018041668429564L;
	
	public ShareToken shareToken;
}
