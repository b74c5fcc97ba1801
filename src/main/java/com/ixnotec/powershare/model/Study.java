/*
 * Gson-mapped study with "@"-prefixed descriptive fields, a nested patient, report and series
 * list, and a study id derived from the href. getStudyID computes the id on demand and also stores
 * it in the public studyID field.
 */
package com.ixnotec.powershare.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Study implements Serializable
{
	private static final long serialVersionUID = -5614726722766262184L;

	public Study()
	{
		super();
		// href is still null while the constructor runs, so this leaves studyID null; the id only
		// appears once getStudyID is called after href is set.
		this.studyID=getStudyID();
	}
	// the study id is the last path segment of href
	public String getStudyID()
	{
		// Keeps everything after the last '/': an href ending in "/studies/123" yields "123". An
		// href with no '/' comes back whole, because lastIndexOf gives -1, and a trailing '/'
		// yields an empty string.
		if(href!=null)
		{
			this.studyID = href.substring(href.lastIndexOf('/')+1);
			return studyID;
		}
		return null;
	}
	public String studyID;
	@SerializedName("@href")
	public String href;
	public transient Bitmap thumbnailBmp;

	@SerializedName("@accessionNumber")
    public String accessionNumber;
	@SerializedName("@description")
    public String description;
	@SerializedName("@modality")
    public String modality;
	@SerializedName("@referring")
    public String referring;
	@SerializedName("@bodyPart")
    public String bodyPart;
	@SerializedName("@studyDate")
    public String studyDate;
	@SerializedName("@uploadDate")
    public String uploadDate;
	@SerializedName("@institution")
    public String institution;
	@SerializedName("patient")
    public Patient patient;
	@SerializedName("@thumbnail")
    public String thumbnail;
	@Expose
    public Report report;
    /**
     * Starts as an empty list, so a study built without series data returns a list rather than
     * null.
     */
    @Expose
    public List<SeriesList> seriesList = new ArrayList<SeriesList>();

}
