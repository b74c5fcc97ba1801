/*
 * Base for server response objects, holding the return code, message and action that subclasses
 * share.
 */
package com.ixnotec.powershare.model;

public class BasicResponse
{
	public int returncode;
	public String message;
	public int action;
	
	/**
	 * An unfilled response reads as a failure (-1, generic message), while action keeps its
	 * default of 0.
	 */
	public BasicResponse()
	{
		returncode = -1;
		message = "Unexpected Error";
	}
}
