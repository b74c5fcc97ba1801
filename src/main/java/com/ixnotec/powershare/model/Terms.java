/*
 * Serializable terms record mapped by Gson from "@"-prefixed keys. Every field is kept as a
 * string, including the version, release date and current flag.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Terms implements Serializable
{
	private static final long serialVersionUID = 9156286040365248258L;

	@SerializedName("@id")
    public String id;

    @SerializedName("@version")
    public String version;

    @SerializedName("@releaseDate")
    public String releaseDate;

    /**
     * isCurrent is text rather than a boolean, so any test on it must compare its string value.
     */
    @SerializedName("@isCurrent")
    public String isCurrent;

    @SerializedName("@text")
    public String text;
}
