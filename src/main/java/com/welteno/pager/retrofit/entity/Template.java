/*
 * Jackson-read template with a numeric ID and a name, ignoring unknown keys.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {
    public int ID;
    public String NAME;
}
