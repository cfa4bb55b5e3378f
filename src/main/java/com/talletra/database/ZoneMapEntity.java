/*
 * Records which server holds a given table-zone pairing and when, read from JSON under TABLE,
 * ZONE, TIME and SERVER and stored by ORMLite in svp_zone_map. The time is the row key, and
 * SVPMonitorEvent also uses it as the event id when checking rejections.
 */
package com.talletra.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "svp_zone_map")
public class ZoneMapEntity {
	public ZoneMapEntity() {
	}

	@JsonProperty("TABLE")
	public long getTable() {
		return _table;
	}

	@JsonProperty("TABLE")
	public void setTable(long table) {
		this._table = table;
	}

	@JsonProperty("ZONE")
	public long getZone() {
		return _zone;
	}

	@JsonProperty("ZONE")
	public void setZone(long zone) {
		this._zone = zone;
	}

	@JsonProperty("TIME")
	public long getTime() {
		return _time;
	}

	@JsonProperty("TIME")
	public void setTime(long time) {
		this._time = time;
	}

	@JsonProperty("SERVER")
	public int getServer() {
		return _server;
	}

	@JsonProperty("SERVER")
	public void setServer(int server) {
		this._server = server;
	}

	@DatabaseField
	private long _table;

	@DatabaseField
	private long _zone;

	/**
	 * Primary key; it defaults to the creation time in milliseconds until TIME is set.
	 */
	@DatabaseField(id = true)
	private long _time = System.currentTimeMillis();

	@DatabaseField
	private int _server;

	/**
	 * Equality looks only at table and zone, ignoring time and server. isAssignableFrom also
	 * accepts instances of subclasses. A null argument throws NullPointerException at
	 * o.getClass().
	 */
	public boolean equals(Object o) {
		if (getClass().isAssignableFrom(o.getClass())) {
			ZoneMapEntity obj = (ZoneMapEntity) o;
			return obj.getTable() == getTable() && obj.getZone() == getZone();
		} else
			return false;
	}
}
