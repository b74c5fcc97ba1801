/*
 * Reply carrying the current terms and conditions.
 */
package com.ixnotec.powershare.model;

public class TermsAndConditionsResponse extends BasicResponse
{
	public Terms terms;
}
