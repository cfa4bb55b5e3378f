/*
 * Describes one table from JSON with its TABLE_ID, name, zone ids and attached messages. Equality
 * is defined by id alone.
 */
package com.talletra.svp;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SVPTableParam {
	/**
	 * The name and arrays start empty, so a table parsed without those keys never exposes null
	 * from them.
	 */
	public SVPTableParam() {
		tableName = "";
		zones = new long[] {};
		messages = new SVPMessageParam[] {};
	}

	@JsonProperty("TABLE_NAME")
	public String getTableName() {
		return tableName;
	}

	@JsonProperty("TABLE_ID")
	public long getTableId() {
		return tableID;
	}

	@JsonProperty("TABLE_NAME")
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@JsonProperty("TABLE_ID")
	public void setTableId(long tableID) {
		this.tableID = tableID;
	}

	/**
	 * Equal when the other object is exactly this class with the same TABLE_ID; otherwise it falls
	 * back to identity. Name, zones and messages are not compared, and a null argument throws at
	 * o.getClass().
	 */
	public boolean equals(Object o) {
		if (o.getClass() == getClass()) {
			SVPTableParam obj = (SVPTableParam) o;
			if (tableID == obj.tableID)
				return true;
		}

		return super.equals(o);
	}

	private String tableName;
	private long tableID;
	private long[] zones;
	private SVPMessageParam[] messages;

	@JsonProperty("ZONES")
	public long[] getZones() {
		return zones;
	}

	@JsonProperty("ZONES")
	public void setZones(long[] zones) {
		this.zones = zones;
	}

	@JsonProperty("MESSAGES")
	public SVPMessageParam[] getMessages() {
		return messages;
	}

	@JsonProperty("MESSAGES")
	public void setMessages(SVPMessageParam[] messages) {
		this.messages = messages;
	}
}
