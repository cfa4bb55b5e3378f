/*
 * Jackson-read holder for three string values, kept in public fields and also exposed through
 * annotated accessors.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HostInfo {

    public String DI, DO, DA;

    /**
     * The annotations pin the JSON keys to the exact uppercase names DI, DO and DA, so renaming a
     * getter or setter doesn't change the key.
     */
    @JsonProperty("DI")
    public String getDI() {
        return DI;
    }

    @JsonProperty("DI")
    public void setDI(String DI) {
        this.DI = DI;
    }

    @JsonProperty("DO")
    public String getDO() {
        return DO;
    }

    @JsonProperty("DO")
    public void setDO(String DO) {
        this.DO = DO;
    }

    @JsonProperty("DA")
    public String getDA() {
        return DA;
    }

    @JsonProperty("DA")
    public void setDA(String DA) {
        this.DA = DA;
    }

}
