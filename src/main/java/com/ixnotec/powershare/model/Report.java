/*
 * Gson-mapped report holding an approval date, a reading radiologist and the report contents, all
 * kept as strings and reached through plain getters and setters.
 */
package com.ixnotec.powershare.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Report implements Serializable {

    @Expose
    private String approvalDate;
    @Expose
    private String readingRadiologist;
    @Expose
    private String contents;

    /**
     * 
     * @return
     *     The approvalDate
     */
    public String getApprovalDate() {
        return approvalDate;
    }

    /**
     * 
     * @param approvalDate
     *     The approvalDate
     */
    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    /**
     * 
     * @return
     *     The readingRadiologist
     */
    public String getReadingRadiologist() {
        return readingRadiologist;
    }

    /**
     * 
     * @param readingRadiologist
     *     The readingRadiologist
     */
    public void setReadingRadiologist(String readingRadiologist) {
        this.readingRadiologist = readingRadiologist;
    }

    /**
     * 
     * @return
     *     The contents
     */
    public String getContents() {
        return contents;
    }

    /**
     * 
     * @param contents
     *     The contents
     */
    public void setContents(String contents) {
        this.contents = contents;
    }

}
