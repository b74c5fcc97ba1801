/*
 * Response carrying the list of study tags.
 */
package com.ixnotec.powershare.model;

import java.util.List;

public class StudyTagResponse extends BasicResponse
{
	public List<StudyTag> studyTag;
}
