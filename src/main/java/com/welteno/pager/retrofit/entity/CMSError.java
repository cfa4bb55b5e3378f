/*
 * Base type with an error field, null by default, which CMSPConfigs, CMSPInfo and HostIP inherit.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CMSError {

    public Error error = null;

}
