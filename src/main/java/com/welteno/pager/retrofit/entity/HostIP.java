/*
 * Jackson-read host address with two prefix checks; both return false for null, and they compare
 * plain string prefixes, not subnets.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HostIP extends CMSError {

    public String IP;

    public boolean isHostUnderVPN() {
        return IP != null && IP.startsWith("172.30");
    }
    public boolean isHostInLocal() {
        return IP != null && IP.startsWith("192.168");
    }
}
