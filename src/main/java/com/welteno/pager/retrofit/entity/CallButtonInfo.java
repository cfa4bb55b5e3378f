/*
 * Jackson-read holder for a single TABLE_NAME string, ignoring any other keys.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallButtonInfo {

    public String TABLE_NAME;

}
