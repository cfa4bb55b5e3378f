/*
 * Holds one server rejection, read and written as JSON under EVENT_ID, TIME and SERVER and stored
 * by ORMLite in svp_server_rejection. The event id lives in the _uid column.
 * SVPMonitorEvent.isRejected matches it against a zone map entry's time.
 */
package com.talletra.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "svp_server_rejection")
public class RejectionEntity {
	@JsonProperty("EVENT_ID")
	public long getEventId() {
		return _uid;
	}

	@JsonProperty("EVENT_ID")
	public void setEventId(long _eventId) {
		this._uid = _eventId;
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
	private long _uid;
	@DatabaseField
	private int _server;
	/**
	 * This is the primary key, not _uid. It defaults to the creation time in milliseconds, and
	 * setTime replaces it when TIME is supplied.
	 */
	@DatabaseField(id = true)
	private long _time = System.currentTimeMillis();;
}
