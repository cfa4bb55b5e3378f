/*
 * Parceler-annotated caller record whose fields Caller$$Parcelable writes and reads in order.
 */
package com.welteno.pager.retrofit.entity;

import org.parceler.Parcel;

@Parcel
public class Caller {
    public String TIME;
    public String CALLER_ID;
    public String TOKEN;
    public Integer SEQ;
    public String MAC;
    public String NAME;
}
