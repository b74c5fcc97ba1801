/*
 * Gson-mapped description of one image: its link, pixel dimensions, display and pixel-format
 * attributes, and a list of frames. Each scalar is read from a JSON key prefixed with "@" and is
 * kept as a string, and each field is reached through a plain getter and setter pair. @Expose only
 * takes effect when the Gson instance is built to exclude unexposed fields. Every field here
 * carries it, so such a Gson still maps all of them.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Image implements Serializable {
    /**
     * The "@" prefix in each serialized name must match the JSON key exactly; if the key lacks it,
     * the field stays null.
     */
    @SerializedName("@href")
    @Expose
    private String href;
    /**
     * Width and height arrive as text, so callers must parse them before using them as numbers. A
     * missing key leaves null, and Integer.parseInt throws on null.
     */
    @SerializedName("@width")
    @Expose
    private String width;
    @SerializedName("@height")
    @Expose
    private String height;
    @SerializedName("@windowValue")
    @Expose
    private String windowValue;
    @SerializedName("@levelValue")
    @Expose
    private String levelValue;
    @SerializedName("@photometricInterpretation")
    @Expose
    private String photometricInterpretation;
    /**
     * Slope and intercept are also kept as unparsed strings, so any arithmetic with them needs a
     * parse first and some handling for null.
     */
    @SerializedName("@rescaleSlope")
    @Expose
    private String rescaleSlope;
    @SerializedName("@rescaleIntercept")
    @Expose
    private String rescaleIntercept;
    @SerializedName("@bitsStored")
    @Expose
    private String bitsStored;
    @SerializedName("@pixelRepresentation")
    @Expose
    private String pixelRepresentation;
    /**
     * Unlike the other fields, this one has no serialized name, so its JSON key is plain
     * frameList. Its elements are untyped, so Gson fills them with its generic maps, lists,
     * strings or numbers. It starts as an empty list, so an object built without this key returns
     * an empty list rather than null.
     */
    @Expose
    private List<Object> frameList = new ArrayList<Object>();

    /**
     * 
     * @return
     *     The href
     */
    public String getHref() {
        return href;
    }

    /**
     * 
     * @param href
     *     The @href
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * 
     * @return
     *     The width
     */
    public String getWidth() {
        return width;
    }

    /**
     * 
     * @param width
     *     The @width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * 
     * @return
     *     The height
     */
    public String getHeight() {
        return height;
    }

    /**
     * 
     * @param height
     *     The @height
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * 
     * @return
     *     The windowValue
     */
    public String getWindowValue() {
        return windowValue;
    }

    /**
     * 
     * @param windowValue
     *     The @windowValue
     */
    public void setWindowValue(String windowValue) {
        this.windowValue = windowValue;
    }

    /**
     * 
     * @return
     *     The levelValue
     */
    public String getLevelValue() {
        return levelValue;
    }

    /**
     * 
     * @param levelValue
     *     The levelValue
     */
    public void setLevelValue(String levelValue) {
        this.levelValue = levelValue;
    }

    /**
     * 
     * @return
     *     The photometricInterpretation
     */
    public String getPhotometricInterpretation() {
        return photometricInterpretation;
    }

    /**
     * 
     * @param photometricInterpretation
     *     The @photometricInterpretation
     */
    public void setPhotometricInterpretation(String photometricInterpretation) {
        this.photometricInterpretation = photometricInterpretation;
    }

    /**
     * 
     * @return
     *     The rescaleSlope
     */
    public String getRescaleSlope() {
        return rescaleSlope;
    }

    /**
     * 
     * @param rescaleSlope
     *     The @rescaleSlope
     */
    public void setRescaleSlope(String rescaleSlope) {
        this.rescaleSlope = rescaleSlope;
    }

    /**
     * 
     * @return
     *     The rescaleIntercept
     */
    public String getRescaleIntercept() {
        return rescaleIntercept;
    }

    /**
     * 
     * @param rescaleIntercept
     *     The @rescaleIntercept
     */
    public void setRescaleIntercept(String rescaleIntercept) {
        this.rescaleIntercept = rescaleIntercept;
    }

    /**
     * 
     * @return
     *     The bitsStored
     */
    public String getBitsStored() {
        return bitsStored;
    }

    /**
     * 
     * @param bitsStored
     *     The @bitsStored
     */
    public void setBitsStored(String bitsStored) {
        this.bitsStored = bitsStored;
    }

    /**
     * 
     * @return
     *     The pixelRepresentation
     */
    public String getPixelRepresentation() {
        return pixelRepresentation;
    }

    /**
     * 
     * @param pixelRepresentation
     *     The @pixelRepresentation
     */
    public void setPixelRepresentation(String pixelRepresentation) {
        this.pixelRepresentation = pixelRepresentation;
    }

    /**
     * 
     * @return
     *     The frameList
     */
    public List<Object> getFrameList() {
        // Returns the stored list itself, so changes the caller makes show up in this object.
        return frameList;
    }

    /**
     * 
     * @param frameList
     *     The frameList
     */
    public void setFrameList(List<Object> frameList) {
        // Stores the given list by reference; passing null makes getFrameList return null.
        this.frameList = frameList;
    }

}
