/*
 * Holds four boolean status flags stored in ServiceCache. set copies all four from another
 * instance, and a null source resets all four to false. The remaining methods set or clear single
 * flags.
 */
package com.welteno.pager.data;

public class Flags
{
    public boolean flagMac = false;
    public boolean flagInternet = false;
    public boolean flagHost = false;
    public boolean flagSleep = false;

    public void set(Flags from) {
        if (from == null) from = new Flags();
        this.flagMac = from.flagMac;
        this.flagInternet = from.flagInternet;
        this.flagHost = from.flagHost;
        this.flagSleep = from.flagSleep;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void setFlagMac() {
        this.flagMac = true;
    }

    public void clearFlagMac() {
        this.flagMac = false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void setFlagInternet() {
        this.flagInternet = true;
    }

    public void clearFlagInternet() {
        this.flagInternet = false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void setFlagHost() {
        this.flagHost = true;
    }

    public void clearFlagHost() {
        this.flagHost = false;
    }
}
