/*
 * Carries one message listed under a table's MESSAGES, with a free-form type, a sender and a time
 * under TYPE, SENDER and TIME.
 */
package com.talletra.svp;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SVPMessageParam {
	private String type;
	private String sender;
	/**
	 * Defaults to the creation time in milliseconds until TIME is set.
	 */
	private long timestamp = System.currentTimeMillis();;

	@JsonProperty("TYPE")
	public String getType() {
		return type;
	}

	@JsonProperty("TYPE")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("TIME")
	public long getTimestamp() {
		return timestamp;
	}

	@JsonProperty("TIME")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("SENDER")
	public String getSender() {
		return sender;
	}

	@JsonProperty("SENDER")
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * These are the type values defined here; setType still accepts any string.
	 */
	public static final String TYPE_OVER_10 = "OVER10";
	public static final String TYPE_OVER_20 = "OVER20";
}
