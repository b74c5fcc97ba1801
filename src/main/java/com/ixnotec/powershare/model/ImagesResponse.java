/*
 * Response carrying the list of returned studies, beside the inherited return code, message and
 * action.
 */
package com.ixnotec.powershare.model;

import java.util.List;

public class ImagesResponse extends BasicResponse
{
	public List<Study> studies;
}
