/*
 * Named stages stored as currentStep in ServiceCache.
 */
package com.welteno.pager.data;

public enum MainStep
{
    Init, Check, Sync, Host, Main
}
