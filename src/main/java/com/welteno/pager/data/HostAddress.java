/*
 * Host address and port read by Jackson, which ignores unknown properties; isAddressEmpty trims
 * the stored address as a side effect.
 */
package com.welteno.pager.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HostAddress
{
    public String address;
    public int port;

    //////////////////////////////////////////////////////////////////////////
    public boolean isAddressEmpty()
    {
        return this.address == null
                || ((this.address = this.address.trim()).length() <= 0);
    }
}
