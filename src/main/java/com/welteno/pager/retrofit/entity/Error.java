/*
 * Error payload with a numeric status and a message that defaults to null.
 */
package com.welteno.pager.retrofit.entity;

public class Error {
    public int status;
    public String message = null;
}
