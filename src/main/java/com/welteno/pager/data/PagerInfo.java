/*
 * Pager settings read by Jackson, which ignores unknown properties. The emptiness checks trim
 * PAGER_ID and SERVER in place, and pagerIdCut strips a leading pager prefix.
 */
package com.welteno.pager.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PagerInfo 
{
    public String AREA;
    public String TIME;
    /**
     * Seconds since the epoch, set when the object is created and replaced by copy.
     */
    public long EPOCH = System.currentTimeMillis() / 1000L;
    
    public String PAGER_ID = "";
    public String SERVER = "";
    
    public Integer HAPTIC;
    public Integer BLIGHT;
    public Integer PAGER_TIMEOUT;
    public Integer WSD;

    public PagerInfo()
    {
        // do nothing
    }
    
    /**
     * Overwrites every field with the source's values, nulls included; the Integer settings are
     * shared references.
     */
    public void copy(PagerInfo target)
    {
        this.AREA = target.AREA;
        this.TIME = target.TIME;
        this.EPOCH = target.EPOCH;
        this.PAGER_ID = target.PAGER_ID;
        this.SERVER = target.SERVER;
        this.HAPTIC = target.HAPTIC;
        this.BLIGHT = target.BLIGHT;
        this.PAGER_TIMEOUT = target.PAGER_TIMEOUT;
        this.WSD = target.WSD;
    }
    
    public boolean isPagerIdEmpty()
    {
        return this.PAGER_ID == null
                || ((this.PAGER_ID = this.PAGER_ID.trim()).length() <= 0);
    }
    
    public boolean isServerEmpty()
    {
        return this.SERVER == null
                || ((this.SERVER = this.SERVER.trim()).length() <= 0);
    }
    
    public String pagerIdCut() {
        String result = this.PAGER_ID; 
        if (result == null) return "";
        
        result = result.trim().toLowerCase();
        // Prefixes are tested longest first on a lower-cased copy, then cut from the original, so
        // case is kept. For example, "PG 12" gives "12", "Pager5" gives "5", and an id without a
        // prefix comes back trimmed.
        if (result.startsWith("pager")) result = PAGER_ID.trim().substring(5).trim();
        else if (result.startsWith("pg")) result = PAGER_ID.trim().substring(2).trim();
        else if (result.startsWith("p")) result = PAGER_ID.trim().substring(1).trim();
        else result = PAGER_ID.trim();
        
        return result;
    }
}
