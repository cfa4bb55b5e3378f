/*
 * Models a monitoring snapshot parsed from JSON: tables, zones, table-zone map entries, servers,
 * rejections and a LONG_WAIT value, with unknown keys ignored. The @JsonIgnore helpers answer
 * questions by linear scans over these arrays. A map entry matched by table and zone supplies a
 * server id and a time. The id is resolved to a name through the servers array, and the time
 * serves as the event id when searching rejections.
 */
package com.talletra.svp;

import com.talletra.database.RejectionEntity;
import com.talletra.database.ZoneMapEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SVPMonitorEvent {
	private int long_wait;

	/**
	 * The arrays start empty, so every lookup loop below runs and returns its not-found default
	 * when a key is absent from the JSON.
	 */
	private SVPTableParam[] tableParams = {};
	private SVPZoneParam[] zoneParams = {};
	private ZoneMapEntity[] zoneMapEntities = {};
	private SVPServerParam[] servers = {};
	private RejectionEntity[] rejections = {};

	@JsonProperty("LONG_WAIT")
	public int getLongWait() {
		return long_wait;
	}

	@JsonProperty("LONG_WAIT")
	public void setLongWait(int long_wait) {
		this.long_wait = long_wait;
	}

	@JsonProperty("TABLES")
	public SVPTableParam[] getTables() {
		return tableParams;
	}

	@JsonProperty("TABLES")
	public void setTables(SVPTableParam[] tableParams) {
		this.tableParams = tableParams;
	}

	@JsonProperty("ZONES")
	public SVPZoneParam[] getZones() {
		return zoneParams;
	}

	@JsonProperty("ZONES")
	public void setZones(SVPZoneParam[] zoneParams) {
		this.zoneParams = zoneParams;
	}

	@JsonProperty("MAP")
	public ZoneMapEntity[] getZoneMapEntities() {
		return zoneMapEntities;
	}

	@JsonProperty("MAP")
	public void setZoneMapEntities(ZoneMapEntity[] zoneMapEntities) {
		this.zoneMapEntities = zoneMapEntities;
	}

	@JsonProperty("SERVERS")
	public SVPServerParam[] getServers() {
		return servers;
	}

	@JsonProperty("SERVERS")
	public void setServers(SVPServerParam[] servers) {
		this.servers = servers;
	}

	@JsonProperty("REJECTION")
	public RejectionEntity[] getRejection() {
		return rejections;
	}

	@JsonProperty("REJECTION")
	public void setRejection(RejectionEntity[] rejectionEntities) {
		this.rejections = rejectionEntities;
	}

	/**
	 * Returns the first server with a matching ID, or an empty string when none matches. The name
	 * itself is null if NAME was never set.
	 */
	@JsonIgnore
	public String getServerName(int server) {
		for (SVPServerParam sp : servers)
			if (sp.getID() == server)
				return sp.getName();
		return "";
	}
	
	/**
	 * True when any map entry pairs this table with this zone, whichever server holds it.
	 */
	@JsonIgnore
	public boolean isAssigned(long table, long zone){
		for(ZoneMapEntity zme : zoneMapEntities){
			if(zme.getTable() == table && zme.getZone() == zone)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Resolves the first matching entry's server through getServerName. An entry whose server id
	 * is not in the servers array therefore also yields an empty string.
	 */
	@JsonIgnore
	public String getClaimedServerName(long table, long zone){
		for(ZoneMapEntity zme : zoneMapEntities){
			if(zme.getTable() == table && zme.getZone() == zone)
				return getServerName(zme.getServer());
		}
		
		return "";
	}
	
	/**
	 * Returns -1 when no map entry matches. SVPServerParam ids default to 0, so -1 stays distinct
	 * from that default.
	 */
	@JsonIgnore
	public int getClaimedServer(long table, long zone){
		for(ZoneMapEntity zme : zoneMapEntities){
			if(zme.getTable() == table && zme.getZone() == zone)
				return zme.getServer();
		}
		
		return -1;
	}
	
	/**
	 * With no matching entry this returns the current time, so an elapsed-time calculation made
	 * now comes out near zero.
	 */
	@JsonIgnore
	public long getAssigmentTime(long table, long zone) {
		for(ZoneMapEntity zme : zoneMapEntities){
			if(zme.getTable() == table && zme.getZone() == zone)
				return zme.getTime();
		}
		
		return System.currentTimeMillis();
	}
	
	/**
	 * Uses the first matching entry's time as the event id. For example, an entry for table 4,
	 * zone 2 at time 5000 makes this true only if a rejection with this server and EVENT_ID 5000
	 * exists.
	 */
	@JsonIgnore
	public boolean isRejected(int server, long table, long zone){
		for(ZoneMapEntity zme : zoneMapEntities){
			if(zme.getTable() == table && zme.getZone() == zone)
				return isRejected(server, zme.getTime());
		}
		
		return false;
	}
	
	@JsonIgnore
	public boolean isRejected(int server, long event_id){
		for(RejectionEntity re : rejections){
			if(re.getServer() == server && re.getEventId() == event_id)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null when no zone has this id, so callers must check the result.
	 */
	@JsonIgnore
	public SVPZoneParam getZone(long zone){
		for(SVPZoneParam zp : zoneParams){
			if(zp.getZoneId() == zone )
				return zp;
		}
		
		return null;
	}
	
	/**
	 * Arrays.binarySearch is only reliable on ascending input, so each server's ZONES must arrive
	 * sorted; for example, searching {3, 7, 9} for 7 gives index 1 and the server is added. A
	 * server whose ZONES was never set has a null array, and the search throws.
	 */
	@JsonIgnore
	public List<SVPServerParam> getAssignedServers(long zone){
		List<SVPServerParam> list = new ArrayList<SVPServerParam>();
		
		for(SVPServerParam sp : servers){
			if(Arrays.binarySearch(sp.getZones(), zone) >= 0)
				list.add(sp);
		}
		
		return list;
	}
	
	/**
	 * This applies the same zone test as getAssignedServers and also requires SYNC to be strictly
	 * later than the entry's time. For an entry at 1000, a server synced at 1000 is excluded and
	 * one synced at 1001 is included.
	 */
	@JsonIgnore
	public List<SVPServerParam> getReceivedServers(ZoneMapEntity zme){
		List<SVPServerParam> list = new ArrayList<SVPServerParam>();
		
		for(SVPServerParam sp : servers){
			if(Arrays.binarySearch(sp.getZones(), zme.getZone()) >= 0 && sp.getSyncTime() > zme.getTime())
				list.add(sp);
		}
		
		return list;
	}
}
