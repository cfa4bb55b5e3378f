/*
 * Plain version record: availability flag, name, numeric code and download string.
 */
package com.welteno.pager.retrofit.entity;

public class PagerVersion {
    public boolean available;
    public String name;
    public int code;
    public String download;
}
