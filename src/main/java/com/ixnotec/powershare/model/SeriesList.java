/*
 * Gson-mapped series of a study: its thumbnail and its images.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SeriesList implements Serializable
{
    private static final long serialVersionUID = 1L;

    @SerializedName("@thumbnail")
    @Expose
    private String thumbnail;
    @Expose
    private List<Image> imageList = new ArrayList<Image>();

    public String getThumbnail() {
        return thumbnail;
    }

    public List<Image> getImages() {
        // Returns the field's own list, so a caller that changes it changes this series.
        return imageList;
    }
}
