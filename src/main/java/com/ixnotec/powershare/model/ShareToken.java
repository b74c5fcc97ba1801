/*
 * Serializable pairing of an image id with a token string.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class ShareToken implements Serializable
{
	private static final long serialVersionUID = 5373507357243334985L;

	public long imageId;
	public String token;
	
	/**
	 * The no-argument form gives id 0 and an empty token rather than null.
	 */
	public ShareToken()
	{
		imageId=0;
		token= "";
	}

    public ShareToken(long imageId, String token)
    {
        this.imageId = imageId;
        this.token = token;
    }
}
