/*
 * Groups Caller records into three lists; any list not set stays null.
 */
package com.welteno.pager.retrofit.entity;

import java.util.ArrayList;

public class CallersResponse {

    public ArrayList<Caller> PAGERS;
    public ArrayList<Caller> REPEATERS;
    public ArrayList<Caller> UNITS;

}
