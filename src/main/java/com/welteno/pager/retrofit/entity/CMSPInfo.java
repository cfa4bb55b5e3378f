/*
 * Jackson-read record; PROVIDER keeps its default when absent, CALLER_ID and PASSWORD stay null,
 * and error is inherited.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CMSPInfo  extends CMSError {

    public long ID;
    public String MAC, NAME, TYPE, CALLER_ID = null, PASSWORD = null, PROVIDER = "voip.provider.example", STUN_SERVER,
            STUN_PORT, AREA;
    public int SEQ, SPEAKER_ON, PRIVACY;


}
