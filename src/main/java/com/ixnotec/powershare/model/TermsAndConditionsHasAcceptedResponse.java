/*
 * Whether the user has accepted the current terms and conditions.
 */
package com.ixnotec.powershare.model;

public class TermsAndConditionsHasAcceptedResponse extends BasicResponse
{
	public boolean hasAccepted;
}
