/*
 * Immutable value object; note the constructor takes daKey first, then MAC, then templateId.
 */
package com.welteno.pager.retrofit.entity;

public class PagerRegister {
    public final String MAC;
    public final int TEMPLATE_ID;
    public final String DA_KEY;

    public PagerRegister(String daKey, String MAC, int templateId) {
        this.DA_KEY = daKey;
        this.MAC = MAC;
        this.TEMPLATE_ID = templateId;
    }

}
