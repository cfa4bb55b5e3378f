/*
 * Describes one server from JSON: its id, name, covered zones, a SYNC time and a pager string set
 * from PG. SVPMonitorEvent binary-searches the zones and compares SYNC against zone map entry
 * times to decide which servers cover or have received an assignment.
 */
package com.talletra.svp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SVPServerParam {
	/**
	 * This stays null until ZONES is set. The binary searches in SVPMonitorEvent need it non-null
	 * and sorted ascending.
	 */
	private long[] zones;
	private int id = 0;
	private String name;
	private long sync = 0;
	private String pager = "";;
	private int group = 0;

	@JsonProperty("ID")
	public int getID() {
		return id;
	}

	@JsonProperty("ID")
	public void setID(int id) {
		this.id = id;
	}

	@JsonProperty("ZONES")
	public long[] getZones() {
		return zones;
	}

	@JsonProperty("ZONES")
	public void setZones(long[] zones) {
		this.zones = zones;
	}

	@JsonProperty("NAME")
	public String getName() {
		return name;
	}

	@JsonProperty("NAME")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("SYNC")
	public long getSyncTime() {
		return sync;
	}

	@JsonProperty("SYNC")
	public void setSyncTime(long sync) {
		this.sync = sync;
	}

	public SVPServerParam() {
	}

	public String getPager() {
		return pager;
	}

	@JsonProperty("PG")
	public void setPager(String pager) {
		this.pager = pager;
	}

	/**
	 * Returns the name, which is null until NAME is set.
	 */
	@Override
	public String toString() {
		return this.getName();
	}

}
