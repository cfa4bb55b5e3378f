/*
 * Describes one zone from JSON with its ZONE_ID, name and table ids. SVPMonitorEvent.getZone finds
 * zones by that id.
 */
package com.talletra.svp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class SVPZoneParam {
	public SVPZoneParam() {
		tables = new long[] {};
		zoneName = "";
	}

	@JsonProperty("ZONE_NAME")
	public String getZoneName() {
		return zoneName;
	}

	@JsonProperty("ZONE_ID")
	public long getZoneId() {
		return zoneID;
	}

	@JsonProperty("ZONE_NAME")
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	@JsonProperty("ZONE_ID")
	public void setZoneId(long zoneID) {
		this.zoneID = zoneID;
	}

	/**
	 * Requires exactly this class, the same ZONE_ID and element-wise equal table arrays; otherwise
	 * it falls back to identity. Zones with ids of 5 and tables {1,2} versus {2,1} are therefore
	 * unequal, and a null argument throws at o.getClass().
	 */
	public boolean equals(Object o) {
		if (o.getClass() == getClass()) {
			SVPZoneParam obj = (SVPZoneParam) o;
			if (zoneID == obj.zoneID && Arrays.equals(tables, obj.tables))
				return true;
		}

		return super.equals(o);
	}

	private long[] tables;
	private String zoneName;
	private long zoneID;

	@JsonProperty("TABLES")
	public long[] getTables() {
		return tables;
	}

	@JsonProperty("TABLES")
	public void setTables(long[] tables) {
		this.tables = tables;
	}
}
