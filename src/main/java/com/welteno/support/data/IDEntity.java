/*
 * Contract for objects identified by a long id.
 */
package com.welteno.support.data;

public interface IDEntity {
	public long getId();
}
