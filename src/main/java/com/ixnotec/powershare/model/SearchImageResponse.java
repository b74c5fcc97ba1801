/*
 * Response carrying the studies that a search found.
 */
package com.ixnotec.powershare.model;

import java.util.List;

public class SearchImageResponse extends BasicResponse
{
	public List<Study> list;
}
