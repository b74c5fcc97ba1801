/*
 * Carries an I/O error message plus optional response content, which toString appends after the
 * standard exception text when the content is non-null.
 */
package com.ixnotec.powershare.network;

import java.io.IOException;

public class IOExceptionWithContent extends IOException
{
	private static final long serialVersionUID = -4085558180781960925L;
	public String mContent;

	public IOExceptionWithContent (String message, String content)
	{
		super (message);
		mContent = content;
	}
	
	@Override
	public String toString()
	{
		String description = super.toString();
		if(mContent != null) {
			description += "   Content: " + mContent;
		}

		return description;
	}
}
