/*
 * Represents one pager event, exchanged as JSON and stored by ORMLite in svp_pager_events under a
 * generated id. A single millisecond timestamp underlies three views: raw under UID, as an age in
 * seconds under TIME, and as an HH:mm:ss start time. Equality compares only that timestamp.
 * selfClone copies every field, including the id and voice file, into a new instance.
 */
package com.talletra.svp;

import android.text.TextUtils;

import com.welteno.pager.retrofit.entity.DingFile;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "svp_pager_events")
@JsonPropertyOrder({ "TIME", "TABLE", "STARTIME", "ZONE", "TYPE" })
public class SVPPagerEvent {
	public SVPPagerEvent() {
	}

	@JsonProperty("TABLE")
	public void setTableName(String tableName) {
		this.table = tableName;
	}

	@JsonProperty("TABLE")
	public String getTable() {
		return table;
	}

	@JsonProperty("ZONE")
	public void setZoneName(String zoneName) {
		this.zone = zoneName;
	}

	@JsonProperty("ZONE")
	public String getZoneName() {
		return this.zone;
	}

	@JsonProperty("TYPE")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("TYPE")
	public String getType() {
		return type;
	}

	@JsonProperty("UID")
	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("UID")
	public long getTimeStamp() {
		return timestamp;
	}

	// Gives the age in whole seconds, never below 1. An event created 400 ms ago reports 1, and
	// one created 90700 ms ago reports 90.
	@JsonProperty("TIME")
	public long getTime() {
		return Math.max((System.currentTimeMillis() - timestamp) / 1000, 1);
	}

	// Reads TIME as an age in seconds and works back to a timestamp; TIME 30 gives now minus 30000
	// ms. UID writes the same field, so whichever of the two is applied later wins.
	@JsonProperty("TIME")
	public void setTime(long timestamp) {
		this.timestamp = System.currentTimeMillis() - timestamp * 1000;
	}

	@JsonProperty("ISSUER")
	public String getIssuer() {
		return issuer;
	}

	@JsonProperty("ISSUER")
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	// Both checks count null and empty strings as absent.
	public boolean hasAudio() {
		return !TextUtils.isEmpty(AUDIO);
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(IMG);
	}

	// Formats with the shared static formatter in the default time zone, giving the time of day
	// only.
	@JsonIgnore
	public String getStartTime() {
		return formatter.format(new Date(timestamp));
	}

	// The server is stored as a column but kept out of JSON.
	@JsonIgnore
	public int getServer() {
		return server;
	}

	@JsonIgnore
	public void setServer(int server) {
		this.server = server;
	}

	@JsonProperty("COLOR")
	public int getColor() {
		return color;
	}

	@JsonProperty("COLOR")
	public void setColor(int color) {
		this.color = color;
	}

	@JsonProperty("MESSAGE")
	public String getMessage() {
		return message;
	}

	@JsonProperty("MESSAGE")
	public void setMessage(String message) {
		this.message = message;
	}

	// Without @JsonProperty, Jackson maps this pair under the default name priority.
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	// Two events created in the same millisecond count as equal. A non-SVPPagerEvent argument
	// throws ClassCastException, and null throws NullPointerException.
	public boolean equals(Object object) {
		SVPPagerEvent event = (SVPPagerEvent) object;
		return event.getTimeStamp() == getTimeStamp();
	}

	// Always returns empty, regardless of the stored section column.
	@JsonIgnore
	public String getSection() {
		return "";
	}

	@JsonProperty("SEQ")
	public int getSeq() {
		return seq;
	}

	@JsonProperty("SEQ")
	public void setSeq(int seq) {
		this.seq = seq;
	}

	// ORMLite assigns this on insert, and JSON never carries it.
	@DatabaseField(generatedId = true)
	@JsonIgnore
	int id;
	@DatabaseField
	private int server;
	@DatabaseField
	private int seq = 0;
	@DatabaseField
	private String zone = "";
	@DatabaseField
	private String table = "";
	@DatabaseField
	private String section = "";
	@DatabaseField
	private String type = "";
	@DatabaseField
	private long timestamp = System.currentTimeMillis();
	@DatabaseField
	private String issuer = "";
	@DatabaseField
	private int color = -1;
	@DatabaseField
	private String message = "";
	@DatabaseField
	private int priority = 0;

	// These public fields map straight to the AUDIO, IMG and VOD keys and have no database
	// columns.
	@JsonProperty("AUDIO")
	public String AUDIO;
	@JsonProperty("IMG")
	public String IMG;
	@JsonProperty("VOD")
	public String VOD;

	private static DateFormat formatter = new SimpleDateFormat("HH:mm:ss");

	// Copies references, so the clone shares voiceFile and its strings with the original. It also
	// keeps the same database id.
	public SVPPagerEvent selfClone() {
		SVPPagerEvent clone = new SVPPagerEvent();
		clone.id = id;
		clone.seq = seq;
		clone.server = server;
		clone.zone = zone;
		clone.table = table;
		clone.section = section;
		clone.type = type;
		clone.timestamp = timestamp;
		clone.issuer = issuer;
		clone.color = color;
		clone.message = message;
		clone.priority = priority;
		clone.AUDIO = AUDIO;
		clone.voiceFile = voiceFile;
		clone.IMG = IMG;
		clone.VOD = VOD;

		return clone;
	}

	// The match is case-sensitive against VOICE. The empty default type gives false.
	public boolean isVoice() {
		return type.equals(SVPPagerEvent.TYPE_VOICE);
	}

	// Has no database column; selfClone copies it by reference.
	public DingFile voiceFile;

	public static final String TYPE_ALERT = "ALERT";
	public static final String TYPE_BILL = "BILL";
	public static final String TYPE_DISMISS = "DISMISS";
	public static final String TYPE_CANCEL = "CANCEL";
	public static final String TYPE_POOR_RATING = "POOR_RATING";
	// Pickups use the short code PU rather than a full word.
	public static final String TYPE_PICKUP = "PU";
	public static final String TYPE_VOICE = "VOICE";
	public static final String TYPE_SERVICE = "SERVICE";
	public static final String TYPE_LONG_WAIT = "LONG_WAIT";
}
