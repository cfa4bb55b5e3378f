/*
 * Wraps a queue of pager events and a queue time string parsed from JSON, ignoring unknown keys.
 */
package com.talletra.svp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SVPTableUnitEventResponse {
	public SVPTableUnitEventResponse() {
		queue_events = new SVPPagerEvent[]{};
		queue_time = "";
	}
	
	/**
	 * The size is computed from the queue_events length rather than stored. If queue_events is set
	 * to null, this throws.
	 */
	@JsonProperty("QUEUE_SIZE")
	public int getQueueSize(){
		return queue_events.length;
	}
	
	@JsonProperty("QUEUE_EVENTS")
	public SVPPagerEvent[] queue_events;
	
	@JsonProperty("QUEUE_TIME")
	public String queue_time;
}
