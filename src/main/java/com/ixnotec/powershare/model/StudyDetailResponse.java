/*
 * Response carrying one detailed study, beside the inherited status fields.
 */
package com.ixnotec.powershare.model;

public class StudyDetailResponse extends BasicResponse
{
	public Study study;
}
